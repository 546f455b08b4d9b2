package com.zennovia.camera.Layouts;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennovia.core.helpers.NumberFormatter;
import com.zennovia.base.fragments.CameraFragment;
import com.zennovia.base.utils.DimenUtil;
import com.zennovia.base.interfaces.CameraInfoListener;
import com.zennovia.base.interfaces.CameraInfoView;
import com.zennovia.base.interfaces.CameraPreview;
import com.zennovia.camera.R;
import com.zennovia.camera.Views.ChooseOptionButton;
import com.zennovia.media.camera.base.types.CameraFeature;
import com.zennovia.media.camera.base.types.CameraType;
import com.zennovia.media.camera.base.types.CaptureMode;
import com.zennovia.media.camera.base.types.CaptureQuality;
import com.zennovia.media.camera.base.types.CountdownOption;
import com.zennovia.media.camera.base.types.FocusMode;
import com.zennovia.media.camera.base.types.MotionSpeed;
import com.zennovia.media.camera.base.types.WhiteBalance;
import com.zennovia.media.camera.cameras.Camera;
import com.zennovia.media.camera.cameras.PhotoCamera;
import com.zennovia.media.camera.cameras.VideoCamera;

import java.util.ArrayList;

/**
 * A row of camera option indicators. Every view is built once in initViews and starts GONE;
 * setters toggle visibility and relayoutOptions packs the visible ones left to right.
 */
public class CameraOptionsInfoPanel extends FrameLayout implements CameraInfoView, CameraInfoListener {
    private CameraFragment cameraFragment;
    private CameraPreview cameraPreview;
    private String templateId;
    private Class<? extends Camera> cameraClass;
    private boolean initialized = false;
    CameraSession session;
    Integer isoValue = -1;
    Long shutterValue = -1L;

    boolean pendingRefresh;
    private ArrayList<View> optionViews = new ArrayList<>();
    SpannableStringBuilder shutterLabel;
    SpannableStringBuilder isoLabel;
    int shutterLabelLength;
    int isoLabelLength;

    public CameraOptionsInfoPanel(Context context) {
        super(context);
    }

    public CameraOptionsInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraOptionsInfoPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Linear search by tag that returns null when nothing matches. Every view in optionViews has a
     * tag from its create method, so getTag() is not null here, and tags must be unique.
     */
    private View findView(String tag){
        View res = null;
        for(View v: optionViews){
            if (v.getTag().toString().equals(tag)){
                res = v;
                break;
            }
        }
        return res;
    }

