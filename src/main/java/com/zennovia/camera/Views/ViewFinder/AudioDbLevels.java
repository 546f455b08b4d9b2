/*
 * Stereo audio level meter drawn as two parallel bars. Recording RMS levels arrive as VideoEvents
 * on a background bus thread, and handleVideoEvent stores them and requests a redraw. onDraw turns
 * each level into a bar length and paints it one pixel at a time. Each pixel's color depends on
 * how far along the view it lies: green, then orange, then red. Events arrive only between
 * registerBus and unregisterBus. Bars grow rightward in landscape and upward from the bottom in
 * portrait.
 */
package com.zennovia.camera.Views.ViewFinder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.zennovia.events.VideoEvent;
import com.zennovia.media.camera.common.CameraTypes;
import com.zennovia.camera.App;
import com.zennovia.camera.R;
import com.zennovia.camera.core.LifecycleCallbacks;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioDbLevels extends View implements LifecycleCallbacks.LifecycleListener {

  private Paint lowLevelPaint;
  private Paint midLevelPaint;
  private Paint highLevelPaint;
  private Rect leftRect;
  private Rect rightRect;
  /**
   * Volatile because the bus thread writes these values and the UI thread reads them in onDraw.
   */
  private volatile double leftRms;
  private volatile double rightRms;
  private int barSize;
  private int barGap;
  private boolean landscape;

  public AudioDbLevels(Context context) {
    super(context);
    initView();
  }

  public AudioDbLevels(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public AudioDbLevels(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  public AudioDbLevels(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initView();
  }

  private void initView() {
    lowLevelPaint = new Paint();
    lowLevelPaint.setStyle(Paint.Style.FILL);
    lowLevelPaint.setAntiAlias(true);
    lowLevelPaint.setColor(getResources().getColor(android.R.color.holo_green_light));

    midLevelPaint = new Paint();
    midLevelPaint.setStyle(Paint.Style.FILL);
    midLevelPaint.setAntiAlias(true);
    midLevelPaint.setColor(getResources().getColor(android.R.color.holo_orange_light));

    highLevelPaint = new Paint();
    highLevelPaint.setStyle(Paint.Style.FILL);
    highLevelPaint.setAntiAlias(true);
    highLevelPaint.setColor(getResources().getColor(android.R.color.holo_red_light));

    leftRect = new Rect(0, 0, 0, 0);
    rightRect = new Rect(0, 0, 0, 0);

    barSize = getContext().getResources().getDimensionPixelSize(R.dimen.level_size);
    barGap = getContext().getResources().getDimensionPixelSize(R.dimen.fab_margin_XXXXXS);

    // Initial orientation only; onConfigurationChanged keeps it current afterwards.
    landscape = App.getServices().getScreenInfo().isLandscape();

  }

  @Override
  public void registerBus(Bundle state) {
    App.registerOnBus(this);
  }

  @Override
  public void unregisterBus(Bundle state) {
    App.unregisterFromBus(this);
  }

  /**
   * ASYNC delivery runs off the main thread, hence postInvalidate instead of invalidate.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void handleVideoEvent(VideoEvent event) {
    if (event.getType() == CameraTypes.CallbackType.CB_REC_RMSLEVEL) {
      // args[0] and args[1] must hold Double values; any other type throws ClassCastException
      // here.
      leftRms = (double) event.getArgs()[0];
      rightRms = (double) event.getArgs()[1];
      postInvalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // viewSize is the extent along which bars grow; viewLength is the cross extent that the two
    // bars share.
    int viewSize = landscape ? getWidth() : getHeight();
    int viewLength = landscape ? getHeight() : getWidth();

    if (viewLength <= 0 || viewSize <= 0) {
      return;
    }

    // The left bar spans [center - barSize - barGap, center - barGap] and the right bar spans
    // [center + barGap, center + barGap + barSize]. Example: viewLength 100, barSize 8 and barGap
    // 2 put the left bar at 40..48 and the right bar at 52..60.
    int lCenter = viewLength / 2;
    int lTop = lCenter - barSize;
    int lBottom = lTop - barGap;
    int rTop = lCenter + barGap;

    // Scale the RMS levels to bar lengths in pixels
    int leftLength = (int) Math.round(viewSize * leftRms / 5461.0);
    int rightLength = (int) Math.round(viewSize * rightRms / 5461.0);
    // Drawing one-pixel slices lets each slice take the color for its own position. The loop runs
    // to the longer bar, and the shorter bar stops early through the checks below.
    for (int i = 1; i <= Math.max(leftLength, rightLength); i++) {
      Paint paint = pickPaint(i, viewSize);
      if (i <= leftLength) {
        if (landscape) {
          leftRect.set(i, lBottom, i + 1, lBottom + barSize);
        } else {
          // In portrait, slice i sits at y = viewSize - i, so the bar rises from the bottom edge.
          leftRect.set(lBottom, viewSize - i, lBottom + barSize, viewSize - i + 1);
        }
        canvas.drawRect(leftRect, paint);
      }
      if (i <= rightLength) {
        if (landscape) {
          rightRect.set(i, rTop, i + 1, rTop + barSize);
        } else {
          rightRect.set(rTop, viewSize - i, rTop + barSize, viewSize - i + 1);
        }
        canvas.drawRect(rightRect, paint);
      }
    }
  }

  /**
   * Integer percent of the position along the view. Example with total 500: position 300 is 60%
   * (green), 426 is 85% (orange), and 430 is 86% (red). onDraw's size check keeps total above
   * zero.
   */
  private Paint pickPaint(int position, int total) {
    int percent = position * 100 / total;
    if (percent <= 60) {
      return lowLevelPaint;
    } else if (percent <= 85) {
      return midLevelPaint;
    } else {
      return highLevelPaint;
    }
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Square or undefined orientations count as portrait.
    landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  @Override
  public void onPause() {

  }

  @Override
  public void onResume() {

  }
}
