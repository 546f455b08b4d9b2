/*
 * Draws a strip of small indicators for camera settings that are away from their defaults, plus
 * live shutter, aperture, ISO and EV readouts. setup wires it to a CameraInterfaceLayout session
 * once, taking the session's fragment, preview and camera class, then builds every indicator;
 * until then the option and readout setters return at once. Each option setter hides its view,
 * updates it, shows it only when the setting is off its default and, when apply is true, calls
 * relayoutOptions, which re-adds the visible views in creation order and sizes the panel to fit
 * them. Readout text and the show and hide fades are posted to the view's message queue. Picks
 * made on an indicator are forwarded by the listener classes to the matching button on the
 * session's options panel.
 */
package com.zennovia.camera.Layouts;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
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

import com.zennovia.common.util.NumberFormatter;
import com.zennovia.camera.R;
import com.zennovia.camera.Views.ChooseOptionButton;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraFocusEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraSupportEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTimerEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTypeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraVideoSpeedEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraWBalanceEnum;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.media.Camera.Interfaces.IFJVideoCamera;
import com.zennovia.ui.Fragments.FJUICameraFragment;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJUICameraComponent;
import com.zennovia.ui.Interfaces.FJUICameraPreviewCamera;
import com.zennovia.ui.Interfaces.FJView;

import java.util.ArrayList;

/**
 * A row of camera option indicators, shown beside the options button while the options panel is
 * closed; a choice on an indicator goes to its button on the options panel. Every view is built
 * once in initViews and starts GONE; setters toggle visibility and relayoutOptions packs the
 * visible ones left to right.
 */
public class CameraOptionsInfoPanel extends FrameLayout implements FJUICameraComponent, FJView {
    /**
     * Set in setup from the session; getCamera reads the camera through it, so any path that
     * reaches getCamera before setup throws a NullPointerException.
     */
    private FJUICameraFragment cameraFragment;
    private FJUICameraPreviewCamera cameraPreview;
    private String templateId;
    /**
     * Decides getCameraType: only IFJPhotoCamera.class exactly counts as a photo camera.
     */
    private Class<? extends IFJCameraBase> cameraClass;
    /**
     * Set at the end of initViews; the option and readout setters do nothing while it is false,
     * and setup does nothing once it is true, so the views are built only once.
     */
    private boolean initialized = false;
    /**
     * The camera interface this panel mirrors; chooseOption looks up options panel buttons under
     * it and refreshHiddenOptions reads its mRecAudio.
     */
    CameraInterfaceLayout session;
    /**
     * SINGLE, BURST or HDR: the MODE indicator shows the last two.
     */
    private String captureMode = "SINGLE";
    /**
     * Starts at -1 so the first setIsoInfo call with a reading other than -1, 0 included, differs
     * from it and posts a label update.
     */
    Integer isoValue = -1;
    /**
     * Same role as isoValue for setShutterSpeedInfo, in nanoseconds.
     */
    Long shutterValue = -1L;