    /**
     * Every button starts GONE. An unknown tag yields a plain centred ImageView that has no
     * options.
     */
    private View createOptionButton(String optionButton){
        View button;
        switch (optionButton){
            case "MANUAL":
                //AE/ME
                ChooseOptionButton<Boolean> manualButton = new ChooseOptionButton<>(getContext());
                manualButton.addOption(true, R.drawable.ic_ae_option_24dp, null);
                manualButton.addOption(false, R.drawable.ic_me_option_24dp, null);
                manualButton.setOnClickListener(new ManualExposureClickListener(this));
                button = manualButton;
                break;
            case "FOCUS":
                //AF/MF
                ChooseOptionButton<Boolean> focusButton = new ChooseOptionButton<>(getContext());
                focusButton.addOption(true, R.drawable.ic_af_option_24dp, null);
                focusButton.addOption(false, R.drawable.ic_mf_option_24dp, null);
                focusButton.setOnClickListener(new FocusClickListener(this));
                button = focusButton;
                break;
            case "MODE":
                //capture mode
                ChooseOptionButton<Object> modeButton = new ChooseOptionButton<>(getContext());
                modeButton.addOption(CaptureMode.SINGLE, R.drawable.ic_image_white_24dp, null);
                if (getCamera() != null &&
                    (getCamera().getCaptureQuality() == CaptureQuality.NORMAL ||
                     getCamera().getCaptureQuality() == CaptureQuality.SECURE)
                   ) {
                    modeButton.addOption(CaptureMode.BURST, R.drawable.ic_burst_mode_white_24dp, null);
                }
                if (getCamera() != null && getCamera().hasFeature(CameraFeature.RAW_IMAGE)) {
                    modeButton.addOption(CaptureMode.DNG, R.drawable.ic_dng_white_24dp, null);
                }
                if (getCamera() != null && getCamera().hasFeature(CameraFeature.HDR)) {
                    modeButton.addOption(CaptureMode.HDR, R.drawable.ic_hdr_on_white_24dp, null);
                }
                modeButton.setOnClickListener(new ModeClickListener(this));
                modeButton.setChooseOptionButtonListener(new ModeOptionListener(this, modeButton));
                button = modeButton;
                break;
            case "COUNTDOWN":
                //countdown timer
                ChooseOptionButton<CountdownOption> countdownButton = new ChooseOptionButton<>(getContext());
                countdownButton.addOption(CountdownOption.OFF, R.drawable.ic_timer_off_white_24dp, null);
                countdownButton.addOption(CountdownOption.SEC_3, R.drawable.ic_timer_3_white_24dp, null);
                countdownButton.addOption(CountdownOption.SEC_5, R.drawable.ic_timer_5_white_24dp, null);
                countdownButton.addOption(CountdownOption.SEC_10, R.drawable.ic_timer_10_white_24dp, null);
                countdownButton.setChooseOptionButtonListener(new CountdownOptionListener(this, countdownButton));
                button = countdownButton;
                break;
            case "WB":
                //white balance
                ChooseOptionButton<WhiteBalance> wbButton = new ChooseOptionButton<>(getContext());
                wbButton.addOption(WhiteBalance.AUTO, R.drawable.ic_wb_auto_white_24dp, null);
                wbButton.addOption(WhiteBalance.CLOUDY_DAYLIGHT, R.drawable.ic_wb_cloudy_white_24dp, null);
                wbButton.addOption(WhiteBalance.DAYLIGHT, R.drawable.ic_wb_sunny_white_24dp, null);
                wbButton.addOption(WhiteBalance.FLUORESCENT, R.drawable.ic_wb_iridescent_white_24dp, null);
                wbButton.addOption(WhiteBalance.INCANDESCENT, R.drawable.ic_wb_incandescent_white_24dp, null);
                wbButton.setChooseOptionButtonListener(new WhiteBalanceOptionListener(this, wbButton));
                button = wbButton;
                break;
            case "MIC":
                //microphone
                ChooseOptionButton<Boolean> micButton = new ChooseOptionButton<>(getContext());
                micButton.addOption(true, R.drawable.ic_mic_white_24dp, null);
                micButton.addOption(false, R.drawable.ic_mic_off_white_24dp, null);
                micButton.setChooseOptionButtonListener(new MicOptionListener(this, micButton));
                button = micButton;
                break;
            case "MOTION":
                //motion speed
                ChooseOptionButton<MotionSpeed> motionButton = new ChooseOptionButton<>(getContext());
                motionButton.addOption(MotionSpeed.SPEED_NORMAL, R.drawable.ic_av_timer_white_24dp, null);
                motionButton.addOption(MotionSpeed.SPEED_LOW, R.drawable.ic_slow_motion_video_white_24dp, null);
                motionButton.setChooseOptionButtonListener(new MotionOptionListener(this, motionButton));
                button = motionButton;
                break;
            default:
                button = new ImageView(getContext());
                ((ImageView)button).setScaleType(ImageView.ScaleType.CENTER);
        }
        button.setTag(optionButton);
        button.setVisibility(View.GONE);
        return button;
    }
    private View createTextView(String option){
        TextView text = new TextView(getContext());
        text.setTag(option);
        text.setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        text.setVisibility(View.GONE);
        return text;
    }
    /**
     * The order of these adds is the left-to-right order used by relayoutOptions. Views are only
     * created here, so findView can find them only after setup has run.
     */
    private void initViews(){
        pendingRefresh = false;
        //create textview for Shutter speed
        optionViews.add(createTextView("SHUTTER"));
        //create textview for Aperture
        optionViews.add(createTextView("APRT"));
        //create textview for ISO
        optionViews.add(createTextView("ISO"));
        //create button for AE/ME
        optionViews.add(createOptionButton("MANUAL"));
        //create button for AF/MF
        optionViews.add(createOptionButton("FOCUS"));
        //create button for Capture mode (Single, Burst, etc..)
        optionViews.add(createOptionButton("MODE"));
        //create textview for WB meter
        optionViews.add(createTextView("WBMTR"));
        //create button for Countdown timer
        optionViews.add(createOptionButton("COUNTDOWN"));
        //create button for wb
        optionViews.add(createOptionButton("WB"));
        //create textview for EV
        optionViews.add(createTextView("EV"));
        //create button for MIC
        optionViews.add(createOptionButton("MIC"));
        //create button for MOTION SPEED
        optionViews.add(createOptionButton("MOTION"));

        //labels
        StyleSpan boldStyle = new StyleSpan(android.graphics.Typeface.BOLD);
        shutterLabel = new SpannableStringBuilder("Shutter\n");
        shutterLabelLength = shutterLabel.length();
        shutterLabel.setSpan(boldStyle, 0, shutterLabelLength, 0);
        isoLabel = new SpannableStringBuilder("ISO\n");
        isoLabelLength = isoLabel.length();
        isoLabel.setSpan(boldStyle, 0, isoLabelLength, 0);

        // Set last so the setters, which return early while this is false, never look up views
        // that do not exist yet.
        initialized = true;
    }

