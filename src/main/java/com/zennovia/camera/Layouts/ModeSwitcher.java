/*
 * Shows a horizontally scrolling strip of text chips, one per camera mode that the current capture
 * mode and camera features allow, and highlights the active one. The highlight is a drawable
 * painted in onDraw beneath the chips; switching modes animates its bounds onto the new chip while
 * the two chips' text colors crossfade. Camera, photo and video events arrive through the event
 * bus between onCreate and onDestroy, toggle touchEnabled and fade the whole strip in or out. Each
 * layout pass re-syncs the highlight to the camera's mode, and onMeasure sizes and rotates the
 * strip from its tag.
 */
package com.zennovia.camera.Layouts;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.zennovia.common.logging.Logger2;
import com.zennovia.events.CameraCommand;
import com.zennovia.events.CameraEvent;
import com.zennovia.events.CameraStickyEvent;
import com.zennovia.events.VideoEvent;
import com.zennovia.core.camera.api.CameraTypes;
import com.zennovia.camera.App;
import com.zennovia.camera.R;
import com.zennovia.camera.animation.RectEvaluator;
import com.zennovia.camera.lifecycle.LifecycleCallbacks;

import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ModeSwitcher extends HorizontalScrollView implements LifecycleCallbacks.LifecycleListener {

    private static final String TAG = ModeSwitcher.class.getSimpleName();

    /**
     * Sole child of this scroll view; its children are the chips, in the order populateChips adds
     * them, each tagged with its ModeType.
     */
    private ChipContainer chipContainer;
    /**
     * Highlight shared by all chips; it is not a child view, so it only moves when its bounds are
     * changed and the view is invalidated.
     */
    private Drawable chipBackground;
    /**
     * Null until the first call to setSelectedChip.
     */
    private TextView selectedChip;
    /**
     * Starts false and becomes true only on a preview-start, photo-done, panorama-stop or
     * recording-stop event; read by onInterceptTouchEvent and isEnabled.
     */
    private volatile boolean touchEnabled = false;
    /**
     * Last set started by setActiveModeChipBound, ended before the next one starts.
     */
    private Animator boundsAnimator;

    private RectEvaluator rectEvaluator;
    private int selectedTextColor;
    private int unselectedTextColor;
    private GestureDetector gestureDetector;
    /**
     * Last fade started by animateAlpha, cancelled when the next fade begins.
     */
    private Animator alphaAnimator;
    private int animationDuration;

    public ModeSwitcher(Context context) {
        super(context);
        init();
    }

    public ModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ModeSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The container must be added before populateChips fills it, and populateChips reads
     * App.getCamera(), so a camera object must already exist when this view is constructed.
     */
    private void init() {
        selectedChip = null;
        rectEvaluator = new RectEvaluator();
        chipContainer = new ChipContainer(getContext());
        addView(chipContainer);
        Resources res = getContext().getResources();
        selectedTextColor = res.getColor(R.color.mode_chip_text_color_selected);
        unselectedTextColor = res.getColor(R.color.mode_chip_text_color_unselected);

        animationDuration = res.getInteger(R.integer.move_accent_animation_duration);
        chipBackground = getContext().getResources().getDrawable(R.drawable.mode_chip, null);
        // onDraw paints the highlight only while the drawable reports itself visible.
        chipBackground.setVisible(true, true);

        setHorizontalScrollBarEnabled(false);

        // One listener object both receives raw touches and drives the gesture detector.
        ModeSwitcherGestureListener myListener = new ModeSwitcherGestureListener(this);
        gestureDetector = new GestureDetector(getContext(), myListener);
        gestureDetector.setIsLongpressEnabled(false);
        setOnTouchListener(myListener);
        populateChips();
        touchEnabled = false;

    }

    /**
     * Rebuilds the chip list from scratch. VIDEO_CAPTURE gets only video chips, IMAGE_CAPTURE only
     * photo chips and never RAW. For example, NORMAL mode on the back camera with HDR but no
     * zero-shutter-lag, no high-speed option and panorama support gives Time-lapse, Slow motion,
     * Video, Photo, Burst, HDR, then RAW if supported, then Panorama.
     */
    private void populateChips() {
        chipContainer.removeAllViews();
        if (App.getCamera().getCameraMode() != CameraTypes.CameraMode.IMAGE_CAPTURE) {
            addChip(CameraTypes.ModeType.VIDEO_TIMELAPSE, "Time-lapse");
            addChip(CameraTypes.ModeType.VIDEO_SLOWMOTION, "Slow motion");

            if (App.getSettings().getUseHighspeedSessionSizeInSlowmotion()
                    && App.getCamera().hasFeature(CameraTypes.FeatureKey.HS_VIDEO)) {
                addChip(CameraTypes.ModeType.VIDEO_HS, "High FPS");
            }
            addChip(CameraTypes.ModeType.VIDEO_NORMAL, "Video");
        }
        if (App.getCamera().getCameraMode() != CameraTypes.CameraMode.VIDEO_CAPTURE) {
            addChip(CameraTypes.ModeType.PHOTO_SINGLE, "Photo");

            if (App.getCamera().getCameraMode() == CameraTypes.CameraMode.NORMAL
                    || App.getCamera().getCameraMode() == CameraTypes.CameraMode.SECURE) {
                addChip(CameraTypes.ModeType.PHOTO_BURST, "Burst");
            }

            // HDR+ takes precedence, so at most one of the two HDR chips is added.
            if (App.getCamera().hasFeature(CameraTypes.FeatureKey.PIXEL_ZERO_SHUTTER_LAG)) {
                addChip(CameraTypes.ModeType.PHOTO_HDR_PLUS, "HDR+");
            } else if (App.getCamera().hasFeature(CameraTypes.FeatureKey.HDR)) {
                addChip(CameraTypes.ModeType.PHOTO_HDR, "HDR");
            }
            if (App.getCamera().hasFeature(CameraTypes.FeatureKey.RAW_IMAGE)
                    && App.getCamera().getCameraMode() != CameraTypes.CameraMode.IMAGE_CAPTURE) {
                addChip(CameraTypes.ModeType.PHOTO_DNG, "RAW");
            }
            if (App.getCamera().getCameraMode() == CameraTypes.CameraMode.NORMAL
                    && App.getCamera().getCameraFacing() == CameraTypes.CameraFacing.BACK_CAMERA) {
                if (App.getDeviceInfo().isPanoramaSupported()) {
                    addChip(CameraTypes.ModeType.PHOTO_PANORAMA, "Panorama");
                }
            }
        }
    }

    /**
     * The ModeType tag is what findChip and setActiveMode compare by identity. Inflating without a
     * parent means the container supplies default layout params when the chip is added.
     */
    private void addChip(CameraTypes.ModeType tag, String text) {
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        @SuppressLint("InflateParams") TextView tv = (TextView) inflater.inflate(R.layout.mode_name, null);
        tv.setText(text);
        tv.setContentDescription(text);
        tv.setSoundEffectsEnabled(false);
        tv.setBackground(getResources().getDrawable(R.drawable.mode_chip_with_ripple));
        tv.setTag(tag);
        chipContainer.addView(tv);
    }

    /**
     * Ending the previous set first snaps the highlight to that set's end bounds, so copyBounds
     * below starts from a settled position. The mode must have a chip, since its bounds are read
     * directly. Example: moving from a chip spanning 0–100 to one spanning 150–260 slides the left
     * edge 0→150 and the right edge 100→260 linearly over animationDuration ms.
     */
    public void setActiveModeChipBound(CameraTypes.ModeType mode) {
        if (boundsAnimator != null) {
            boundsAnimator.end();
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(animationDuration);

        TextView tv = findChip(mode);
        Rect startBound = chipBackground.copyBounds();
        Rect endBound = new Rect(tv.getLeft(), tv.getTop(), tv.getRight(), tv.getBottom());

        ObjectAnimator boundAnim = ObjectAnimator.ofObject(
                chipBackground,
                "bounds", rectEvaluator, startBound, endBound);
        boundAnim.setInterpolator(new LinearInterpolator());
        // Each frame must invalidate, because the drawable is painted by this view's onDraw rather
        // than by a child.
        boundAnim.addUpdateListener(animation -> {
            onAnimationUpdate(animation);
        });

        // Built on the chip that is still selected, before setSelectedChip below replaces it with
        // the new one.
        Animator fadeOut = ObjectAnimator.ofArgb(selectedChip,
                "textColor",
                selectedTextColor,
                unselectedTextColor);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        setSelectedChip(tv);
        Animator fadeIn = ObjectAnimator.ofArgb(tv,
                "textColor",
                unselectedTextColor,
                selectedTextColor);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        animatorSet
                .play(boundAnim)
                .with(fadeIn)
                .with(fadeOut);
        invalidate();
        animatorSet.start();
        boundsAnimator = animatorSet;
    }

    private void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    /**
     * Moves the selected state, which the chip background can react to, from the old chip to the
     * new one.
     */
    private void setSelectedChip(TextView tv) {
        if (selectedChip != null) {
            selectedChip.setSelected(false);
        }
        selectedChip = tv;
        selectedChip.setSelected(true);
    }

    /**
     * Subscribing here and unsubscribing in onDestroy bounds the event handlers to this lifecycle;
     * the sticky handler receives the latest sticky camera event at registration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        App.registerEvents(this);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy(Bundle savedInstanceState) {
        App.unregisterEvents(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handleCameraStickyEvents(CameraStickyEvent event) {
        switch (event.getType()) {
            case CB_CAMERA_CLOSED:
            case CB_INITIALIZED:
                touchEnabled = false;
                break;
            case CB_PREVIEWSTARTED:
                touchEnabled = true;
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleCameraEvents(CameraStickyEvent event) {
        switch (event.getType()) {
            case CB_PROPERTYCHANGED:
                if (event.getArgs().length > 0 &&
                        (event.getArgs()[0] == CameraTypes.CameraProperty.VIDEOSPEED
                                || event.getArgs()[0] == CameraTypes.CameraProperty.TIMELAPSE
                                || event.getArgs()[0] == CameraTypes.CameraProperty.PHOTOMODE)
                        ) {
                    post(
                            () -> {
                                refreshActiveMode();
                            }
                    );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Jumps straight to the camera's current mode without animation.
     */
    private void refreshActiveMode() {
        setActiveMode(
                App.getCamera().getModeType(),
                false
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePhotoEvents(CameraEvent event) {
        switch (event.getType()) {
            case CB_PH_BEFORETAKEPHOTO:
                touchEnabled = false;
                break;
            case CB_PH_AFTERTAKEPHOTO:
            case CB_PH_TAKEPHOTOERROR:
                touchEnabled = true;
                break;
            case CB_PH_STARTPANORAMA:
                touchEnabled = false;
                hide();
                break;
            case CB_PH_STOPPANORAMA:
                touchEnabled = true;
                show();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleVideoEvents(VideoEvent event) {
        switch (event.getType()) {
            case CB_REC_BEFORE_START:
                touchEnabled = false;
                hide();
                break;
            case CB_REC_STOP:
            case CB_REC_ERROR:
                touchEnabled = true;
                show();
                break;
            default:
                break;
        }
    }

    /**
     * Fades from the current alpha rather than from a fixed value, so reversing mid-fade is
     * continuous: hiding at alpha 0.4 animates 0.4 to 0 over 200 ms.
     */
    private void animateAlpha(boolean show) {
        // Cancelling the previous fade first stops two animators from writing alpha at once.
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(
                this,
                "alpha",
                getAlpha(), show ? 1 : 0);
        alphaAnimator.setInterpolator(new LinearInterpolator());
        animatorSet.play(alphaAnimator);
        invalidate();
        animatorSet.start();
        this.alphaAnimator = animatorSet;
    }

    public void show() {
        animateAlpha(true);
    }

    public void hide() {
        animateAlpha(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.chipBackground.isVisible()) {
            this.chipBackground.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        setActiveMode(App.getCamera().getModeType(), false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect screenSize = App.getScreenInfo().getScreenRect();
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (getTag().toString().startsWith("port")) {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(screenSize.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));

            setMeasuredDimension(screenSize.width(), lp.height);
            chipContainer.measure(screenSize.width(), lp.height);
        } else {
            // In landscape the strip is rotated, so it spans the screen height
            setPivotX(super.getMeasuredHeight() / 2f);
            setPivotY(super.getMeasuredHeight() / 2f);
            setRotation(getTag().toString().equals("land_rev") ? 90f : 270f);

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(screenSize.height(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));

            setMeasuredDimension(screenSize.height(), lp.height);
            chipContainer.measure(screenSize.height(), lp.height);

            if (getTag().toString().equals("land_rev")) {
                int offset = screenSize.width() - lp.height;
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) lp;
                // Writing the margin only when it differs leaves already-correct layout params
                // untouched.
                if (layoutParams.leftMargin != offset) {
                    layoutParams.leftMargin = offset;
                }
            } else {
                int offset = screenSize.height() - lp.height;
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) lp;
                if (layoutParams.topMargin != offset) {
                    layoutParams.topMargin = offset;
                }

            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While switching is disabled all touches are intercepted
        return !touchEnabled || super.onInterceptTouchEvent(event);
    }

    /**
     * x is in the container's coordinates; both edges are inclusive, so a shared boundary pixel
     * matches the earlier chip. Returns null when no chip covers x.
     */
    public TextView getChipAt(int x) {
        for (int i = 0; i < chipContainer.getChildCount(); ++i) {
            View view = (View) chipContainer.getChildAt(i);
            if (x >= view.getX() && x <= view.getX() + view.getMeasuredWidth()) {
                return (TextView) view;
            }
        }
        return null;
    }

    /**
     * Returns null when the mode has no chip, for example PHOTO_BURST while in VIDEO_CAPTURE.
     */
    public TextView findChip(CameraTypes.ModeType mode) {
        for (int i = 0; i < chipContainer.getChildCount(); ++i) {
            View v = chipContainer.getChildAt(i);
            if (v instanceof TextView) {
                if (v.getTag() == mode) {
                    return (TextView) v;
                }
            }
        }
        return null;
    }

    public TextView getSelectedTextView() {
        return selectedChip;
    }

    /**
     * Centers the chip: with the chip at x = 600, 200 px wide, in a 1080 px view, scrollTo = 600 −
     * 540 + 100 = 160. The animated path animates the highlight only when the chip changes; the
     * other path sets bounds, colors and selection at once.
     */
    public void setActiveItem(TextView l, boolean animated) {
        // Scroll position that centers the chip in the view
        int scrollTo = (int) (l.getX() - getWidth() / 2.0f + l.getMeasuredWidth() / 2.0f);
        Logger2.debug(TAG, String.format(Locale.getDefault(), "setActiveItem - %s - pos = %d : tv.getX() = %f : getWidth() = %d : tv.getMeasuredWidth() = %d", l.getText(), scrollTo,l.getX(), getWidth(), l.getMeasuredWidth()));
        if (animated) {
            smoothScrollTo(scrollTo, 0);
            if (selectedChip != l) {
                setActiveModeChipBound((CameraTypes.ModeType) l.getTag());
            }
        } else {
            scrollTo(scrollTo, 0);
            Rect endBound = new Rect(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
            chipBackground.setBounds(endBound);
            if (selectedChip != null) {
                selectedChip.setTextColor(unselectedTextColor);
            }
            setSelectedChip(l);
            l.setTextColor(selectedTextColor);
            invalidate();
        }
    }

    /**
     * Does nothing when no chip carries the given mode.
     */
    public void setActiveMode(CameraTypes.ModeType type, boolean animated) {
        for (int i = 0; i < chipContainer.getChildCount(); ++i) {
            View v = chipContainer.getChildAt(i);
            if (v instanceof TextView) {
                if (v.getTag() == type) {
                    setActiveItem((TextView) v, animated);
                }
            }
        }
    }

    /**
     * A no-op when the mode is unchanged; otherwise the command carrying the old and new modes is
     * posted before the camera's mode type is updated.
     */
    public void changeMode(CameraTypes.ModeType newMode) {
        if (App.getCamera().getModeType() != newMode) {
            App.postEvent(CameraCommand.create(2,
                    App.getCamera().getModeType(),
                    newMode));
            App.getCamera().setModeType(newMode);
        }
    }

    /**
     * Reports touchEnabled in place of the view's own enabled flag, so setEnabled does not change
     * what this returns.
     */
    @Override
    public boolean isEnabled() {
        return touchEnabled;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

}
