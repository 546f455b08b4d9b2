/*
 * A fragment that lays out a camera preview and its registered UI components straight into the
 * parent container, and drives an IFJCameraBase through open, preview, close and release.
 * getCamera builds a legacy or a camera2-based backend on first use, then returns the typed camera
 * through Get with the current template ID and class. startCamera and stopCamera cancel pending
 * start and stop requests before acting. A dark cover layout hides the preview while the camera
 * restarts and fades out once the first frames arrive. Position, video size and template changes
 * run at once or are posted after a delay, recorder events switch the activity's sensors, and
 * countdown ticks play sounds.
 */
package com.zennovia.ui.Fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennovia.base.FJFragment;
import com.zennovia.base.FJSensorActivity;
import com.zennovia.media.Camera.Callbacks.CameraCallback;
import com.zennovia.media.Camera.Callbacks.PhotoCallback;
import com.zennovia.media.Camera.Callbacks.VideoRecorderCallback;
import com.zennovia.media.Camera.FJCamera;
import com.zennovia.media.Camera.FJCameraLegacy;
import com.zennovia.media.Camera.Helpers.FJActionSound;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraExposureStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraFocusStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPositionEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPropertyEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTypeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraVideoSizeEnum;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.media.Camera.Interfaces.IFJVideoCamera;
import com.zennovia.media.Camera.Recorder.Histogram;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJUICameraComponent;
import com.zennovia.ui.Interfaces.FJUICameraPreviewCamera;

import java.io.IOException;
import java.util.HashMap;

/**
 * The do-nothing hooks (definePreview, defineLayout, updateDefaultCoverImage,
 * onCameraFragmentReady) are what a subclass fills in. The fragment passes itself as the camera
 * callback in getCamera and as the recorder or photo callback in startCamera, so every event below
 * arrives here.
 */