    /**
     * Runs once per pendingRefresh. It hides options whose current camera state matches the
     * condition below, then relayouts once at the end.
     */
    final void refreshHiddenOptions(){
        if (!pendingRefresh) return;
        pendingRefresh = false;
        // getCameraType maps every class other than PhotoCamera to VIDEO_CAMERA. These casts
        // therefore depend on cameraClass matching the camera the fragment returns.
        if (getCameraType() == CameraType.PHOTO_CAMERA && ((PhotoCamera)getCamera()).getCaptureMode() == CaptureMode.SINGLE){
            View v = findView("MODE");
            assert v != null;
            v.setVisibility(GONE);
        }
        if (getCamera().getCountdownOption() == CountdownOption.OFF){
            View v = findView("COUNTDOWN");
            assert v != null;
            v.setVisibility(GONE);
        }
        if (getCamera().getWhiteBalance() == WhiteBalance.AUTO){
            View v = findView("WB");
            assert v != null;
            v.setVisibility(GONE);
        }
        if ((getCamera().hasFeature(CameraFeature.MANUAL_EXPOSURE) || getCamera().hasFeature(CameraFeature.LEGACY_MANUAL_ISO))&& getCamera().isManualActive()){
            View v = findView("MANUAL");
            assert v != null;
            v.setVisibility(GONE);
        }if (getCamera().hasFeature(CameraFeature.MANUAL_FOCUS)  && getCamera().getFocusMode() == FocusMode.OFF){
            View v = findView("FOCUS");
            assert v != null;
            v.setVisibility(GONE);
        }
        if ((getCameraType() == CameraType.VIDEO_CAMERA) && session.micUnavailable){
            View v = findView("MIC");
            assert v != null;
            v.setVisibility(GONE);
        }
        if ((getCameraType() == CameraType.VIDEO_CAMERA) && ((VideoCamera)getCamera()).getMotionSpeed() == MotionSpeed.SPEED_NORMAL){
            View v = findView("MOTION");
            assert v != null;
            v.setVisibility(GONE);
        }
        relayoutOptions();
    }

