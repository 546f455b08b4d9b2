package com.zennovia.media.Camera.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.util.Size;

import com.zennovia.base.Helpers.FJLog;

import java.util.Set;

/**
 * Camera vocabulary shared by the camera engines and the camera UI, and the camera preferences.
 * Each position keeps its own preferences (what the device offers, e.g. PHOTO_RATIOS); the
 * preferences of a null position hold the template settings, one section per template id.
 */
public class FJCameraHelper {
    private static final String TAG = FJCameraHelper.class.getSimpleName();
    private static final String PREFERENCES = "FJCamera";

    /** Key of the Set of "WxH:WxH" entries (ratio, then the largest photo size of that ratio). */
    public static final String PHOTO_RATIOS = "PHOTO_RATIOS";
    /** Section of the values the camera picked itself, before any template changed them. */
    public static final String DEFAULT = "DEFAULT";

    public enum CameraPositionEnum {
        BACK_CAMERA,
        FRONT_CAMERA
    }

    public enum CameraTypeEnum {
        PHOTO_CAMERA,
        VIDEO_CAMERA
    }

    public enum CameraStateEnum {
        INITIALIZED,
        OPENED,
        PREVIEW,
        CLOSING
    }

    /**
     * Persisted per template and reported through CameraCallback.onPropertyChanged.
     */
    public enum CameraPropertyEnum {
        POSITION,
        AUTOEXPOSURE,
        BURST,
        GRID,
        HDR,
        PHOTORATIO,
        TIMER,
        VIDEOSPEED,
        VIDEOSIZE,
        WBALANCEMODE,
        EFFECT,
        VIDEOFLASHMODE,
        PHOTOFLASHMODE
    }

    public enum CameraFocusStateEnum {
        STARTING,
        UPDATE,
        PROGRESS,
        SUCCEED,
        FAILED,
        INACTIVE,
        CLOSE,
        COMPENSATION_CHANGE
    }

    public enum CameraExposureStateEnum {
        STARTING,
        UPDATE,
        INACTIVE,
        CLOSE,
        COMPENSATION_CHANGE
    }

    public enum CameraSupportEnum {
        FLASH,
        HDR,
        MANUAL_EXPOSURE,
        MANUAL_FOCUS,
        COMPENSATION_EXPOSURE,
        LEGACY_DEVICE,
        LEGACY_MANUAL_ISO
    }

    public enum CameraTimerEnum {
        OFF,
        SEC_3,
        SEC_5,
        SEC_10
    }

    public enum CameraPreviewGridEnum {
        NONE,
        NORMAL
    }

    public enum CameraWBalanceEnum {
        AUTO,
        CLOUDY_DAYLIGHT,
        DAYLIGHT,
        FLUORESCENT,
        INCANDESCENT
    }

    public enum CameraVideoSpeedEnum {
        SPEED_NORMAL,
        SPEED_LOW
    }

    public enum PhotoCameraFlashModeEnum {
        OFF,
        ON,
        AUTO
    }

    public enum VideoCameraFlashModeEnum {
        OFF,
        ON
    }

    public enum CameraFocusEnum {
        AUTO,
        CONTINUOUS,
        MACRO,
        MANUAL
    }

    /**
     * The same effects in camera2 (CONTROL_EFFECT_MODE_*, by ordinal) and in the legacy
     * parameters (lower-case name).
     */
    public enum CameraEffectEnum {
        NONE,
        MONO,
        NEGATIVE,
        SOLARIZE,
        SEPIA,
        POSTERIZE,
        WHITEBOARD,
        BLACKBOARD,
        AQUA
    }

