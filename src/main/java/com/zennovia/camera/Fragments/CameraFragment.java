/*
 * Builds the camera screen on top of FJUICameraFragment. definePreview adds the preview view, and
 * defineLayout stacks the overlay views and a CameraInterfaceLayout in the container, registering
 * them by NAME. Most camera callbacks call super and then forward a UI_* code with an optional
 * argument to CameraInterfaceLayout.updateInterface, while focus and exposure states go to the
 * registered overlay views. The chosen camera class, template and position are saved through
 * SettingsHelper, so onLoadDefaultTemplate can restore them later. A drag on the preview suspends
 * camera triggers, and a drop moves focus or exposure to the drop point.
 */
package com.zennovia.camera.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.util.Size;
import android.view.DragEvent;
import android.view.View;
import android.widget.Toast;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.base.Listeners.GeoLocationChangeListener;
import com.zennovia.base.Listeners.OrientationChangeListener;
import com.zennovia.camera.CameraMainActivity;
import com.zennovia.camera.Helpers.SettingsHelper;
import com.zennovia.camera.Layouts.CameraInterfaceLayout;
import com.zennovia.camera.Layouts.RotationContainer;
import com.zennovia.camera.R;
import com.zennovia.camera.Views.CameraPreviewSurfaceView;
import com.zennovia.camera.Views.CameraPreviewTextureView;
import com.zennovia.camera.Views.CompensationImageView;
import com.zennovia.camera.Views.ExposureImageView;
import com.zennovia.camera.Views.FocusImageView;
import com.zennovia.camera.Views.PreviewZoomImageView;
import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.media.Camera.Interfaces.IFJVideoCamera;
import com.zennovia.media.Camera.Recorder.Histogram;
import com.zennovia.mediaserver.MediaServerListener;
import com.zennovia.ui.Fragments.FJUICameraFragment;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJUICameraComponent;
import com.zennovia.ui.Interfaces.FJUICameraPreviewCamera;

import java.util.HashMap;

public class CameraFragment extends FJUICameraFragment implements OrientationChangeListener, GeoLocationChangeListener, MediaServerListener, View.OnDragListener {
    /**
     * Log tag passed to FJLog in onGeoLocationChanged.
     */
    public static final String NAME = CameraFragment.class.getSimpleName();
    /**
     * Tag of the delayed UI_START post; onPostRequestStarted compares tags with ==, so this
     * constant itself must be the tag that is passed.
     */
    public static final String UPDATE_INTERFACE_REQUEST = "UPDATE_INTERFACE_REQUEST";
    public static final String START_FOCUS_REQUEST = "START_FOCUS_REQUEST";
    public static final String START_ZOOM_REQUEST = "START_ZOOM_REQUEST";

    private Size mScreenSize;
    private CameraInterfaceLayout mCameraInterfaceLayout;
    /**
     * Last reported orientation, starting at 90; onOrientationChanged reads the old value before
     * overwriting it.
     */
    private int mOrientation = 90;
    private SettingsHelper mSettingsHelper;

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Latest fix from onGeoLocationChanged; null until the first one arrives.
     */
    private Location mCurrentLocation;

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Uses a SurfaceView-based preview when the camera reports the legacy API and a
     * TextureView-based one otherwise, then registers it with the base class as the preview.
     */
    @Override
    public void definePreview() {
        // Determine the screen size
        mScreenSize = FJSysUI.GetScreenSize(getActivity());
        View preview;
        if (getCamera().usingLegacyApi()) {
            preview = new CameraPreviewSurfaceView(getActivity());
        } else {
            preview = new CameraPreviewTextureView(getActivity());
        }
        // Add camera preview to parent
        getContainer().addView(preview);
        // Both preview classes must implement FJUICameraPreviewCamera for this cast to succeed.
        setCameraPreview((FJUICameraPreviewCamera) preview);
        // The drag listener is set on both the preview and the container holding it, so drops on
        // either reach onDrag, with coordinates relative to the view that got the event.
        preview.setOnDragListener(this);
        ((View) preview.getParent()).setOnDragListener(this);
        preview.getParent();
    }