    /**
     * When true, the next refreshHiddenOptions call runs once and clears it; initViews starts it
     * false.
     */
    boolean pendingRefresh;
    /**
     * Every indicator in creation order; the order fixed in initViews is the left-to-right order
     * relayoutOptions uses, and each view is found by its String tag.
     */
    private ArrayList<View> optionViews = new ArrayList<>();
    /**
     * Bold heading followed by a value; the post runnables replace only the part after the
     * heading, so the heading text and its span stay.
     */
    SpannableStringBuilder shutterLabel;
    SpannableStringBuilder isoLabel;
    /**
     * Length of the heading including its newline, "Shutter" plus newline being 8 and "ISO" plus
     * newline 4; the value part starts at that index.
     */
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
     * Linear search by tag that returns null when no view carries the tag, which is why callers
     * assert. Every view in the list gets its tag when created, so getTag is not null here.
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
     * Builds the tappable indicator for one option name, filled with the values it can show and
     * wired to a listener; an unknown name gets a bare centred ImageView. Whatever it returns is
     * tagged with the name and starts GONE.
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
                modeButton.addOption("SINGLE", R.drawable.ic_image_white_24dp, null);
                // Burst is a photo camera's (IFJPhotoCamera.setBurstEnable)
                if (getCamera() != null &&
                    getCamera() instanceof IFJPhotoCamera
                   ) {
                    modeButton.addOption("BURST", R.drawable.ic_burst_mode_white_24dp, null);
                }
                // The MODE choices are fixed here from the camera present at setup time: BURST
                // needs a photo camera, HDR needs HDR support, and both need getCamera to be
                // non-null.
                if (getCamera() != null && getCamera().hasSupport(CameraSupportEnum.HDR)) {
                    modeButton.addOption("HDR", R.drawable.ic_hdr_on_white_24dp, null);
                }
                modeButton.setOnClickListener(new ModeClickListener(this));
                modeButton.setChooseOptionButtonListener(new ModeOptionListener(this, modeButton));
                button = modeButton;
                break;
            case "COUNTDOWN":
                //countdown timer
                ChooseOptionButton<CameraTimerEnum> countdownButton = new ChooseOptionButton<>(getContext());
                countdownButton.addOption(CameraTimerEnum.OFF, R.drawable.ic_timer_off_white_24dp, null);
                countdownButton.addOption(CameraTimerEnum.SEC_3, R.drawable.ic_timer_3_white_24dp, null);
                countdownButton.addOption(CameraTimerEnum.SEC_5, R.drawable.ic_timer_5_white_24dp, null);
                countdownButton.addOption(CameraTimerEnum.SEC_10, R.drawable.ic_timer_10_white_24dp, null);
                countdownButton.setChooseOptionButtonListener(new CountdownOptionListener(this, countdownButton));
                button = countdownButton;
                break;
            case "WB":
                //white balance
                ChooseOptionButton<CameraWBalanceEnum> wbButton = new ChooseOptionButton<>(getContext());
                wbButton.addOption(CameraWBalanceEnum.AUTO, R.drawable.ic_wb_auto_white_24dp, null);
                wbButton.addOption(CameraWBalanceEnum.CLOUDY_DAYLIGHT, R.drawable.ic_wb_cloudy_white_24dp, null);
                wbButton.addOption(CameraWBalanceEnum.DAYLIGHT, R.drawable.ic_wb_sunny_white_24dp, null);
                wbButton.addOption(CameraWBalanceEnum.FLUORESCENT, R.drawable.ic_wb_iridescent_white_24dp, null);
                wbButton.addOption(CameraWBalanceEnum.INCANDESCENT, R.drawable.ic_wb_incandescent_white_24dp, null);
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
                ChooseOptionButton<CameraVideoSpeedEnum> motionButton = new ChooseOptionButton<>(getContext());
                motionButton.addOption(CameraVideoSpeedEnum.SPEED_NORMAL, R.drawable.ic_av_timer_white_24dp, null);
                motionButton.addOption(CameraVideoSpeedEnum.SPEED_LOW, R.drawable.ic_slow_motion_video_white_24dp, null);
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
    /**
     * A plain white, centred readout label tagged with the option name; its size, colour and
     * minimum width are added by the setter that first shows it.
     */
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
     * Runs once, from setup. The add order is the display order, readouts first.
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
        // Measured before any value is added, so it marks where the value part begins.
        shutterLabelLength = shutterLabel.length();
        shutterLabel.setSpan(boldStyle, 0, shutterLabelLength, 0);
        isoLabel = new SpannableStringBuilder("ISO\n");
        isoLabelLength = isoLabel.length();
        isoLabel.setSpan(boldStyle, 0, isoLabelLength, 0);

