/*
 * Offers the high frame rate video sizes of one camera as a list preference, reading them from a
 * string set stored in that camera's preferences. Each entry is "name;WxH;fps"; they are sorted
 * ascending by pixel count plus frame rate and then read in reverse, so the list runs largest
 * first with a readable label per known size name. The chosen value is stored under the preference
 * key in the default shared preferences, and setValue also splits it back into three camera
 * properties. When the stored set is empty the entry arrays stay null, and clicking or showing the
 * summary gives a no-resolutions message instead.
 */
package com.zennovia.camera.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Size;
import android.widget.Toast;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.camera.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link ListPreference} listing the high frame rate video sizes stored in the
 * camera preferences, sorted from the largest size and frame rate down.
 */
public class HSVideoSizePreference extends ListPreference {
    private static final String TAG = HSVideoSizePreference.class.getSimpleName();

    private FJCameraHelper.CameraPositionEnum cameraFacing;
    /**
     * Labels in the same order as entryValues; null when no sizes were loaded, which onClick and
     * getSummary check.
     */
    private CharSequence[] displayEntries;
    private CharSequence[] entryValues;
    /**
     * The camera's current selection rebuilt in the entry format, used when the key has no stored
     * value yet.
     */
    private String defaultValue;

    /**
     * Camera-specific preference store holding the size set and the three selection properties.
     */
    private SharedPreferences prefs;