    /**
     * Later addView calls draw on top, so the interface layout, added last, covers the overlays.
     * The handlers below look up these registered keys and cast the result, so each key must map
     * to a view of the matching class.
     */
    @Override
    public void defineLayout(HashMap<String, FJUICameraComponent> registeredComponents) {

        // Add compensation image view
        CompensationImageView compensationImageView = new CompensationImageView(getActivity());
        RotationContainer.CreateContainer(getActivity(), compensationImageView, getContainer());

        // Create the Focus Image view
        FocusImageView focusView = new FocusImageView(getActivity());
        // Create the Exposure Image view
        ExposureImageView exposureView = new ExposureImageView(getActivity());
        // Create the Preview Zoom Image view
        PreviewZoomImageView previewZoom = new PreviewZoomImageView(getActivity());

        // Add the views and the interface layout
        getContainer().addView(focusView);
        getContainer().addView(exposureView);
        getContainer().addView(previewZoom);
        mCameraInterfaceLayout = new CameraInterfaceLayout(getActivity());
        getContainer().addView(mCameraInterfaceLayout);

        // Register components
        registeredComponents.put(FocusImageView.NAME, focusView);
        registeredComponents.put(ExposureImageView.NAME, exposureView);
        registeredComponents.put(CompensationImageView.NAME, compensationImageView);
        registeredComponents.put(PreviewZoomImageView.NAME, previewZoom);
        registeredComponents.put(CameraInterfaceLayout.NAME, mCameraInterfaceLayout);
    }

    /**
     * Hides the camera menu when the base class reports the start of a request tagged
     * UPDATE_INTERFACE_REQUEST.
     */
    @Override
    public void onPostRequestStarted(String reqtag) {
        super.onPostRequestStarted(reqtag);
        if (reqtag == UPDATE_INTERFACE_REQUEST) {
            // Hide camera menu
            ((CameraMainActivity) getActivity()).hideCameraMenu();
        }
    }

    public CameraInterfaceLayout getCameraInterfaceLayout() {
        return mCameraInterfaceLayout;
    }

    /**
     * Sets the placeholder icon for the target camera before the base class switches; any class
     * other than IFJPhotoCamera gets the video icon.
     */
    @Override
    public void changeTemplate(Class<? extends IFJCameraBase> cameraclass, String templateID, int delay, final Runnable afterChanged) {
        // Update image placeholder
        if (cameraclass == IFJPhotoCamera.class) {
            updateCoverImage(R.drawable.ic_photo_camera_white_96px, getOrientation());
        } else {
            updateCoverImage(R.drawable.ic_videocam_white_96px, getOrientation());
        }
        super.changeTemplate(cameraclass, templateID, delay, afterChanged);
    }

    /**
     * Any position other than BACK_CAMERA gets the front camera icon.
     */
    @Override
    public void changeCameraPosition(final FJCameraHelper.CameraPositionEnum position, int delay, final Runnable afterChanged) {
        // Update image placeholder
        if (position == FJCameraHelper.CameraPositionEnum.BACK_CAMERA) {
            updateCoverImage(R.drawable.ic_camera_rear_white_96px, getOrientation());
        } else {
            updateCoverImage(R.drawable.ic_camera_front_white_96px, getOrientation());
        }
        super.changeCameraPosition(position, delay, afterChanged);
    }

    /**
     * The icon follows the current camera's type; any type other than PHOTO_CAMERA gets the video
     * icon.
     */
    @Override
    public void updateDefaultCoverImage() {
        super.updateDefaultCoverImage();
        if (getCamera().getCameraType() == FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA) {
            updateCoverImage(R.drawable.ic_photo_camera_white_96px, getOrientation());
        } else {
            updateCoverImage(R.drawable.ic_videocam_white_96px, getOrientation());
        }
    }

    @Override
    public void startCamera() {
        super.startCamera();
    }

    @Override
    public void onLoadDefaultTemplate() {
        // setTemplate and onPropertyChanged use mSettingsHelper, which is only assigned here, so
        // this must run before the setTemplate calls below.
        mSettingsHelper = SettingsHelper.getInstance(getActivity());
        // An image capture opens the photo camera and a video capture the video camera, whichever
        // was used last.
        int mode = ((CameraMainActivity) getActivity()).getCameraMode();
        // Any mode other than 2 or 3 restores the class and template last saved by setTemplate.
        if (mode == 2)
            this.setTemplate(IFJPhotoCamera.class, FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID);
        else if (mode == 3)
            this.setTemplate(IFJVideoCamera.class, FJCameraConsts.DEFAULT_VIDEO_CAMERA_ID);
        else
            this.setTemplate(mSettingsHelper.getLastCameraClass(), mSettingsHelper.getLastTemplateID());
    }