public class FJUICameraFragment extends FJFragment
        implements FJUICameraComponent, CameraCallback, VideoRecorderCallback, PhotoCallback {

    private final static String TAG = FJUICameraFragment.class.getSimpleName();

    /**
     * Keys for clearRequests and sendPostRequest. Clearing a key before posting a new request
     * means only the latest delayed change of each kind runs.
     */
    public final static String START_CAMERA_REQUEST = "START_CAMERA_REQUEST";
    public final static String STOP_CAMERA_REQUEST = "STOP_CAMERA_REQUEST";
    private final static String CHANGE_CAMERA_REQUEST = "CHANGE_CAMERA_REQUEST";
    private final static String CHANGE_TEMPLATE_REQUEST = "CHANGE_TEMPLATE_REQUEST";

    /**
     * Created lazily in getCamera. It is released and set to null in onDestroy, and in
     * changeCameraPosition when the backend type no longer matches the template.
     */
    private IFJCameraBase mCamera;
    private Class<? extends IFJCameraBase> mCameraClass;
    private String mTemplateID;
    private FJUICameraPreviewCamera mPreview;
    private ViewGroup mContainer;
    private FrameLayout mCoverLayout;
    private ImageView mCoverLayoutImage;
    private TextView mCoverLayoutText;
    /**
     * Keyed by name. defineLayout fills it and onCreateView adds "Preview".
     * updateRegisteredComponents then hands each entry the preview, this fragment and the
     * template.
     */
    protected HashMap<String, FJUICameraComponent> mRegisteredComponents;
    private FJActionSound mActionSound;

    public FJUICameraFragment() {
        super();
        mRegisteredComponents = new HashMap<>();
    }

    /**
     * onCreateView reads mPreview right after this hook, so a preview set here, for example
     * through setCameraPreview, is the one registered under "Preview".
     */
    public void definePreview() {}
    public void defineLayout(HashMap<String, FJUICameraComponent> registeredComponents) {}

    /**
     * onCreate calls this only when neither a camera class nor a template ID is set. The default
     * is a video camera with a null template ID.
     */
    public void onLoadDefaultTemplate() {
        setTemplate(IFJVideoCamera.class, null);
    }

    public ViewGroup getContainer() {
        return mContainer;
    }

    public FrameLayout getCoverLayout() {
        return mCoverLayout;
    }

    public HashMap<String, FJUICameraComponent> getRegisteredComponents() {
        return mRegisteredComponents;
    }

    /**
     * Shows the cover on the UI thread only when it is GONE. clearAnimation cancels any fade still
     * running from hideCameraCover. If the cover is already visible or there is no activity, only
     * an empty cover gets its default image.
     */
    public void showCameraCover() {
        if (mCoverLayout != null && getActivity() != null && mCoverLayout.getVisibility() == View.GONE) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCoverLayout.getChildCount() == 0)
                        updateDefaultCoverImage();
                    mCoverLayout.clearAnimation();
                    mCoverLayout.setVisibility(View.VISIBLE);
                }
            });
        } else if (mCoverLayout != null && mCoverLayout.getChildCount() == 0) {
            updateDefaultCoverImage();
        }
    }

    /**
     * removeAllViews empties the cover, so the next showCameraCover sees zero children and calls
     * updateDefaultCoverImage again. The 1 to 0 alpha fade lasts 500 ms.
     */
    public void hideCameraCover() {
        if (mCoverLayout == null || getActivity() == null)
            return;
        if (mCoverLayout.getVisibility() == View.VISIBLE)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCoverLayout.removeAllViews();
                    AlphaAnimation alpha = new AlphaAnimation(1, 0);
                    alpha.setDuration(500);
                    mCoverLayout.startAnimation(alpha);
                    mCoverLayout.setVisibility(View.GONE);
                }
            });
    }

    public void updateDefaultCoverImage() {}

    /**
     * Unless forceStart is set, this does nothing while the fragment is not resumed. Pending start
     * and stop requests are cleared first so a queued one cannot undo this call. The camera is
     * closed before reopening, and init runs only when the INITIALIZED state is missing. The
     * preview is attached and started only if open reaches the OPENED state; otherwise the cover
     * stays up.
     */
    public void startCamera(boolean forceStart) {
        if (!forceStart && !isResumed()) return;
        getCameraFragment().clearRequests(STOP_CAMERA_REQUEST);
        getCameraFragment().clearRequests(START_CAMERA_REQUEST);
        IFJCameraBase camera = getCamera();
        if (camera == null) return;
        showCameraCover();
        camera.close();
        if (!camera.getStates().contains(CameraStateEnum.INITIALIZED))
            camera.init();
        camera.open();
        if (camera.getStates().contains(CameraStateEnum.OPENED)) {
            // A legacy backend draws into a SurfaceView and the camera2 backend into a
            // TextureView, so the preview view must be of the type matching the backend for these
            // casts to hold.
            if (getCamera().usingLegacyApi()) {
                camera.setPreviewSurfaceView((SurfaceView)getCameraPreview());
            } else {
                camera.setPreviewTexture((TextureView) getCameraPreview());
            }
            // The recorder or the photo callback is registered according to getCameraType, which
            // treats every class except IFJPhotoCamera as a video camera.
            if (getCameraType() == CameraTypeEnum.VIDEO_CAMERA)
                ((IFJVideoCamera)camera).setRecorderCallback(this);
            if (getCameraType() == CameraTypeEnum.PHOTO_CAMERA)
                ((IFJPhotoCamera)camera).setPhotoCallback(this);
            camera.startPreview();
        }
    }
    public void startCamera() {
        startCamera(false);
    }

    /**
     * Closes the camera and detaches both preview targets but keeps the camera object, so a later
     * startCamera reuses it without building a new one.
     */
    public void stopCamera() {
        getCameraFragment().clearRequests(START_CAMERA_REQUEST);
        getCameraFragment().clearRequests(STOP_CAMERA_REQUEST);
        IFJCameraBase camera = getCamera();
        if (camera == null) return;
        camera.close();
        camera.setPreviewSurfaceView(null);
        camera.setPreviewTexture(null);
    }

    public ImageView getCoverLayoutImage() {
        return mCoverLayoutImage;
    }

    /**
     * The view is removed before it is added so it is a child of the cover only once and ends up
     * last in the cover's children. onCreateView must have created mCoverLayoutImage first.
     */
    public void updateCoverImage(int imageID, int orientation) {
        getCoverLayout().removeView(mCoverLayoutImage);
        getCoverLayout().addView(mCoverLayoutImage);
        mCoverLayoutImage.setImageResource(imageID);
        mCoverLayoutImage.setRotation(FJSysUI.GetRotationDegrees(0, orientation));
    }

    /**
     * Same remove-then-add step as updateCoverImage, for the text view. Its rotation also comes
     * from GetRotationDegrees with 0 and the given orientation.
     */
    public void updateCoverText(String text, int orientation) {
        getCoverLayout().removeView(mCoverLayoutText);
        getCoverLayout().addView(mCoverLayoutText);
        mCoverLayoutText.setText(text);
        mCoverLayoutText.setRotation(FJSysUI.GetRotationDegrees(0, orientation));
    }

    /**
     * With delay 0 or less this runs on the calling thread. Otherwise any pending
     * CHANGE_CAMERA_REQUEST is dropped, and after the delay the call re-enters itself on the UI
     * thread with delay 0; for example, delay 300 gives one run 300 ms later. afterChanged is run
     * without a null check.
     */
    public void changeCameraPosition(final CameraPositionEnum position, int delay, final Runnable afterChanged) {
        if (delay <= 0) {
            showCameraCover();
            stopCamera();
            getCamera().setCameraPosition(position);
            // If the current backend's API type and what IsLegacy now reports for the template
            // differ, the camera is released and nulled, so the next getCamera builds the other
            // backend type.
            if ((!getCamera().usingLegacyApi() && FJCameraHelper.IsLegacy(getActivity().getApplicationContext(), mTemplateID)) ||
                    (getCamera().usingLegacyApi() && !FJCameraHelper.IsLegacy(getActivity().getApplicationContext(), mTemplateID))) {
                mCamera.release();
                mCamera = null;
            }
            getCameraPreview().restartPreview();
            afterChanged.run();
        } else {
            clearRequests(CHANGE_CAMERA_REQUEST);
            sendPostRequest(CHANGE_CAMERA_REQUEST, new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeCameraPosition(position, 0, afterChanged);
                        }
                    });
                }
            }, delay);
        }
    }

    /**
     * Same immediate-or-delayed pattern as changeCameraPosition, keyed by its own literal request
     * name. The cast means this applies only while the camera is an IFJVideoCamera.
     */
    public void changeCameraVideoSize(final CameraVideoSizeEnum size, int delay, final Runnable afterChanged) {
        if (delay <= 0) {
            showCameraCover();
            stopCamera();
            ((IFJVideoCamera)getCamera()).setVideoSize(size);
            getCameraPreview().restartPreview();
            afterChanged.run();
        } else {
            clearRequests("CHANGE_VIDEOSIZE_REQUEST");
            sendPostRequest("CHANGE_VIDEOSIZE_REQUEST", new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeCameraVideoSize(size, 0, afterChanged);
                        }
                    });
                }
            }, delay);
        }
    }

    /**
     * Same delayed pattern, but afterChanged may be null here. The camera object is kept;
     * setTemplate only changes the class and ID that getCamera passes to Get.
     */
    public void changeTemplate(final Class<? extends IFJCameraBase> cameraclass, final String templateID, int delay, final Runnable afterChanged) {
        if (delay <= 0) {
            showCameraCover();
            stopCamera();
            setTemplate(cameraclass, templateID);
            getCameraPreview().restartPreview();
            if (afterChanged != null)
                afterChanged.run();
        } else {
            clearRequests(CHANGE_TEMPLATE_REQUEST);
            sendPostRequest(CHANGE_TEMPLATE_REQUEST, new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            changeTemplate(cameraclass, templateID, 0, afterChanged);
                        }
                    });
                }
            }, delay);
        }
    }

    public void onCameraFragmentReady() {}

    /**
     * Needs API 23, which onSecurityPermissionsNeeded checks before calling it. The request code
     * is 999.
     */
    @TargetApi(23)
    private void requestForCameraPermissions(final String[] perms) {
        getActivity().requestPermissions(perms, 999);
    }

    /**
     * setTemplate also calls this, including from onCreate before onCreateView, when the map may
     * still be empty.
     */
    private void updateRegisteredComponents() {
        for (FJUICameraComponent comp : mRegisteredComponents.values()) {
            comp.setCameraPreview(mPreview);
            comp.setCameraFragment(this);
            comp.setTemplate(getCameraClass(), getTemplateID());
        }
    }

    /**
     * Saves the template ID and camera class so onCreateView can restore them with setTemplate.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        if (saveInstanceState != null) {
            saveInstanceState.putString("templateID", getTemplateID());
            saveInstanceState.putSerializable("class", getCameraClass());
        }
    }
    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        if (getCameraClass() == null && getTemplateID() == null) {
            onLoadDefaultTemplate();
        }
        // Indices 0 and 1 are loaded here because onCountdownTick plays exactly these two.
        mActionSound = new FJActionSound(getActivity());
        mActionSound.load(0);
        mActionSound.load(1);
    }

    @Override
    public void onDestroy() {
        // Releases the camera and sound resources before super.onDestroy. Each is nulled so the
        // cleanup runs once.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        if (mActionSound != null) {
            mActionSound.release();
            mActionSound = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The saved template is restored before the view tree is built, so the components set up
        // below receive it.
        if (savedInstanceState != null)
            setTemplate((Class<IFJCameraBase>)savedInstanceState.get("class"), savedInstanceState.getString("templateID"));
        super.onCreateView(inflater, container, savedInstanceState);
        View view = null;
        // The view tree is built on first creation, or when this instance has none yet. Views go
        // straight into the container, so this fragment returns no view of its own.
        if (savedInstanceState == null || mContainer == null) {
            mContainer = container;
            // The container background is made transparent.
            mContainer.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
            mRegisteredComponents.clear();
            definePreview();
            defineLayout(mRegisteredComponents);
            // The cover is added after defineLayout, so it sits above the views added earlier and
            // fills the whole container.
            mCoverLayout = new FrameLayout(getActivity());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            mCoverLayout.setLayoutParams(lp);
            mCoverLayout.setBackgroundColor(Color.parseColor("#212121"));
            mContainer.addView(mCoverLayout);
            // The cover image and text are created but not attached; updateCoverImage and
            // updateCoverText add them on demand.
            mCoverLayoutImage = new ImageView(getActivity());
            FrameLayout.LayoutParams cclp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            cclp.setMargins(0, 0, 0, 0);
            mCoverLayoutImage.setLayoutParams(cclp);
            mCoverLayoutText = new TextView(getActivity());
            FrameLayout.LayoutParams txtlp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            txtlp.setMargins(0, 0, 0, 0);
            mCoverLayoutText.setLayoutParams(txtlp);
            mCoverLayoutText.setTextColor(getResources().getColor(android.R.color.white));
            mCoverLayoutText.setTextSize(FJSysUI.SpToPixels(getActivity(), 8));
            mCoverLayoutText.setBackgroundTintList(ColorStateList.valueOf(
                    getResources().getColor(android.R.color.transparent)));

            // Registering the preview last means updateRegisteredComponents pushes the preview,
            // fragment and template to every component, the preview included.
            mRegisteredComponents.put("Preview", mPreview);
            updateRegisteredComponents();
        }
        // Always null: everything was placed into the container above.
        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPreview != null)
            mPreview.resume();
    }

    //region Camera Drawer Methods
    @Override
    public <T extends IFJCameraBase> void setTemplate(final Class<T> cameraClass, final String templateid) {
        // Stores the new pair and pushes it to all registered components at once, so they never
        // hold an older template than the fragment.
        mCameraClass = cameraClass;
        mTemplateID = templateid;
        updateRegisteredComponents();
    }

    @Override
    public String getTemplateID() {
        return mTemplateID;
    }

    @Override
    public Class<? extends IFJCameraBase> getCameraClass() {
        return mCameraClass;
    }

    @Override
    public <T extends IFJCameraBase> T getCamera() {
        // The backend is chosen once, when the camera is created: FJCameraLegacy if IsLegacy
        // reports true for the template, FJCamera otherwise. Without an activity no camera is
        // built and the method returns null.
        if (mCamera == null && getActivity() != null) {
            Context context = getActivity().getApplicationContext();
            if (FJCameraHelper.IsLegacy(context, mTemplateID)) {
                mCamera = new FJCameraLegacy(context);
            } else {
                mCamera = new FJCamera(context);
            }
            mCamera.setCameraCallback(this);
            if (mCoverLayout != null && mCoverLayout.getChildCount() == 0)
                updateDefaultCoverImage();
        }
        // Get picks the typed camera for the current template ID and class, so a changeTemplate
        // takes effect here without a new backend.
        return mCamera != null ? mCamera.<T>Get(mTemplateID, mCameraClass) : null;
    }

    /**
     * Ignores its argument: getCameraFragment returns this fragment itself.
     */
    @Override
    public void setCameraFragment(FJUICameraFragment fragment) {

    }

    @Override
    public FJUICameraFragment getCameraFragment() {
        return this;
    }

    @Override
    public void setCameraPreview(FJUICameraPreviewCamera preview) {
        mPreview = preview;
    }

    @Override
    public FJUICameraPreviewCamera getCameraPreview() {
        return mPreview;
    }

    /**
     * Compares the class exactly. Any other value, null included, counts as VIDEO_CAMERA.
     */
    @Override
    public CameraTypeEnum getCameraType() {
        return mCameraClass == IFJPhotoCamera.class ? CameraTypeEnum.PHOTO_CAMERA : CameraTypeEnum.VIDEO_CAMERA;
    }
    //endregion

    //region Camera Callback Methods
    @Override
    public void onAccessError(CameraAccessException e, CameraPositionEnum pos) {

    }

    /**
     * The camera callbacks that follow do nothing here; a subclass overriding them receives the
     * events registered in getCamera.
     */
    @Override
    public void onOpenError(CameraDevice camera, int error) {

    }

    @Override
    public void onDisconnectError(CameraDevice camera) {

    }

    @Override
    public void onInit(CameraManager cameraManager) {

    }

    @Override
    public void onOpened(CameraDevice camera) {

    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onPreviewConfigureFailed(CameraCaptureSession session) {

    }

    @Override
    public void onPreviewConfigured(CameraCaptureSession session) {

    }

    @Override
    public void onPreviewStarted(CameraCaptureSession session) {

    }

    @Override
    public void onPropertyChanged(CameraPropertyEnum prop, Object oldValue, Object newValue) {

    }

    @Override
    public void onFocusStateChanged(CameraFocusStateEnum state, Boolean passiv, Rect rectangle) {

    }

    @Override
    public void onExposureStateChanged(CameraExposureStateEnum state, Boolean passiv, Rect rectangle) {

    }

    @Override
    public void onFaceDetectStateChanged(Rect[] bounds) {

    }

    /**
     * The first frames mark the camera as ready: the cover fades out and subclasses are notified.
     */
    @Override
    public void onFirstFramesPassed() {
        hideCameraCover();
        onCameraFragmentReady();
    }

    /**
     * From Android M on, permissions are requested at runtime. Below it, an exception lists them;
     * for ["CAMERA", "RECORD_AUDIO"] the loop builds ", CAMERA, RECORD_AUDIO" and substring(2)
     * removes the leading comma and space.
     */
    @Override
    public void onSecurityPermissionsNeeded(final String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestForCameraPermissions(permissions);
        } else {
            String perms = "";
            for (final String permission : permissions)
                perms += ", " + permission;
            throw new RuntimeException("FJCamera needs Permissions - " + perms.substring(2));
        }
    }
    //endregion

    //region VideoRecorder Callback Methods
    @Override
    public void onCountdownStart() {

    }

    /**
     * Integer division gives whole seconds: 1999 ms gives 1 and plays sound 1; 2500 ms gives 2,
     * 3999 ms gives 3 and 900 ms gives 0, and each of these plays sound 0. From 4000 ms up, no
     * sound is played.
     */
    @Override
    public void onCountdownTick(long millisLeft) {
        if (millisLeft / 1000 == 1)
            mActionSound.play(1);
        else if (millisLeft / 1000 <= 3)
            mActionSound.play(0);
    }

    @Override
    public void onCountdownExpired(boolean isCancelled) {

    }

    @Override
    public void onCamera2FrameResult(int iso, long shutter, float fNum) {

    }

    @Override
    public void onHistogramAvailable(Histogram histogram) {

    }

    /**
     * The preview size is refreshed first. The rectangle is returned as a new Rect, so the caller
     * cannot change the preview's own rect.
     */
    @Override
    public Rect onGetScreenPreviewSize() {
        getCameraPreview().updatePreviewSize();
        return new Rect(getCameraPreview().getPreviewRect());
    }

    @Override
    public void onResumeRecording() {

    }

    @Override
    public void onPauseRecording() {

    }

    @Override
    public void onBeforeResumeRecording() {

    }

    @Override
    public void onUpdateRecordTime(long recorded, long maxDuration) {

    }

    @Override
    public void onInitError(Exception e, CameraPositionEnum position) {

    }

    /**
     * Sensors are turned off before recording starts. They are turned back on by onStopRecording
     * and onRecorderError, and only when the activity is an FJSensorActivity.
     */
    @Override
    public void onBeforeStartRecording() {
        if (getActivity() instanceof FJSensorActivity)
            ((FJSensorActivity)getActivity()).setSensorsEnable(false);
    }

    @Override
    public void onStartRecording() {

    }

    @Override
    public void onBeforeStopRecording() {

    }

    @Override
    public void onStopRecording() {
        if (getActivity() instanceof FJSensorActivity)
            ((FJSensorActivity)getActivity()).setSensorsEnable(true);
    }

    @Override
    public void onBeforePauseRecording() {

    }

    /**
     * Re-enables sensors on a recorder error as well, so a failed recording does not leave them
     * off.
     */
    @Override
    public void onRecorderError(int what, Exception e) {
        if (getActivity() instanceof FJSensorActivity)
            ((FJSensorActivity)getActivity()).setSensorsEnable(true);
    }
    //endregion

    //region PhotoCamera Callback Methods
    @Override
    public void onPhotoInitError(IOException e, CameraPositionEnum position) {

    }

    /**
     * Photo callbacks reach this fragment only when startCamera registered it for a PHOTO_CAMERA
     * type.
     */
    @Override
    public void onTakePhotoError(int errorCode, Exception e) {

    }

    @Override
    public void onBeforeTakePhoto(boolean isBurst) {

    }

    @Override
    public void onAfterTakePhoto() {

    }

    @Override
    public void onTakeBurstPhoto(int burstCount, int maxBurstCount) {

    }
    //endregion
    }