    public HSVideoSizePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.loadSizes();
    }

    public HSVideoSizePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.loadSizes();
    }

    public HSVideoSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loadSizes();
    }

    public HSVideoSizePreference(Context context) {
        super(context);
        this.loadSizes();
    }

    private void loadSizes() {
        // Any key other than "hsvideosize_back" selects the front camera.
        cameraFacing = "hsvideosize_back".equals(getKey()) ? FJCameraHelper.CameraPositionEnum.BACK_CAMERA : FJCameraHelper.CameraPositionEnum.FRONT_CAMERA;
        prefs = FJCameraHelper.GetCameraPreferences(getContext(), cameraFacing);

        Set<String> sizes = FJCameraHelper.GetPropery(this.prefs, "VIDEOHSSIZES", new HashSet<>(), null);

        if (sizes == null || sizes.size() == 0) {
            FJLog.error(TAG, "Array with high fps sizes (VIDEO_HSSIZES property) is empty!");
            // Returning here leaves the entries, default and value unset and both arrays null.
            return;
        }

        // Both arrays are sized to the whole set; an entry with an unrecognised name or a parse
        // error does not advance entryIndex, so its slot is reused and trailing slots stay null.
        displayEntries = new CharSequence[sizes.size()];
        entryValues = new CharSequence[sizes.size()];

        // entries are "name;WxH;fps", ordered by pixel count plus frame rate
        ArrayList<String> sortedSizes = new ArrayList<String>(sizes);
        // Sort key is width times height plus the first fps, e.g. "x;1280x720;240" gives 921600 +
        // 240 = 921840; equal keys compare as 0.
        Collections.sort(sortedSizes, new Comparator<String>() {
            public int compare(String left, String right) {
                String delim = ";";
                String[] leftsize = left.split(delim);
                String[] rightsize = right.split(delim);
                Size leftsz = Size.parseSize(leftsize[1]);
                Size rightsz = Size.parseSize(rightsize[1]);

                // A range such as "120-240" contributes only its lower bound, 120.
                int leftfps = Integer.valueOf(leftsize[2].split("-")[0].trim());
                int rightfps = Integer.valueOf(rightsize[2].split("-")[0].trim());

                if (leftsz.getWidth() * leftsz.getHeight() + leftfps < rightsz.getWidth() * rightsz.getHeight() + rightfps)
                    return -1;
                else if (leftsz.getWidth() * leftsz.getHeight() + leftfps == rightsz.getWidth() * rightsz.getHeight() + rightfps)
                    return 0;
                else
                    return 1;
            }
        });

        String vidhssize = FJCameraHelper.GetPropery(prefs, "VIDEOHSSIZE", "", null);
        String vidhssizewh = FJCameraHelper.GetPropery(prefs, "VIDEOHSSIZE_WH", "", null);
        String vidhsfps = FJCameraHelper.GetPropery(prefs, "VIDEOHSFPS", "", null);

        // Matches an entry only when all three stored fields equal that entry's fields exactly.
        defaultValue = vidhssize + ";" + vidhssizewh + ";" + vidhsfps;

        int entryIndex = 0;
        // Walking the ascending list backwards puts the largest size and frame rate first.
        for (int i = sortedSizes.size() - 1; i >= 0; i--) {


            String sizestr = sortedSizes.get(i);

            if (sizestr == null)
                continue;

            try {

                String words[] = sizestr.split(";");
                String fps = words[2].split("-")[0].trim();
                // The value is stored before the name check, so an unknown name is overwritten by
                // the next entry.
                entryValues[entryIndex] = sizestr;
                if (words[0].equals(FJCameraHelper.CameraVideoSizeEnum.CAM_SIZE_1080P.toString()))
                    displayEntries[entryIndex++] = "HD 1080P (" + fps + " FPS)";
                else if (words[0].equals(FJCameraHelper.CameraVideoSizeEnum.CAM_SIZE_720P.toString()))
                    displayEntries[entryIndex++] = "HD 720P (" + fps + " FPS)";
                else if (words[0].equals(FJCameraHelper.CameraVideoSizeEnum.CAM_SIZE_480P.toString()))
                    displayEntries[entryIndex++] = "SD 480P (" + fps + " FPS)";
                else if (words[0].equals(FJCameraHelper.CameraVideoSizeEnum.CAM_SIZE_CIF.toString()))
                    displayEntries[entryIndex++] = "CIF (" + fps + " FPS)";
                else if (words[0].equals(FJCameraHelper.CameraVideoSizeEnum.CAM_SIZE_QCIF.toString()))
                    displayEntries[entryIndex++] = "QCIF (" + fps + " FPS)";
                else if (words[0].equals(FJCameraHelper.CameraVideoSizeEnum.CAM_SIZE_QVGA.toString()))
                    displayEntries[entryIndex++] = "QVGA (" + fps + " FPS)";
            } catch (Exception ex) {
                // skip malformed entries
            }
        }
        setDefaultValue(defaultValue);
        setEntries(displayEntries);
        setEntryValues(entryValues);

        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read from the default shared preferences, not the camera store; setValue then copies the
        // fields into the camera store.
        String value = shared.getString(getKey(), defaultValue);
        setValue(value);
        setSummary(buildSummary());
    }

    @Override
    protected void onClick() {
        // displayEntries is null only when loadSizes found no sizes.
        if (displayEntries != null)
            super.onClick();
        else {
            Toast.makeText(getContext(),
                    getContext().getText(R.string.no_resolutions),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public CharSequence getSummary() {
        if (displayEntries != null)
            return super.getSummary();
        else
            return getContext().getText(R.string.no_resolutions);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // The summary is rebuilt after every close, since the dialog may have changed the stored
        // value.
        setSummary(buildSummary());

    }

    /**
     * Finds the stored value among entryValues by linear search and returns its label, or an empty
     * string when nothing matches.
     */
    private String buildSummary() {
        String summary = "";

        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());
        String value = shared.getString(getKey(), defaultValue);

        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].equals(value)) {
                summary = displayEntries[i].toString();
                break;
            }
        }
        return summary;
    }

    @Override
    public void setValue(String value) {
        // The parent persists the whole string under the key before it is split into camera
        // properties.
        super.setValue(value);

        if (value == null || value.isEmpty())
            return;

        String[] el = value.split(";");
        // Values with fewer than three fields leave the camera properties untouched.
        if (el.length < 3)
            return;
        FJCameraHelper.SetPropery(prefs, "VIDEOHSSIZE_WH", el[1], null);
        FJCameraHelper.SetPropery(prefs, "VIDEOHSSIZE", el[0], null);
        FJCameraHelper.SetPropery(prefs, "VIDEOHSFPS", el[2], null);
    }
}