    /**
     * Saves every template choice, including the ones made in onLoadDefaultTemplate, so the next
     * default load restores it.
     */
    @Override
    public <T extends IFJCameraBase> void setTemplate(Class<T> cameraClass, String templateid) {
        super.setTemplate(cameraClass, templateid);
        mSettingsHelper.setLastCameraClass(cameraClass);
        mSettingsHelper.setLastTemplateID(templateid);
    }

    /**
     * The cover image is turned only while visible, by a rotation computed from the old and new
     * orientation; mOrientation must still hold the old value at that point.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        if (getCoverLayoutImage() != null &&
                getCoverLayoutImage().getVisibility() == View.VISIBLE) {
            getCoverLayoutImage().setRotation(FJSysUI.GetRotationDegrees(mOrientation, orientation));
        }
        mOrientation = orientation;
        // Null until defineLayout has run, so early orientation events only update mOrientation.
        if (mCameraInterfaceLayout != null) {
            mCameraInterfaceLayout.rotateInterface(getOrientation());
        }
    }

    /**
     * Stores the fix for getCurrentLocation and logs it on the camera debug channel.
     */
    @Override
    public void onGeoLocationChanged(Location location) {
        mCurrentLocation = location;
        FJLog.debug(FJLog.DEBUG_CAMERA, NAME, "Location updated: " + location.toString());
    }

    @Override
    public void onPreviewStarted(CameraCaptureSession session) {
        super.onPreviewStarted(session);
    }