    public void hideAll() {
        for(View v: optionViews){
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Zero hides the EV text. The tiny threshold also hides values that are zero apart from
     * floating-point noise. The magnitude is formatted from the absolute value, and the sign comes
     * from the original: -0.5 gives "-" followed by the formatted 0.5.
     */
    public void setExposureInfo(double exposureValueApex, boolean hide, boolean apply) {
        if (!initialized) return;
        double exposureValue = Math.abs(exposureValueApex);
        TextView evText = (TextView) findView("EV");
        assert evText != null;
        evText.setVisibility(GONE);
        if (exposureValue > 0.000001 && !hide) {
            evText.setVisibility(VISIBLE);
            evText.setElegantTextHeight(true);
            evText.setTextSize(12);
            evText.setLineSpacing(0.9f, 0.9f);
            evText.setText(Html.fromHtml(String.format("<b>EV</b><br>%s%s", Math.signum(exposureValueApex) < 0 ? "-" : "+", String.valueOf(NumberFormatter.round(exposureValue, 1)))));
        }
        // apply lets callers batch several setters and relayout only once, on the last call.
        if (apply) relayoutOptions();
    }

    /**
     * Each view animates from its current rotation to the target over 200 ms.
     */
    public void rotateOptions(int angle, boolean withAnimation) {
        for(View v: optionViews) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", v.getRotation(), angle);
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    /**
     * Same pattern in each option setter: hide, store the value, redraw, and show only when the
     * value differs from the default (here OFF).
     */
    public void setCountdownOption(CountdownOption option, boolean apply) {
        if (!initialized) return;
        ChooseOptionButton<CountdownOption> button = (ChooseOptionButton<CountdownOption>) findView("COUNTDOWN");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(option);
        button.refresh();
        if (option != CountdownOption.OFF) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }
    public void setMotionOption(MotionSpeed option, boolean apply) {
        if (!initialized) return;
        ChooseOptionButton<MotionSpeed> button = (ChooseOptionButton<MotionSpeed>) findView("MOTION");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(option);
        button.refresh();
        // The MIC button is reset whichever motion speed is chosen. Only a non-normal speed makes
        // MOTION visible.
        ChooseOptionButton<Boolean> mic = (ChooseOptionButton<Boolean>) findView("MIC");
        assert mic != null;
        if (option != MotionSpeed.SPEED_NORMAL) {
            button.setVisibility(VISIBLE);
            mic.reset();
        }else{
            mic.reset();
        }
        if (apply) relayoutOptions();
    }

    public void setWhiteBalanceOption(WhiteBalance option, boolean apply) {
        if (!initialized) return;
        ChooseOptionButton<WhiteBalance> button = (ChooseOptionButton<WhiteBalance>) findView("WB");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(option);
        button.refresh();
        if (option != WhiteBalance.AUTO) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }

    public void setCaptureModeOption(CaptureMode option, boolean apply) {
        if (!initialized) return;
        ChooseOptionButton<CaptureMode> button = (ChooseOptionButton<CaptureMode>) findView("MODE");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(option);
        button.refresh();
        if (option != CaptureMode.SINGLE) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }

    @Override
    public <T extends Camera> void setCameraInfo(Class<T> cameraClass, String templateId) {
        this.cameraClass = cameraClass; this.templateId = templateId;
    }

    @Override
    public void showPanel(boolean animated) {
        // Posting defers the show to the view's message queue. Repeat calls while the panel is
        // already visible do nothing.
        if (getVisibility() != VISIBLE) {
            post(new ShowPostRunnable(this, animated));
        }
    }

    public void setMicOption(boolean active, boolean apply) {
        if (!initialized) return;
        ChooseOptionButton<Boolean> button = (ChooseOptionButton<Boolean>) findView("MIC");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(active);
        button.refresh();
        // The button shows only when the mic is off, so only the off icon ever appears.
        if (!active) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }

    /**
     * Rebuilds the children from scratch so the order always follows optionViews. Each visible
     * view gets a width of at least 24dp and sits one margin after the previous one. Example:
     * margin 8px and two 24px views place them at x=4 and x=36, leaving LM=68. The panel width is
     * then defaultMargin + 68 - 4.
     */
    public void relayoutOptions(){
        removeAllViews();
        int defaultMargin = (int) getResources().getDimension(R.dimen.fab_btx_S);
        setMinimumWidth(defaultMargin);
        int width = DimenUtil.dpToPx(getContext(), 24);
        int margin = (int) getResources().getDimension(R.dimen.fab_margin_S);
        int LM = margin/2;
        for(View v: optionViews){
            if (v.getVisibility()==VISIBLE){
                addView(v);
                LayoutParams params = new LayoutParams(width, getHeight(), Gravity.CENTER_VERTICAL);
                params.leftMargin = LM;
                params.width = Math.max(width, v instanceof TextView?((TextView)v).getMinWidth():v.getMinimumWidth());
                v.setLayoutParams(params);
                LM = params.leftMargin + params.width + margin;
            }
        }
        ((CoordinatorLayout.LayoutParams)getLayoutParams()).width = defaultMargin + LM - (margin/2);
    }

    @Override
    public void hidePanel(boolean animated) {
        if (getVisibility() == VISIBLE) {
            post(new HidePostRunnable(this, animated));
        }
    }

    /**
     * Does nothing on cameras without manual exposure or legacy manual ISO.
     */
    public void setManualExposureOption(boolean active, boolean apply) {
        if (!initialized) return;
        if (!(getCamera().hasFeature(CameraFeature.MANUAL_EXPOSURE) || getCamera().hasFeature(CameraFeature.LEGACY_MANUAL_ISO))) return;
        ChooseOptionButton<Boolean> button = (ChooseOptionButton<Boolean>) findView("MANUAL");
        assert button != null;
        button.setVisibility(GONE);
        // Stored inverted because the button's true option is the AE icon. An active manual mode
        // therefore selects false and shows the ME icon.
        button.setValue(!active);
        button.refresh();
        if (active) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }

    @Override
    public void onCameraReady() {}

    public void setManualFocusOption(boolean active, boolean apply) {
        if (!initialized) return;
        if (!getCamera().hasFeature(CameraFeature.MANUAL_FOCUS)) return;
        ChooseOptionButton<Boolean> button = (ChooseOptionButton<Boolean>) findView("FOCUS");
        assert button != null;
        button.setVisibility(GONE);
        // Inverted as in setManualExposureOption: true is the AF icon, so active manual focus
        // shows MF.
        button.setValue(!active);
        button.refresh();
        if (active) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }

    @Override
    public void onCameraStopped() {}

    public <T extends Camera> T getCamera(){
        return getCameraFragment().getCamera();
    }

    public Class<? extends Camera> getCameraClass() {
        return cameraClass;
    }

    public CameraFragment getCameraFragment() {
        return cameraFragment;
    }

    public CameraPreview getCameraPreview() {
        return cameraPreview;
    }

    /**
     * A null or any non-photo class counts as video.
     */
    public CameraType getCameraType() {
        return cameraClass==PhotoCamera.class?CameraType.PHOTO_CAMERA:CameraType.VIDEO_CAMERA;
    }

    public String getTemplateID() {
        return templateId;
    }

    public void setApertureInfo(float apertureSize) {
        if (!initialized) return;
        TextView apertureText = (TextView) findView("APRT");
        assert apertureText != null;
        // Styling is applied only the first time the text becomes visible. The value itself is
        // written later by the posted runnable.
        if (apertureText.getVisibility() != VISIBLE) {
            apertureText.setVisibility(VISIBLE);
            apertureText.setMinWidth(DimenUtil.dpToPx(getContext(), 26));
            apertureText.setElegantTextHeight(true);
            apertureText.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            // setTextSize takes sp, so dividing by fontScale cancels the user's font scaling. At
            // fontScale 1.3 this gives about 7.7sp, which draws as 10dp.
            apertureText.setTextSize(10 / getResources().getConfiguration().fontScale);
        }
        post(new AperturePostRunnable(this, apertureText, apertureSize));
    }

    @Override
    public void setCameraFragment(CameraFragment fragment) {
        cameraFragment = fragment;
    }

    @Override
    public void setCameraPreview(CameraPreview preview) {
        cameraPreview = preview;
    }

    /**
     * Requires CoordinatorLayout params. requestLayout makes the new gravity take effect.
     */
    public void setGravity(int gravity) {
        ((CoordinatorLayout.LayoutParams) this.getLayoutParams()).gravity = gravity;
        requestLayout();
    }

    public void setIsoInfo(Integer isoValue) {
        if (!initialized) return;
        // The parameter shadows the field. A null ISO becomes 0 before it is compared with the
        // cached this.isoValue.
        isoValue = isoValue==null?0:isoValue;
        TextView isoText = (TextView) findView("ISO");
        assert isoText != null;
        if (isoText.getVisibility() != VISIBLE) {
            isoText.setVisibility(VISIBLE);
            isoText.setMinWidth(DimenUtil.dpToPx(getContext(), 30));
            isoText.setElegantTextHeight(true);
            isoText.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            isoText.setTextSize(10 / getResources().getConfiguration().fontScale);
        }
        // Skips the post when the value is unchanged. The field starts at -1, so the first
        // non-negative reading always posts.
        if (this.isoValue.equals(isoValue)) return;
        this.isoValue = isoValue;
        post(new IsoPostRunnable(this, isoText));
    }

    public void setShutterSpeedInfo(Long speedNanos) {
        if (!initialized) return;
        speedNanos = speedNanos==null?0:speedNanos;
        TextView shutterText = (TextView) findView("SHUTTER");
        assert shutterText != null;
        if (shutterText.getVisibility() != VISIBLE) {
            shutterText.setVisibility(VISIBLE);
            shutterText.setMinWidth(DimenUtil.dpToPx(getContext(), 34));
            shutterText.setElegantTextHeight(true);
            shutterText.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            shutterText.setTextSize(10 / getResources().getConfiguration().fontScale);
        }
        // Same caching as ISO. The -1L start value makes the first reading in nanoseconds always
        // post, and null counts as 0.
        if (this.shutterValue.equals(speedNanos)) return;
        this.shutterValue = speedNanos;
        post(new ShutterPostRunnable(this, shutterText));
    }

    /**
     * Runs at most once. After initViews sets initialized, every later session is ignored. A
     * matching session, class and template id also skips setup, which avoids rebuilding the views.
     */
    public void setup(CameraSession tempSession){
        if (
                initialized ||
                (tempSession == session &&
                 tempSession.getCameraClass() == cameraClass &&
                 tempSession.getTemplateID().equals(templateId)
                )
           )
            return;
        session = tempSession;
        setCameraFragment(session.getCameraFragment());
        setCameraPreview(session.getCameraPreview());
        setCameraInfo(session.getCameraClass(),session.getTemplateID());
        initViews();
    }
}
