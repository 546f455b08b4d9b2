/*
 * Exercises the camera screen's custom views under Robolectric. Each test places the view in a
 * host activity, drives it with clicks, touch events or setter calls, then advances the main
 * looper's clock with idle so delayed work and animations finish before checking listener calls,
 * visibility, drawn text or camera calls. Drawing is checked through a Canvas subclass that
 * records text and counts circles instead of painting. The camera is a dynamic proxy that answers
 * exposure queries with fixed values and logs every other call with its first argument, so the
 * tests can assert exactly which setters a bar sent.
 */
package com.zennovia.camera.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennovia.base.FJFragment;
import com.zennovia.camera.Layouts.ThreeBirdsLayout;
import com.zennovia.camera.R;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraSupportEnum;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.EnumSet;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraWidgetsTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs what falls due, so delays and
        // animations end without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T> ChooseOptionButton.ChooseOptionButtonListener<T> recorder(final List<String> calls) {
        // Logs both callbacks into one shared list, which lets a test check their order across
        // several buttons.
        return new ChooseOptionButton.ChooseOptionButtonListener<T>() {
            @Override
            public void onChooseOption(View view, T option) {
                calls.add("choose " + option);
            }

            @Override
            public void onChooseOptionEnd(View view, T option) {
                calls.add("end " + option);
            }
        };
    }

    @Test
    public void chooseOptionButtonCyclesItsOptionsAndDisablesItselfUntilEnabled() {
        // The panel sits in a CoordinatorLayout set as content, so the button and its popup live
        // in an attached hierarchy.
        CoordinatorLayout root = new CoordinatorLayout(activity);
        RelativeLayout panel = new RelativeLayout(activity);
        root.addView(panel);
        activity.setContentView(root);
        ChooseOptionButton<String> button = new ChooseOptionButton<>(activity);
        button.setParent(panel);
        button.addOption("off", R.drawable.option_selected_background, "Off");
        button.addOption("3s", R.drawable.option_selected_background, "3 s");
        button.addOption("10s", R.drawable.option_selected_background, "10 s");
        button.setValue("3s");
        List<String> calls = new ArrayList<>();
        button.setChooseOptionButtonListener(CameraWidgetsTest.<String>recorder(calls));

        // From "3s" one click moves to the next option, "10s": onChooseOption fires at once,
        // onChooseOptionEnd only after the looper runs. The button then stays disabled until
        // setEnable takes effect, and the next click wraps from the last option back to "off".
        button.performClick();
        assertEquals(List.of("choose 10s"), calls);
        idle(10);
        assertEquals(List.of("choose 10s", "end 10s"), calls);
        assertFalse(button.isEnabled());
        button.setEnable();
        idle(10);
        assertTrue(button.isEnabled());
        button.performClick();
        idle(10);
        assertEquals("choose off", calls.get(2));

        // A popup that lists the options: tapping one chooses it and closes the popup.
        ChooseOptionButton<String> wb = new ChooseOptionButton<>(activity);
        // The id passed here is the id under which the popup is later found through the root; true
        // is the flag that gives this button a popup.
        wb.setParent(panel, 9992, true);
        wb.addOption("auto", R.drawable.option_selected_background, "auto");
        wb.addOption("cloudy", R.drawable.option_selected_background, "cloudy");
        wb.setValue("auto");
        // preparePopup builds one view per option, two here.
        wb.preparePopup();
        wb.setChooseOptionButtonListener(CameraWidgetsTest.<String>recorder(calls));
        View popup = root.findViewById(9992);
        assertNotNull(popup);
        assertEquals(2, wb.getOptionViews().size());
        wb.performClick();
        idle(1000);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The option views are copied into a list only to pick the second by index.
        new ArrayList<>(wb.getOptionViews()).get(1).performClick();
        idle(1000);
        // Entries 4 and 5 belong to this button because the first button logged four: choose 10s,
        // end 10s, choose off, and end off during the idle at 205.
        assertEquals(List.of("choose cloudy", "end cloudy"), calls.subList(4, 6));
        assertEquals(View.GONE, popup.getVisibility());
        // The tapped option view is left marked selected after the popup closes.
        assertTrue(new ArrayList<>(wb.getOptionViews()).get(1).isSelected());
    }

    @Test
    public void photoButtonTurnsClickLongPressAndReleaseIntoItsListenersCalls() {
        PhotoButton button = new PhotoButton(activity);
        final List<String> calls = new ArrayList<>();
        // A click before any listener is set must not throw, and it records nothing.
        button.performClick();
        button.setPhotoButtonClickListener(new PhotoButton.OnPhotoButtonClickListener() {
            @Override
            public void onClick() {
                calls.add("click");
            }

            @Override
            public void onLongClickStart() {
                calls.add("burst");
            }

            @Override
            public void onLongClickEnd() {
                calls.add("release");
            }
        });
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP with no long press running adds nothing; the same event after
        // performLongClick ends it and logs release, giving exactly three calls.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        button.performClick();
        button.performLongClick();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(List.of("click", "burst", "release"), calls);
    }

    /**
     * Records the texts and counts the circles drawn.
     */
    private static final class RecordingCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();
        int circles;

        RecordingCanvas() {
            // The bitmap gives the canvas a real target; the overrides never call super, so
            // nothing is painted.
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles++;
        }
    }

    private static RecordingCanvas draw(View view) {
        // Runs the view's full draw pass, so texts and circles reflect its current state.
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void recordTimerShowsElapsedTimeAndBlinksOnlyWhilePaused() throws InterruptedException {
        CoordinatorLayout root = new CoordinatorLayout(activity);
        RecordTimer timer = new RecordTimer(activity);
        root.addView(timer);
        activity.setContentView(root);
        timer.setPosition(new Rect(0, 0, 800, 400), 360);
        timer.show(false);
        idle(10);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // 3725 s is 62 min 5 s; the expected "62:05" shows that minutes are not carried into
        // hours.
        timer.updateTimer(3725);
        RecordingCanvas recording = draw(timer);
        assertEquals(List.of("62:05"), recording.texts);
        assertEquals(1, recording.circles);

        // Pausing removes the dot at once; the poll below waits with real sleeps, not idle, for up
        // to 5 s of wall-clock time until the blink draws it again.
        timer.pauseTimer();
        assertEquals(0, draw(timer).circles);
        int circles = 0;
        for (long end = System.currentTimeMillis() + 5000; circles == 0 && System.currentTimeMillis() < end; Thread.sleep(20))
            circles = draw(timer).circles;
        assertEquals(1, circles);
        // Once resumed, the dot is still drawn 600 ms later, so the blinking stopped.
        timer.resumeTimer();
        Thread.sleep(600);
        assertEquals(1, draw(timer).circles);

        // hidden while paused, it still resumes
        timer.pauseTimer();
        // After hiding while paused and then resuming, the view is GONE yet a draw still shows the
        // dot, so resume restored the running state.
        timer.hide(false);
        timer.resumeTimer();
        idle(10);
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(1, draw(timer).circles);
    }

    @Test
    public void burstCounterCountsPhotosWithOrWithoutANumberAndHidesAfterTheBurst() {
        CoordinatorLayout root = new CoordinatorLayout(activity);
        BurstCounterView counter = new BurstCounterView(activity);
        root.addView(counter);
        activity.setContentView(root);
        // The rect spans x 1600 to 1800, so its centre is 1700; the margin check below centres the
        // counter on that x.
        counter.setPosition(new Rect(1600, 0, 1800, 1000), 0);
        counter.show(true);
        // Each null update counts one more photo, so two of them show "2".
        counter.updateCounter(null);
        counter.updateCounter(null);
        idle(10);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals(List.of("2"), draw(counter).texts);
        assertEquals(1700 - counter.getLayoutParams().width / 2,
                ((ViewGroup.MarginLayoutParams) counter.getLayoutParams()).leftMargin);
        // A number replaces the running count instead of adding to it.
        counter.updateCounter(7);
        idle(10);
        assertEquals(List.of("7"), draw(counter).texts);
        // Within 1000 ms of the last update the counter hides, and the next null update starts
        // again at "1".
        idle(1000);
        assertEquals(View.GONE, counter.getVisibility());
        counter.updateCounter(null);
        idle(10);
        assertEquals(List.of("1"), draw(counter).texts);
    }

    @Test
    public void seekBarIsVerticalWithProgressZeroAtTheBottom() {
        BaseSeekBar bar = new BaseSeekBar(activity);
        // Zero padding makes the track span the full 400 px height.
        bar.setPadding(0, 0, 0, 0);
        bar.setMax(10);
        bar.layout(0, 0, 40, 400);
        long now = SystemClock.uptimeMillis();
        // Progress runs bottom to top: y 390 gives (400 - 390) / 400 * 10 = 0.25, shown as 0; y
        // 120 gives 280 / 400 * 10 = 7; y 0 gives 10.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 390, 0));
        assertEquals(0, bar.getProgress());
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 20, 120, 0));
        assertEquals(7, bar.getProgress());
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 0, 0));
        assertEquals(10, bar.getProgress());
    }

    /**
     * A camera that answers the exposure queries from fixed values and records the setters.
     */
    private static IFJCameraBase exposureCamera(final EnumSet<CameraSupportEnum> support, final boolean auto,
                                                final List<String> sets) {
        // Fixed values: compensation -6..6 at step 1/3 and now 3; ISO 50..12800 and now 400;
        // exposure time 125000 to 1000000000 ns, that is 1/8000 s to 1 s, and now 8000000 ns,
        // 1/125 s. Any other method is logged as name plus first argument and returns null.
        return (IFJCameraBase) Proxy.newProxyInstance(IFJCameraBase.class.getClassLoader(),
                new Class<?>[]{IFJCameraBase.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hasSupport": return support.contains(args[0]);
                        case "getStates": return EnumSet.of(CameraStateEnum.OPENED, CameraStateEnum.PREVIEW);
                        case "getAutoExposure": return auto;
                        case "getCompensationRange": return new Range<>(-6, 6);
                        case "getCompensationStep": return 1 / 3d;
                        case "getCompensation": return 3;
                        case "getExposureIsoRange": return new Range<>(50, 12800);
                        case "getExposureIso": return 400;
                        case "getExposureTimeRange": return new Range<>(125000L, 1000000000L);
                        case "getExposureTime": return 8000000L;
                        default: sets.add(method.getName() + " " + args[0]); return null;
                    }
                });
    }

    private TextView label(RelativeLayout panel, int id) {
        // The assertions read each bar's output from labels carrying these ids.
        TextView text = new TextView(activity);
        text.setId(id);
        panel.addView(text);
        return text;
    }

    @Test
    public void exposureAndShutterBarsOfferTheCamerasStepsAndSendOnlyWhatTheUserPicks() {
        RelativeLayout panel = new RelativeLayout(activity);
        ImageView indicator = new ImageView(activity);
        indicator.setId(R.id.compensation_seekbar_img_id);
        panel.addView(indicator);
        TextView value = label(panel, R.id.compensation_seekbar_text_id);
        TextView type = label(panel, R.id.compensation_seekbar_text_type_id);
        ExposureSeekBar exposure = new ExposureSeekBar(activity);
        panel.addView(exposure);
        activity.setContentView(panel);
        List<String> sets = new ArrayList<>();

        // Compensation: -6..6 steps of 1/3 EV, at step 3.
        exposure.setupExposureSeekBar(exposureCamera(EnumSet.of(CameraSupportEnum.COMPENSATION_EXPOSURE), true, sets));
        exposure.refresh(true);
        // Range -6..6 gives max 12; step 3 sits at progress 3 + 6 = 9 and shows 3 * 1/3 = 1.0 EV.
        // refresh sends no setter call.
        assertEquals(12, exposure.getMax());
        assertEquals(9, exposure.getProgress());
        assertEquals("1.0", value.getText().toString());
        assertEquals(0, sets.size());
        // Progress 12 maps back to step 6, sent as setCompensation 6 and shown as 6 * 1/3 = 2.0.
        exposure.setProgress(12);
        assertEquals(List.of("setCompensation 6"), sets);
        assertEquals("2.0", value.getText().toString());

        // A camera that offers only 0 EV still places the indicator.
        IFJCameraBase single = exposureCamera(EnumSet.of(CameraSupportEnum.COMPENSATION_EXPOSURE), true, sets);
        // Wraps the fixed camera, overriding only the compensation range to 0..0 and passing every
        // other call through.
        exposure.setupExposureSeekBar((IFJCameraBase) Proxy.newProxyInstance(IFJCameraBase.class.getClassLoader(),
                new Class<?>[]{IFJCameraBase.class}, (proxy, method, args) -> method.getName().equals("getCompensationRange")
                        ? new Range<>(0, 0) : method.invoke(single, args)));
        exposure.refresh(true);
        idle(10);
        assertEquals(0, exposure.getMax());
        assertEquals("0.0", value.getText().toString());

        // Manual exposure: the ISO stops inside 50..12800, its ends included.
        exposure.setupExposureSeekBar(exposureCamera(EnumSet.of(CameraSupportEnum.COMPENSATION_EXPOSURE,
                CameraSupportEnum.MANUAL_EXPOSURE), false, sets));
        exposure.refresh(false);
        // Max 20 means 21 ISO stops from 50 to 12800; the current 400 is stop 4, and the last stop
        // sends 12800. It is sets.get(1) because the compensation call is at index 0.
        assertEquals(20, exposure.getMax());
        assertEquals(4, exposure.getProgress());
        assertEquals("ISO", type.getText().toString());
        exposure.setProgress(20);
        assertEquals("setExposureIso 12800", sets.get(1));

        ImageView shutterIndicator = new ImageView(activity);
        shutterIndicator.setId(R.id.shutter_seekbar_img_id);
        panel.addView(shutterIndicator);
        TextView speed = label(panel, R.id.shutter_seekbar_text_id);
        // The type label is added but not asserted here.
        label(panel, R.id.shutter_seekbar_text_type_id);
        ShutterSeekBar shutter = new ShutterSeekBar(activity);
        panel.addView(shutter);
        shutter.setupShutterSeekBar(exposureCamera(EnumSet.of(CameraSupportEnum.MANUAL_EXPOSURE), false, sets));
        shutter.refreshShutter();
        // 27 steps from 1 s down to 1/8000 s: 1/125 s is the 13th.
        assertEquals(26, shutter.getMax());
        // 8000000 ns is 1/125 s, at index 12; index 0 is the longest time, so progress 0 sends
        // 1000000000 ns, 1 s.
        assertEquals(12, shutter.getProgress());
        assertEquals("1/125", speed.getText().toString());
        shutter.setProgress(0);
        assertEquals("setExposureTime 1000000000", sets.get(2));
        // Only updates the text: 4000000 ns shows as 1/250, and the size check confirms no further
        // setter call.
        shutter.refreshShutterText(4000000L);
        idle(10);
        assertEquals("1/250", speed.getText().toString());
        assertEquals(3, sets.size());
    }

    @Test
    public void threeBirdsLayoutAddsTheCenterFragmentAndShowsAndHidesTheLeftMenu() {
        ThreeBirdsLayout layout = new ThreeBirdsLayout(activity);
        activity.setContentView(layout);
        final List<String> calls = new ArrayList<>();
        layout.setThreeBirdsListener(new ThreeBirdsLayout.ThreeBirdsListener() {
            @Override
            public void onLeftShown() {
                calls.add("shown");
            }

            @Override
            public void onLeftHidden() {
                calls.add("hidden");
            }

            @Override
            public void onRightHidden() {
            }
        });
        // The center fragment is added under its class's simple name as tag, found once pending
        // transactions have run.
        layout.setCenterBird(FJFragment.class, null);
        layout.setLeftMenu(android.R.layout.simple_list_item_1, true);
        assertTrue(layout.initFragments());
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("FJFragment"));
        View container = layout.findViewById(R.id.left_bird_container_id);
        View menu = layout.findViewById(R.id.left_bird_menu_id);
        assertEquals(View.INVISIBLE, menu.getVisibility());

        // The menu opens with an animation, so the clock is advanced before checking visibility.
        layout.showLeftBird();
        idle(1000);
        assertTrue(layout.isLeftSelected());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());
        // A tap on the menu itself keeps it; a tap beside it closes it.
        menu.performClick();
        assertTrue(layout.isLeftSelected());
        container.performClick();
        // The selection flag clears at once; the views turn INVISIBLE only after the hiding
        // animation, hence the idle. The listener gets exactly one shown and one hidden call.
        assertFalse(layout.isLeftSelected());
        idle(1000);
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals(List.of("shown", "hidden"), calls);
    }
}