    /**
     * The focus view always gets the state. The compensation view gets it only with compensation
     * support while auto exposure is on, or with manual exposure support while it is off.
     */
    @Override
    public void onFocusStateChanged(FJCameraHelper.CameraFocusStateEnum state, Boolean isPassive, Rect rectangle) {
        super.onFocusStateChanged(state, isPassive, rectangle);
        ((FocusImageView) mRegisteredComponents.get(FocusImageView.NAME)).setState(state, isPassive, rectangle);
        if ((getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.COMPENSATION_EXPOSURE) && getCamera().getAutoExposure())
                || (getCamera().hasSupport(FJCameraHelper.CameraSupportEnum.MANUAL_EXPOSURE) && !getCamera().getAutoExposure())) {
            ((CompensationImageView) mRegisteredComponents.get(CompensationImageView.NAME)).setState(state, isPassive, rectangle);
        }
    }

    /**
     * Only state and rectangle reach the exposure view; isPassive is used by the base class alone.
     */
    @Override
    public void onExposureStateChanged(FJCameraHelper.CameraExposureStateEnum state, Boolean isPassive, Rect rectangle) {
        super.onExposureStateChanged(state, isPassive, rectangle);
        ((ExposureImageView) mRegisteredComponents.get(ExposureImageView.NAME)).setState(state, rectangle);
    }

    /**
     * The zoom overlay is hidden and reset through sendMainThreadRequest, since Android views may
     * only be changed on the main thread.
     */
    @Override
    public void onClosed() {
        super.onClosed();
        sendMainThreadRequest(new Runnable() {
            @Override
            public void run() {
                ((PreviewZoomImageView) mRegisteredComponents.get(PreviewZoomImageView.NAME)).setVisibility(View.GONE);
                ((PreviewZoomImageView) mRegisteredComponents.get(PreviewZoomImageView.NAME)).setProgress(0);
            }
        });
    }

    @Override
    public void onInit(CameraManager cameramanager) {
        super.onInit(cameramanager);
    }

    /**
     * mCameraInterfaceLayout is used without a null check, so defineLayout must have run before
     * the camera reports it is open.
     */
    @Override
    public void onOpened(CameraDevice cameradevice) {
        super.onOpened(cameradevice);
        // Activity maybe null
        if (getActivity() != null) {
            // Drops any still-pending delayed update from onCameraFragmentReady before updating
            // directly. UI_CLOSE and then UI_OPEN are sent in this order.
            clearRequests(UPDATE_INTERFACE_REQUEST);
            // Update interface
            mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_CLOSE);
            mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_OPEN);
        }
    }

    /**
     * Falls back to a generic message when no exception is given; pressing OK finishes the
     * activity.
     */
    @Override
    public void onAccessError(CameraAccessException exception, FJCameraHelper.CameraPositionEnum pos) {
        super.onAccessError(exception, pos);
        // Show exception message
        new AlertDialog.Builder(getActivity())
                .setMessage(exception != null ? exception.getMessage() : "An Error Occured!")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                })
                .create()
                .show();
    }


    /**
     * Clearing before posting keeps at most one UI_START pending, and because onOpened clears the
     * same tag, an open within the 300 ms drops the delayed UI_START.
     */
    @Override
    public void onCameraFragmentReady() {
        super.onCameraFragmentReady();
        // Activity maybe null
        if (getActivity() != null) {
            clearRequests(UPDATE_INTERFACE_REQUEST);
            sendPostRequest(UPDATE_INTERFACE_REQUEST, new Runnable() {
                @Override
                public void run() {
                    mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_START);
                }
            }, 300L);
        }
    }

    /**
     * A POSITION change is only saved to settings and does not update the interface; every other
     * property sends UI_OPTION_CHANGED with the property.
     */
    @Override
    public void onPropertyChanged(FJCameraHelper.CameraPropertyEnum prop, Object oldValue, Object newValue) {
        super.onPropertyChanged(prop, oldValue, newValue);
        if (prop == FJCameraHelper.CameraPropertyEnum.POSITION) {
            mSettingsHelper.setLastCameraPosition((FJCameraHelper.CameraPositionEnum) newValue);
        } else {
            mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_OPTION_CHANGED, prop);
        }
    }

    /**
     * The remaining time goes to the layout as the argument of UI_UPDATE_COUNTDOWN_TIMER.
     */
    @Override
    public void onCountdownTick(long remaining) {
        super.onCountdownTick(remaining);
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_UPDATE_COUNTDOWN_TIMER, remaining);
    }

    @Override
    public void onCountdownStart() {
        super.onCountdownStart();
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_START_COUNTDOWN_TIMER);
    }

    /**
     * canceled is passed as the argument of UI_END_COUNTDOWN_TIMER.
     */
    @Override
    public void onCountdownExpired(boolean canceled) {
        super.onCountdownExpired(canceled);
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_END_COUNTDOWN_TIMER, canceled);
    }

    @Override
    public void onHistogramAvailable(Histogram histogram) {
        super.onHistogramAvailable(histogram);
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_UPDATE_HISTOGRAM, histogram);
    }

    @Override
    public void onCamera2FrameResult(int sensorsensetivity, long sensorexposuretime, float lensaperture) {
        super.onCamera2FrameResult(sensorsensetivity, sensorexposuretime, lensaperture);
        mCameraInterfaceLayout.updateCamera2Info(sensorsensetivity, sensorexposuretime, lensaperture);
    }

    /**
     * Each recording event below calls super first and then sends its own UI_* code, with separate
     * codes for the before and after stage of start, stop, pause and resume.
     */
    @Override
    public void onBeforeStartRecording() {
        super.onBeforeStartRecording();
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_BEFORE_BEGIN_RECORD_VIDEO);
    }

    @Override
    public void onStartRecording() {
        super.onStartRecording();
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_BEGIN_RECORD_VIDEO);
    }

    @Override
    public void onBeforeStopRecording() {
        super.onBeforeStopRecording();
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_BEFORE_END_RECORD_VIDEO);
    }

    @Override
    public void onStopRecording() {
        super.onStopRecording();
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_END_RECORD_VIDEO);
    }

    @Override
    public void onBeforePauseRecording() {
        super.onBeforePauseRecording();
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_BEFORE_PAUSE_RECORD_VIDEO);
    }

    @Override
    public void onPauseRecording() {
        super.onPauseRecording();
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_PAUSE_RECORD_VIDEO);
    }

    @Override
    public void onBeforeResumeRecording() {
        super.onBeforeResumeRecording();
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_BEFORE_RESUME_RECORD_VIDEO);
    }

    @Override
    public void onResumeRecording() {
        super.onResumeRecording();
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_RESUME_RECORD_VIDEO);
    }

    /**
     * Only the elapsed duration goes to the layout; videolimit is not forwarded.
     */
    @Override
    public void onUpdateRecordTime(long videoduration, long videolimit) {
        super.onUpdateRecordTime(videoduration, videolimit);
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_UPDATE_RECORDING_TIME, videoduration);
    }

    /**
     * Codes 1000, 1001, 1002, 1004 and 1005 each show their own toast and any other code shows
     * none, but every error ends with a UI_RESET_RECORDING update.
     */
    @Override
    public void onRecorderError(int errorType, Exception e) {
        super.onRecorderError(errorType, e);
        switch (errorType) {
            case 1000:
                Toast.makeText(getActivity(), getString(R.string.sSDCardWriteError), Toast.LENGTH_SHORT).show();
                break;
            case 1001:
                Toast.makeText(getActivity(), getString(R.string.sStartRecordingError), Toast.LENGTH_SHORT).show();
                break;
            case 1002:
                Toast.makeText(getActivity(), getString(R.string.sStopRecordingError), Toast.LENGTH_SHORT).show();
                break;
            case 1004:
                Toast.makeText(getActivity(), getString(R.string.sPauseRecordingError), Toast.LENGTH_SHORT).show();
                break;
            case 1005:
                Toast.makeText(getActivity(), getString(R.string.sResumeRecordingError), Toast.LENGTH_SHORT).show();
                break;
        }
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_RESET_RECORDING, 300L);
    }

    @Override
    public void onBeforeTakePhoto(boolean burstphoto) {
        super.onBeforeTakePhoto(burstphoto);
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_BEFORE_TAKE_PHOTO, burstphoto);
    }

    @Override
    public void onAfterTakePhoto() {
        super.onAfterTakePhoto();
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_AFTER_TAKE_PHOTO);
    }

    /**
     * Only the current shot number reaches the layout; total is not forwarded.
     */
    @Override
    public void onTakeBurstPhoto(int current, int total) {
        super.onTakeBurstPhoto(current, total);
        // Boxed, so the count goes in as the param the interface reads, not as a time.
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_TAKE_BURST_PHOTO, Integer.valueOf(current));
    }

    @Override
    public void onBeforeScan() {
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_UPDATE_BEFORE_SCAN);
    }

    /**
     * The scanned path is not used; only the completion code and a 0L argument reach the layout.
     */
    @Override
    public void onScanComplete(String path) {
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_UPDATE_SCAN_COMPLETED, 0L);
    }

    /**
     * The tag goes to the layout with the completion code; path is not used.
     */
    @Override
    public void onThumbnailComplete(String path, String tag) {
        mCameraInterfaceLayout.updateInterface(CameraInterfaceLayout.UI_UPDATE_THUMB_COMPLETED, 0L, tag);
    }

    /**
     * Returning true for ACTION_DRAG_STARTED is what keeps Android sending this drag's later
     * events to the listener; other actions, such as location updates, return false.
     */
    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        boolean result = false;
        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
                getCamera().suspendTriggers();
                result = true;
                break;
            case DragEvent.ACTION_DROP:
                // A drag that started from the exposure view moves the exposure point; anything
                // else moves the focus point.
                if (dragEvent.getLocalState() instanceof ExposureImageView) {
                    getCamera().updateExposureTriggers(new PointF(dragEvent.getX(), dragEvent.getY()));
                } else {
                    getCamera().updateFocusTriggers(new PointF(dragEvent.getX(), dragEvent.getY()));
                }
                ((ExposureImageView) getCameraFragment().getRegisteredComponents().get(ExposureImageView.NAME)).setDragMode(true);
                ((FocusImageView) getCameraFragment().getRegisteredComponents().get(FocusImageView.NAME)).setDragMode(true);
                result = true;
                break;
            // Triggers suspended on start, enter and exit resume only when the drag ends.
            case DragEvent.ACTION_DRAG_ENDED:
                getCamera().resumeTriggers();
                result = true;
                break;
            default:
                break;
        }

        return result;
    }
}
