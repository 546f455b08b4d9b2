/*
 * Offers a list preference of video recording qualities built from the device's supported
 * camcorder profiles, and stores each choice as the quality constant in string form. Entries are
 * built once, at construction, into parallel label and value arrays that both the dialog and the
 * summary read. The summary shows the label for the stored value, falling back to the default
 * quality, and is refreshed each time the dialog closes.
 */
package com.zennovia.camera.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.CamcorderProfile;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zennovia.media.engine.video.VideoProfiles;

import java.util.Iterator;
import java.util.List;

public class RenderVideoSizePreference extends ListPreference {
  /**
   * Labels shown to the user, index-aligned with entryValues.
   */
  private CharSequence[] entryLabels;
  private CharSequence[] entryValues;
  /**
   * Default quality in string form, used when the preference has no stored value.
   */
  private String defaultValue;

  public RenderVideoSizePreference(Context context) {
    super(context);
    initEntries();
  }

  public RenderVideoSizePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    initEntries();
  }

  public RenderVideoSizePreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initEntries();
  }

  public RenderVideoSizePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initEntries();
  }

  /**
   * Maps each supported profile with a listed quality to a value, the string form of its quality
   * constant, and a label with its resolution, such as "720P (1280 x 720)". Profiles with any
   * other quality are skipped, and index advances only on a match.
   */
  private void initEntries() {
    List<CamcorderProfile> profiles = VideoProfiles.getSupportedProfiles();
    entryLabels = new CharSequence[profiles.size()];
    entryValues = new CharSequence[profiles.size()];
    defaultValue = String.valueOf(VideoProfiles.getDefaultQuality());
    Iterator<CamcorderProfile> it = profiles.iterator();
    int index = 0;
    while (it.hasNext()) {
      CamcorderProfile profile = it.next();
      switch (profile.quality) {
        case CamcorderProfile.QUALITY_QCIF:
          entryValues[index] = String.valueOf(CamcorderProfile.QUALITY_QCIF);
          entryLabels[index] = "QCIF (176 x 144)";
          index++;
          break;
        case CamcorderProfile.QUALITY_CIF:
          entryValues[index] = String.valueOf(CamcorderProfile.QUALITY_CIF);
          entryLabels[index] = "CIF (352 x 288)";
          index++;
          break;
        case CamcorderProfile.QUALITY_480P:
          entryValues[index] = String.valueOf(CamcorderProfile.QUALITY_480P);
          entryLabels[index] = "480P (720 x 480)";
          index++;
          break;
        case CamcorderProfile.QUALITY_720P:
          entryValues[index] = String.valueOf(CamcorderProfile.QUALITY_720P);
          entryLabels[index] = "720P (1280 x 720)";
          index++;
          break;
        case CamcorderProfile.QUALITY_1080P:
          entryValues[index] = String.valueOf(CamcorderProfile.QUALITY_1080P);
          entryLabels[index] = "1080P (1920 x 1080)";
          index++;
          break;
        case CamcorderProfile.QUALITY_QVGA:
          entryValues[index] = String.valueOf(CamcorderProfile.QUALITY_QVGA);
          entryLabels[index] = "QVGA (320 x 240)";
          index++;
          break;
        case CamcorderProfile.QUALITY_2160P:
          entryValues[index] = String.valueOf(CamcorderProfile.QUALITY_2160P);
          entryLabels[index] = "2160P (3840 x 2160)";
          index++;
          break;
      }
    }
    // The summary is set as soon as the entries exist, so it shows before the dialog is ever
    // opened.
    setSummary(currentSummary());
  }

  /**
   * An ArrayAdapter that uses the platform's single-choice dialog row layout.
   */
  private ListAdapter createAdapter() {
    ArrayAdapter<CharSequence> adapter =
        new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice);
    return adapter;
  }

  /**
   * Reads the stored value, or the default when none is stored, and returns the label at the
   * matching index; a value that matches no entry gives an empty summary.
   */
  private String currentSummary() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    String value = prefs.getString(getKey(), defaultValue);
    for (int i = 0; i < entryValues.length; i++) {
      if (entryValues[i].equals(value)) {
        return entryLabels[i].toString();
      }
    }
    return "";
  }

  @Override
  protected View onCreateDialogView() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

    ListView listView = new ListView(getContext());
    ListAdapter adapter = createAdapter();
    listView.setAdapter(adapter);
    // Entries and the selected value are set while the dialog view is built, so the stored choice
    // appears checked.
    setEntries(entryLabels);
    setEntryValues(entryValues);
    setValue(prefs.getString(getKey(), defaultValue));
    return listView;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    // super stores the selection only on a positive result, so a cancelled dialog leaves the
    // summary as it was.
    super.onDialogClosed(positiveResult);
    setSummary(currentSummary());
  }
}
