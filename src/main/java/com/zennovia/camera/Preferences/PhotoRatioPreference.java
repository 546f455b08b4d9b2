/*
 * Presents a list preference of photo aspect ratios for the back or front camera, chosen by the
 * preference key. The constructor reads the camera's stored ratio set, shows each as "W : H" and
 * stores its raw size text as the value. It then loads the current choice from the default shared
 * preferences, falling back to the camera's default ratio. The summary shows the label of the
 * stored value and is refreshed after the dialog closes.
 */
package com.zennovia.camera.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Size;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.zennovia.media.Camera.Helpers.FJCameraHelper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PhotoRatioPreference extends ListPreference {
    private CharSequence[] mEntries;
    private CharSequence[] mEntriesVals;
    private String mDefValue;

    public PhotoRatioPreference(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public PhotoRatioPreference(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PhotoRatioPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoRatioPreference(Context context) {
        super(context);
        init();
    }

    private void init() {
        FJCameraHelper.CameraPositionEnum position;
        // Any key other than "photoratio_back", or no key at all, selects the front camera.
        if ("photoratio_back".equals(this.getKey())) {
            position = FJCameraHelper.CameraPositionEnum.BACK_CAMERA;
        } else {
            position = FJCameraHelper.CameraPositionEnum.FRONT_CAMERA;
        }
        SharedPreferences camprefs = FJCameraHelper.GetCameraPreferences(getContext(), position);
        // An empty set is read when no ratios are stored, which leaves the list with no entries.
        Set<String> ratios = FJCameraHelper.GetPropery(camprefs, FJCameraHelper.PHOTO_RATIOS, new HashSet<String>(), null);
        this.mEntries = new CharSequence[ratios.size()];
        this.mEntriesVals = new CharSequence[ratios.size()];
        this.mDefValue = FJCameraHelper.GetPropery(camprefs, FJCameraHelper.CameraPropertyEnum.PHOTORATIO, "0*0", FJCameraHelper.DEFAULT);
        int i = 0;
        for (String s : ratios) {
            // Only the text before the first colon is kept, e.g. "16x9:extra" becomes the value
            // "16x9", which Size.parseSize turns into the label "16 : 9"; text it cannot parse
            // throws NumberFormatException.
            String split = s.split(":")[0];
            Size sz = Size.parseSize(split);
            this.mEntries[i] = String.format(Locale.getDefault(), "%d : %d", sz.getWidth(), sz.getHeight());
            this.mEntriesVals[i] = split;
            i++;
        }
        this.setDefaultValue(this.mDefValue);
        this.setEntries(this.mEntries);
        this.setEntryValues(this.mEntriesVals);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When nothing is stored under this key, the camera's default ratio becomes the value.
        this.setValue(settings.getString(this.getKey(), this.mDefValue));
        this.setSummary(getSummaryDescription());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The superclass saves a positive choice before the summary is read back from storage.
        super.onDialogClosed(positiveResult);
        this.setSummary(getSummaryDescription());
    }

    private ListAdapter adapter() {
        return new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice);
    }

    private String getSummaryDescription() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The summary is empty when the stored value matches no entry, including the "0*0"
        // fallback.
        String val = settings.getString(getKey(), this.mDefValue);
        String res = "";
        for (int i = 0; i < this.mEntriesVals.length; i++) {
            if (this.mEntriesVals[i].equals(val)) {
                res = this.mEntries[i].toString();
                break;
            }
        }
        return res;
    }

}