        initialized = true;
    }

    /**
     * Hides indicators whose settings went back to default, judged from the camera's current state
     * rather than from setter calls. It only ever hides, never shows, and ends with one relayout.
     */
    final void refreshHiddenOptions(){
        // Returns at once unless a refresh was requested; the flag is cleared first so each
        // request runs once.
        if (!pendingRefresh) return;
        pendingRefresh = false;
        // getCameraType maps every class other than IFJPhotoCamera to VIDEO_CAMERA. These casts
        // therefore depend on cameraClass matching the camera the fragment returns.
        if (getCameraType() == CameraTypeEnum.PHOTO_CAMERA && !((IFJPhotoCamera)getCamera()).getHDREnable() && !((IFJPhotoCamera)getCamera()).getBurstEnable()){
            View v = findView("MODE");
            assert v != null;
            v.setVisibility(GONE);
        }
        if (getCamera().getCountdown() == CameraTimerEnum.OFF){
            View v = findView("COUNTDOWN");
            assert v != null;
            v.setVisibility(GONE);
        }
        if (getCamera().getWBalance() == CameraWBalanceEnum.AUTO){
            View v = findView("WB");
            assert v != null;
            v.setVisibility(GONE);
        }
        // MANUAL hides only on cameras with manual or legacy manual ISO exposure that are back in
        // auto exposure.
        if ((getCamera().hasSupport(CameraSupportEnum.MANUAL_EXPOSURE) || getCamera().hasSupport(CameraSupportEnum.LEGACY_MANUAL_ISO))&& getCamera().getAutoExposure()){
            View v = findView("MANUAL");
            assert v != null;
            v.setVisibility(GONE);
        }if (getCamera().hasSupport(CameraSupportEnum.MANUAL_FOCUS)  && getCamera().getFocus() != CameraFocusEnum.MANUAL){
            View v = findView("FOCUS");
            assert v != null;
            v.setVisibility(GONE);
        }
        // MIC hides when the session records audio, so the indicator appears only for a muted mic
        // on a video camera.
        if ((getCameraType() == CameraTypeEnum.VIDEO_CAMERA) && session.mRecAudio){
            View v = findView("MIC");
            assert v != null;
            v.setVisibility(GONE);
        }
        // The cast relies on the same camera-class assumption as the casts above.
        if ((getCameraType() == CameraTypeEnum.VIDEO_CAMERA) && ((IFJVideoCamera)getCamera()).getVideoSpeed() == CameraVideoSpeedEnum.SPEED_NORMAL){
            View v = findView("MOTION");
            assert v != null;
            v.setVisibility(GONE);
        }
        relayoutOptions();
    }

    /**
     * Only changes visibility; the views stay added and the panel keeps its width until the next
     * relayoutOptions.
     */
    public void hideAll() {
        for(View v: optionViews){
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the exposure compensation as EV with a sign and one decimal, or leaves it hidden when
     * hide is true or the magnitude is 1e-6 or less. The sign comes from exposureValueApex and the
     * digits from its absolute value, so -0.5 gets a minus sign followed by the rounded 0.5.
     */
    public void setExposureInfo(double exposureValueApex, boolean hide, boolean apply) {
        if (!initialized) return;
        double exposureValue = Math.abs(exposureValueApex);
        TextView evText = (TextView) findView("EV");
        assert evText != null;
        // Hidden first so a zero value or hide leaves it GONE.
        evText.setVisibility(GONE);
        if (exposureValue > 0.000001 && !hide) {
            evText.setVisibility(VISIBLE);
            evText.setElegantTextHeight(true);
            evText.setTextSize(12);
            evText.setLineSpacing(0.9f, 0.9f);
            evText.setText(Html.fromHtml(String.format("<b>EV</b><br>%s%s", Math.signum(exposureValueApex) < 0 ? "-" : "+", String.valueOf(NumberFormatter.round(exposureValue, 1)))));
        }
        // apply false lets a caller change several indicators and lay out once at the end; the
        // other setters use the flag the same way.
        if (apply) relayoutOptions();
    }

    /**
     * With animation, each view animates from its current rotation to the target over 200 ms;
     * otherwise the target rotation is set at once.
     */
    public void rotateOptions(int angle, boolean withAnimation) {
        for(View v: optionViews) {
            if (!withAnimation) {
                v.setRotation(angle);
                continue;
            }
            ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", v.getRotation(), angle);
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    /**
     * Shows the countdown indicator only for a timer other than OFF; the view is hidden, updated
     * and only then shown, so OFF leaves it GONE.
     */
    public void setCountdownOption(CameraTimerEnum option, boolean apply) {
        if (!initialized) return;
        ChooseOptionButton<CameraTimerEnum> button = (ChooseOptionButton<CameraTimerEnum>) findView("COUNTDOWN");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(option);
        button.refresh();
        if (option != CameraTimerEnum.OFF) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }
    /**
     * Shows the motion indicator only for a speed other than SPEED_NORMAL. The MIC indicator is
     * reset in both cases.
     */
    public void setMotionOption(CameraVideoSpeedEnum option, boolean apply) {
        if (!initialized) return;
        ChooseOptionButton<CameraVideoSpeedEnum> button = (ChooseOptionButton<CameraVideoSpeedEnum>) findView("MOTION");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(option);
        button.refresh();
        ChooseOptionButton<Boolean> mic = (ChooseOptionButton<Boolean>) findView("MIC");
        assert mic != null;
        if (option != CameraVideoSpeedEnum.SPEED_NORMAL) {
            button.setVisibility(VISIBLE);
            mic.reset();
        }else{
            mic.reset();
        }
        if (apply) relayoutOptions();
    }

    /**
     * The white balance indicator stays hidden for AUTO and shows the chosen preset otherwise.
     */
    public void setWhiteBalanceOption(CameraWBalanceEnum option, boolean apply) {
        if (!initialized) return;
        ChooseOptionButton<CameraWBalanceEnum> button = (ChooseOptionButton<CameraWBalanceEnum>) findView("WB");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(option);
        button.refresh();
        if (option != CameraWBalanceEnum.AUTO) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }

    /**
     * Records the mode for ModeOptionListener, which needs it to know which button to turn off.
     * option must not be null, since equals is called on it. The indicator shows only for modes
     * other than SINGLE.
     */
    public void setCaptureModeOption(String option, boolean apply) {
        if (!initialized) return;
        captureMode = option;
        ChooseOptionButton<String> button = (ChooseOptionButton<String>) findView("MODE");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(option);
        button.refresh();
        if (!option.equals("SINGLE")) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }

    /**
     * Stores the class that getCameraType and the casts in refreshHiddenOptions depend on.
     */
    @Override
    public <T extends IFJCameraBase> void setTemplate(Class<T> cameraClass, String templateId) {
        this.cameraClass = cameraClass; this.templateId = templateId;
    }

    /**
     * The visibility test uses the state at call time; the change itself is posted to run later on
     * the UI thread.
     */
    public void showPanel(boolean animated) {
        if (getVisibility() != VISIBLE) {
            post(new ShowPostRunnable(this, animated));
        }
    }

    /**
     * The indicator shows only when the mic is off (active false).
     */
    public void setMicOption(boolean active, boolean apply) {
        if (!initialized) return;
        ChooseOptionButton<Boolean> button = (ChooseOptionButton<Boolean>) findView("MIC");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(active);
        button.refresh();
        if (!active) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }

    /**
     * Rebuilds the row: removes every child, re-adds the VISIBLE indicators in list order and
     * places each by left margin, each as wide as DipToPixels(24) or its minimum width if larger,
     * with fab_margin_S between views and half of it before the first. The panel's own width,
     * whose layout params must be CoordinatorLayout.LayoutParams, is then set to cover them plus
     * fab_btx_S. Example with width 48 px and margin 16 px: two icons sit at 8 and 72, LM ends at
     * 136, and the panel is fab_btx_S + 128 px wide.
     */
    public void relayoutOptions(){
        removeAllViews();
        int defaultMargin = (int) getResources().getDimension(R.dimen.fab_btx_S);
        setMinimumWidth(defaultMargin);
        int width = FJSysUI.DipToPixels(getContext(), 24);
        int margin = (int) getResources().getDimension(R.dimen.fab_margin_S);
        int LM = margin/2;
        for(View v: optionViews){
            if (v.getVisibility()==VISIBLE){
                addView(v);
                // Height is the panel's current height, so before the first layout pass it is 0.
                LayoutParams params = new LayoutParams(width, getHeight(), Gravity.CENTER_VERTICAL);
                params.leftMargin = LM;
                // Labels are measured by getMinWidth, set by the readout setters; other views use
                // getMinimumWidth.
                params.width = Math.max(width, v instanceof TextView?((TextView)v).getMinWidth():v.getMinimumWidth());
                v.setLayoutParams(params);
                LM = params.leftMargin + params.width + margin;
            }
        }
        ((CoordinatorLayout.LayoutParams)getLayoutParams()).width = defaultMargin + LM - (margin/2);
    }

    /**
     * Same posting as showPanel; with animation the panel fades out over 200 ms and is set GONE at
     * the end.
     */
    public void hidePanel(boolean animated) {
        if (getVisibility() == VISIBLE) {
            post(new HidePostRunnable(this, animated));
        }
    }

    /**
     * Does nothing on cameras without manual or legacy manual ISO exposure. The button's value is
     * the auto flag, hence !active: manual exposure stores false, which shows the ME icon and
     * makes the indicator visible.
     */
    public void setManualExposureOption(boolean active, boolean apply) {
        if (!initialized) return;
        if (!(getCamera().hasSupport(CameraSupportEnum.MANUAL_EXPOSURE) || getCamera().hasSupport(CameraSupportEnum.LEGACY_MANUAL_ISO))) return;
        ChooseOptionButton<Boolean> button = (ChooseOptionButton<Boolean>) findView("MANUAL");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(!active);
        button.refresh();
        if (active) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }

    public void onCameraReady() {}

    /**
     * Same inversion as setManualExposureOption: true is AF, so manual focus stores false and
     * shows MF. Cameras without manual focus are skipped.
     */
    public void setManualFocusOption(boolean active, boolean apply) {
        if (!initialized) return;
        if (!getCamera().hasSupport(CameraSupportEnum.MANUAL_FOCUS)) return;
        ChooseOptionButton<Boolean> button = (ChooseOptionButton<Boolean>) findView("FOCUS");
        assert button != null;
        button.setVisibility(GONE);
        button.setValue(!active);
        button.refresh();
        if (active) button.setVisibility(VISIBLE);
        if (apply) relayoutOptions();
    }

    public void onCameraStopped() {}

    /**
     * Reads the camera from the fragment on every call; the result is cast to whatever T the
     * caller expects, so a wrong type fails at the caller.
     */
    @Override
    public <T extends IFJCameraBase> T getCamera(){
        return getCameraFragment().getCamera();
    }

    @Override
    public Class<? extends IFJCameraBase> getCameraClass() {
        return cameraClass;
    }

    @Override
    public FJUICameraFragment getCameraFragment() {
        return cameraFragment;
    }

    @Override
    public FJUICameraPreviewCamera getCameraPreview() {
        return cameraPreview;
    }

    /**
     * Any class other than IFJPhotoCamera.class, null included, counts as video.
     */
    @Override
    public CameraTypeEnum getCameraType() {
        return cameraClass==IFJPhotoCamera.class?CameraTypeEnum.PHOTO_CAMERA:CameraTypeEnum.VIDEO_CAMERA;
    }

    @Override
    public String getTemplateID() {
        return templateId;
    }

    /**
     * Styling is applied the first time the label becomes VISIBLE; the text itself is posted. No
     * duplicate check is made, so every call posts an update and a relayout.
     */
    public void setApertureInfo(float apertureSize) {
        if (!initialized) return;
        TextView apertureText = (TextView) findView("APRT");
        assert apertureText != null;
        if (apertureText.getVisibility() != VISIBLE) {
            apertureText.setVisibility(VISIBLE);
            apertureText.setMinWidth(FJSysUI.DipToPixels(getContext(), 26));
            apertureText.setElegantTextHeight(true);
            apertureText.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            // setTextSize takes sp, so dividing by fontScale cancels the user's font scale: at
            // 1.25 it sets 8 sp, which renders like 10 sp at scale 1.
            apertureText.setTextSize(10 / getResources().getConfiguration().fontScale);
        }
        post(new AperturePostRunnable(this, apertureText, apertureSize));
    }

    @Override
    public void setCameraFragment(FJUICameraFragment fragment) {
        cameraFragment = fragment;
    }

    @Override
    public void setCameraPreview(FJUICameraPreviewCamera preview) {
        cameraPreview = preview;
    }

    /**
     * Requires CoordinatorLayout layout params; requestLayout makes the new gravity take effect.
     */
    public void setGravity(int gravity) {
        ((CoordinatorLayout.LayoutParams) this.getLayoutParams()).gravity = gravity;
        requestLayout();
    }

    /**
     * Shows the ISO readout, with null counted as 0. The parameter shadows the field, so
     * this.isoValue is the stored one. After 100 is shown, another 100 returns without posting,
     * while 200 is stored and posted.
     */
    public void setIsoInfo(Integer isoValue) {
        if (!initialized) return;
        isoValue = isoValue==null?0:isoValue;
        TextView isoText = (TextView) findView("ISO");
        assert isoText != null;
        if (isoText.getVisibility() != VISIBLE) {
            isoText.setVisibility(VISIBLE);
            isoText.setMinWidth(FJSysUI.DipToPixels(getContext(), 30));
            isoText.setElegantTextHeight(true);
            isoText.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            isoText.setTextSize(10 / getResources().getConfiguration().fontScale);
        }
        // Checked after the styling, so the label is made visible even when the value is
        // unchanged.
        if (this.isoValue.equals(isoValue)) return;
        this.isoValue = isoValue;
        post(new IsoPostRunnable(this, isoText));
    }

    /**
     * Speed in nanoseconds; null counts as 0, which the label shows as a dash. Same styling and
     * duplicate check as setIsoInfo, with a wider minimum width.
     */
    public void setShutterSpeedInfo(Long speedNanos) {
        if (!initialized) return;
        speedNanos = speedNanos==null?0:speedNanos;
        TextView shutterText = (TextView) findView("SHUTTER");
        assert shutterText != null;
        if (shutterText.getVisibility() != VISIBLE) {
            shutterText.setVisibility(VISIBLE);
            shutterText.setMinWidth(FJSysUI.DipToPixels(getContext(), 34));
            shutterText.setElegantTextHeight(true);
            shutterText.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            shutterText.setTextSize(10 / getResources().getConfiguration().fontScale);
        }
        if (this.shutterValue.equals(speedNanos)) return;
        this.shutterValue = speedNanos;
        post(new ShutterPostRunnable(this, shutterText));
    }

    /**
     * Once initViews has run, initialized is true and every later call returns. Fragment, preview
     * and template are set before initViews because building the MODE button calls getCamera
     * through the fragment.
     */
    public void setup(CameraInterfaceLayout tempSession){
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
        setTemplate(session.getCameraClass(),session.getTemplateID());
        initViews();
    }

    /**
     * Placed by the camera interface; the bounds are not used.
     */
    @Override
    public void setPosition(Rect size, int gravity) {
    }

    /**
     * Delegates to showPanel, so it is ignored when the panel is already VISIBLE.
     */
    @Override
    public void show(boolean animate) {
        showPanel(animate);
    }

    @Override
    public void hide(boolean animate) {
        hidePanel(animate);
    }

    /**
     * Chooses option on the options panel's button id as a tap on it there does: the camera gets
     * the value and keeps it, and the button shows it. A button that is not there or is disabled
     * takes no choice.
     */
    @SuppressWarnings("unchecked")
    private <T> void chooseOption(int id, T option) {
        // Looks the button up under the session, so ids must belong to the session's view tree.
        ChooseOptionButton<T> button = (ChooseOptionButton<T>) session.findViewById(id);
        if (button != null && button.isEnabled())
            button.choose(option);
    }

    /**
     * The MANUAL indicator shows manual exposure; a tap turns it back on the exposure panel's
     * auto/manual switch.
     */
    private static final class ManualExposureClickListener implements OnClickListener {
        private final CameraOptionsInfoPanel panel;

        ManualExposureClickListener(CameraOptionsInfoPanel panel) {
            this.panel = panel;
        }

        @Override
        public void onClick(View view) {
            // Passes the negated auto-exposure flag, so a camera in manual exposure sends true.
            panel.chooseOption(R.id.camera_options_panel_exposure_switch_id, !panel.getCamera().getAutoExposure());
        }
    }

    /**
     * The FOCUS indicator shows manual focus, which no options panel button sets; a tap gives the
     * camera its continuous auto focus back.
     */
    private static final class FocusClickListener implements OnClickListener {
        private final CameraOptionsInfoPanel panel;

        FocusClickListener(CameraOptionsInfoPanel panel) {
            this.panel = panel;
        }

        @Override
        public void onClick(View view) {
            // Sets focus directly on the camera, then reads it back, so the indicator follows the
            // focus the camera actually holds.
            panel.getCamera().setFocus(CameraFocusEnum.CONTINUOUS);
            panel.setManualFocusOption(panel.getCamera().getFocus() == CameraFocusEnum.MANUAL, true);
        }
    }

    /**
     * A tap on the MODE indicator (burst or HDR) goes back to single photos.
     */
    private static final class ModeClickListener implements OnClickListener {
        private final CameraOptionsInfoPanel panel;

        ModeClickListener(CameraOptionsInfoPanel panel) {
            this.panel = panel;
        }

        /**
         * The MODE view exists once initViews has run, and only then can it be added to the row
         * and tapped, so findView does not return null here.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void onClick(View view) {
            ((ChooseOptionButton<Object>) panel.findView("MODE")).choose("SINGLE");
        }
    }

    /**
     * An indicator's choice goes to its button on the options panel (buttonId); the indicator is
     * enabled again once the choice is done.
     */
    private static class OptionListener<T> implements ChooseOptionButton.ChooseOptionButtonListener<T> {
        /**
         * Package-private rather than private so ModeOptionListener can reach it by its simple
         * name.
         */
        final CameraOptionsInfoPanel panel;
        private final ChooseOptionButton<T> button;
        private final int buttonId;

        OptionListener(CameraOptionsInfoPanel panel, ChooseOptionButton<T> button, int buttonId) {
            this.panel = panel;
            this.button = button;
            this.buttonId = buttonId;
        }

        @Override
        public void onChooseOption(View view, T option) {
            panel.chooseOption(buttonId, option);
        }

        @Override
        public void onChooseOptionEnd(View view, T option) {
            button.reset();
        }
    }

    /**
     * SINGLE turns the mode shown (burst or HDR) off on its button; BURST or HDR turns its own on.
     */
    private static final class ModeOptionListener extends OptionListener<Object> {
        ModeOptionListener(CameraOptionsInfoPanel panel, ChooseOptionButton<Object> button) {
            super(panel, button, CameraInterfaceLayout.BURST_BUTTON_ID);
        }

        @Override
        public void onChooseOption(View view, Object option) {
            // With captureMode HDR and SINGLE picked, on is false and mode is HDR, so
            // HDR_BUTTON_ID gets false; picking BURST gives on true and BURST_BUTTON_ID gets true.
            // This override picks the id itself, so the id passed to super is not read.
            boolean on = !"SINGLE".equals(option);
            Object mode = on ? option : panel.captureMode;
            panel.chooseOption("HDR".equals(mode) ? CameraInterfaceLayout.HDR_BUTTON_ID : CameraInterfaceLayout.BURST_BUTTON_ID, on);
        }
    }

    /**
     * Forwards countdown picks to CND_BUTTON_ID; the small listeners below do the same for their
     * own buttons.
     */
    private static final class CountdownOptionListener extends OptionListener<CameraTimerEnum> {
        CountdownOptionListener(CameraOptionsInfoPanel panel, ChooseOptionButton<CameraTimerEnum> button) {
            super(panel, button, CameraInterfaceLayout.CND_BUTTON_ID);
        }
    }

    private static final class WhiteBalanceOptionListener extends OptionListener<CameraWBalanceEnum> {
        WhiteBalanceOptionListener(CameraOptionsInfoPanel panel, ChooseOptionButton<CameraWBalanceEnum> button) {
            super(panel, button, CameraInterfaceLayout.WB_BUTTON_ID);
        }
    }

    private static final class MicOptionListener extends OptionListener<Boolean> {
        MicOptionListener(CameraOptionsInfoPanel panel, ChooseOptionButton<Boolean> button) {
            super(panel, button, CameraInterfaceLayout.MIC_BUTTON_ID);
        }
    }

    private static final class MotionOptionListener extends OptionListener<CameraVideoSpeedEnum> {
        MotionOptionListener(CameraOptionsInfoPanel panel, ChooseOptionButton<CameraVideoSpeedEnum> button) {
            super(panel, button, CameraInterfaceLayout.MOTION_BUTTON_ID);
        }
    }

    private static final class ShowPostRunnable implements Runnable {
        private final CameraOptionsInfoPanel panel;
        private final boolean animated;

        ShowPostRunnable(CameraOptionsInfoPanel panel, boolean animated) {
            this.panel = panel;
            this.animated = animated;
        }

        @Override
        public void run() {
            // Cancelling first stops a running hide fade, whose end action would otherwise set the
            // panel GONE after this show; ViewPropertyAnimator skips withEndAction on cancel.
            panel.animate().cancel();
            // Alpha is reset in both cases, since an earlier animated hide leaves it at 0.
            panel.setAlpha(animated ? 0f : 1f);
            panel.setVisibility(VISIBLE);
            if (animated)
                panel.animate().alpha(1f).setDuration(200).start();
        }
    }

    private static final class HidePostRunnable implements Runnable {
        private final CameraOptionsInfoPanel panel;
        private final boolean animated;

        HidePostRunnable(CameraOptionsInfoPanel panel, boolean animated) {
            this.panel = panel;
            this.animated = animated;
        }

        @Override
        public void run() {
            panel.animate().cancel();
            // Without animation the alpha is left as it is; ShowPostRunnable resets it on the next
            // show.
            if (!animated) {
                panel.setVisibility(GONE);
                return;
            }
            panel.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    panel.setVisibility(GONE);
                }
            }).start();
        }
    }

    /**
     * Writes "ISO" and the value into the label.
     */
    private static final class IsoPostRunnable implements Runnable {
        private final CameraOptionsInfoPanel panel;
        private final TextView text;

        IsoPostRunnable(CameraOptionsInfoPanel panel, TextView text) {
            this.panel = panel;
            this.text = text;
        }

        @Override
        public void run() {
            // Reads isoValue when it runs, so several posts in a row all show the latest value.
            panel.isoLabel.replace(panel.isoLabelLength, panel.isoLabel.length(), String.valueOf(panel.isoValue));
            text.setText(panel.isoLabel);
            panel.relayoutOptions();
        }
    }

    /**
     * Writes "Shutter" and the speed: 1/x below a second, else seconds; 0 (no reading) is "-".
     */
    private static final class ShutterPostRunnable implements Runnable {
        private final CameraOptionsInfoPanel panel;
        private final TextView text;

        ShutterPostRunnable(CameraOptionsInfoPanel panel, TextView text) {
            this.panel = panel;
            this.text = text;
        }

        @Override
        public void run() {
            long nanos = panel.shutterValue;
            // 4,000,000 ns is under a second and 1e9/4e6 is 250, giving 1/250; 3,000,000 ns gives
            // 333.3, rounded to 1/333; 2,500,000,000 ns is 2.5 seconds, shown with one decimal and
            // an s.
            String speed = nanos <= 0 ? "-" : nanos < 1000000000L ? "1/" + Math.round(1e9 / nanos)
                    : NumberFormatter.round(nanos / 1e9, 1) + "s";
            panel.shutterLabel.replace(panel.shutterLabelLength, panel.shutterLabel.length(), speed);
            text.setText(panel.shutterLabel);
            panel.relayoutOptions();
        }
    }

    private static final class AperturePostRunnable implements Runnable {
        private final CameraOptionsInfoPanel panel;
        private final TextView text;
        private final float aperture;

        AperturePostRunnable(CameraOptionsInfoPanel panel, TextView text, float aperture) {
            this.panel = panel;
            this.text = text;
            this.aperture = aperture;
        }

        @Override
        public void run() {
            // The aperture is captured for each post, unlike ISO and shutter, which read the
            // panel's field when they run.
            text.setText("f/" + NumberFormatter.round(aperture, 1));
            panel.relayoutOptions();
        }
    }
}