    /**
     * The recording sizes with the CamcorderProfile quality of each.
     */
    public enum CameraVideoSizeEnum {
        CAM_SIZE_QCIF(176, 144, CamcorderProfile.QUALITY_QCIF),
        CAM_SIZE_QVGA(320, 240, CamcorderProfile.QUALITY_QVGA),
        CAM_SIZE_CIF(352, 288, CamcorderProfile.QUALITY_CIF),
        CAM_SIZE_480P(720, 480, CamcorderProfile.QUALITY_480P),
        CAM_SIZE_720P(1280, 720, CamcorderProfile.QUALITY_720P),
        CAM_SIZE_1080P(1920, 1080, CamcorderProfile.QUALITY_1080P),
        CAM_SIZE_2160P(3840, 2160, CamcorderProfile.QUALITY_2160P);

        private final Size mSize;
        private final int mQuality;

        CameraVideoSizeEnum(int width, int height, int quality) {
            mSize = new Size(width, height);
            mQuality = quality;
        }

        public Size getSize() {
            return mSize;
        }

        public int getQuality() {
            return mQuality;
        }
    }

    /**
     * True when the template's camera position is served by a legacy-level camera2 device, or when
     * camera2 lists no camera at all while the old API has some.
     */
    public static boolean IsLegacy(Context context, String templateId) {
        CameraPositionEnum position = GetPropery(GetCameraPreferences(context, null),
                CameraPropertyEnum.POSITION, CameraPositionEnum.BACK_CAMERA, templateId);
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String id = GetCameraId(manager, position);
            if (id == null)
                return Camera.getNumberOfCameras() > 0;
            Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            return level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        } catch (CameraAccessException e) {
            FJLog.error(TAG, "Camera level unknown", e);
            return true;
        }
    }

    /**
     * The camera2 id facing the position, else the first id; null when camera2 lists none.
     */
    public static String GetCameraId(CameraManager manager, CameraPositionEnum position) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        int facing = position == CameraPositionEnum.FRONT_CAMERA ?
                CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : ids) {
            Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (lens != null && lens == facing)
                return id;
        }
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * Countdown length in milliseconds.
     */
    public static long GetCountdown(CameraTimerEnum timer) {
        switch (timer) {
            case SEC_3:
                return 3000;
            case SEC_5:
                return 5000;
            case SEC_10:
                return 10000;
            default:
                return 0;
        }
    }

    /**
     * The preferences of a camera position; a null position gives the template settings.
     */
    public static SharedPreferences GetCameraPreferences(Context context, CameraPositionEnum position) {
        return context.getSharedPreferences(position == null ? PREFERENCES : PREFERENCES + "_" + position.name(),
                Context.MODE_PRIVATE);
    }

    /**
     * The value stored under key in section (none when null), or def. Enums are stored by name
     * and come back as the type of def.
     */
    @SuppressWarnings("unchecked")
    public static <T> T GetPropery(SharedPreferences prefs, String key, T def, String section) {
        Object value = prefs.getAll().get(section == null ? key : section + "." + key);
        if (value == null)
            return def;
        if (def instanceof Enum && value instanceof String) {
            try {
                return (T) Enum.valueOf(((Enum) def).getDeclaringClass(), (String) value);
            } catch (IllegalArgumentException e) {
                return def;
            }
        }
        return (T) value;
    }

    public static <T> T GetPropery(SharedPreferences prefs, CameraPropertyEnum key, T def, String section) {
        return GetPropery(prefs, key.name(), def, section);
    }

    /**
     * Stores a Boolean, Integer, Long, Float, Set of Strings, enum (by name) or string form.
     */
    @SuppressWarnings("unchecked")
    public static void SetPropery(SharedPreferences prefs, String key, Object value, String section) {
        String name = section == null ? key : section + "." + key;
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null)
            editor.remove(name);
        else if (value instanceof Boolean)
            editor.putBoolean(name, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(name, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(name, (Long) value);
        else if (value instanceof Float)
            editor.putFloat(name, (Float) value);
        else if (value instanceof Set)
            editor.putStringSet(name, (Set<String>) value);
        else if (value instanceof Enum)
            editor.putString(name, ((Enum) value).name());
        else
            editor.putString(name, value.toString());
        editor.apply();
    }
}
