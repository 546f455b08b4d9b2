/*
 * Round dot for panorama capture that brightens and grows as a touch point nears its target box.
 * setRangeX and setRangeY define the box around an aim point. setTouchPosition and setActive then
 * recompute alpha and scale through updateAppearance. setChecked turns the dot blue at full size,
 * which overrides the touch feedback. The resting look is alpha 0.3 at half scale, which is also
 * where the fade ends.
 */
package com.zennovia.camera.Views.Panorama;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.zennovia.common.util.FloatUtils;

public class PanoramaDot extends View {
  private static final String TAG = PanoramaDot.class.getSimpleName();

  private Paint paint;
  /**
   * Half widths of the target box; the box spans [aim - range, aim + range] on each axis.
   */
  private float halfWidthX;
  private float halfWidthY;
  private float minX;
  private float minY;
  private float maxX;
  private float maxY;
  /**
   * Last touch position, kept so that later setActive or setChecked calls can recompute the look.
   */
  private float touchX;
  private float touchY;
  private boolean checked;
  private boolean active;

  public PanoramaDot(Context context) {
    super(context);
    initPaint();
  }

  private void initPaint() {
    paint = new Paint();
    paint.setColor(getResources().getColor(android.R.color.white));
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setAntiAlias(true);
    setAlpha(0.3f);
    setScaleX(0.5f);
    setScaleY(0.5f);
  }

  private void updateAppearance() {
    // When inactive or checked, alpha and scale are left as they are and only a redraw is requested.
    if (active && !checked) {
      if (isInsideRange(touchX, touchY)) {
        setAlpha(1f);
        setScaleX(1f);
        setScaleY(1f);
      } else {
        if (isInsideExtendedRange(touchX, touchY)) {
          // Distance outside the box on each axis. On an axis where the touch is inside the box
          // this goes negative, so the comparison below picks the other axis.
          float x = FloatUtils.isLessOrEqual(touchX, minX) ? minX - touchX : touchX - maxX;
          float y = FloatUtils.isLessOrEqual(touchY, minY) ? minY - touchY : touchY - maxY;
          // The ratio runs from 0 at the box edge to 1 at the edge of the extended range, two half
          // widths further out; the ×100 and ÷100 cancel. Example: box [90,110] (halfWidthX 10),
          // touchX 120 gives x 10 and a ratio of 0.5, so alpha is 0.65 and scale is 0.75.
          float extendedRatio = (FloatUtils.isGreaterOrEqual(x, y)
              ? 100 * x / (2 * halfWidthX)
              : 100 * y / (2 * halfWidthY)) / 100;
          // Straight-line blend from 1.0 at ratio 0 down to the resting 0.3 alpha and 0.5 scale at
          // ratio 1.
          float alpha = 0.7f - 0.7f * extendedRatio + 0.3f;
          float scale = 0.5f - 0.5f * extendedRatio + 0.5f;
          setAlpha(alpha);
          setScaleX(scale);
          setScaleY(scale);
        } else {
          setAlpha(0.3f);
          setScaleX(0.5f);
          setScaleY(0.5f);
        }
      }
    }
    invalidate();
  }

  public void setChecked(boolean checked) {
    // A repeat of the current value does nothing, so the look is neither reset nor redrawn.
    if (this.checked == checked) {
      return;
    }

    this.checked = checked;

    if (checked) {
      paint.setColor(getResources().getColor(android.R.color.holo_blue_dark));
      setAlpha(1f);
      setScaleX(1f);
      setScaleY(1f);
    } else {
      paint.setColor(getResources().getColor(android.R.color.white));
      if (!active) {
        setAlpha(0.3f);
        setScaleX(0.5f);
        setScaleY(0.5f);
      } else {
        // When the dot is unchecked while active, the look is rebuilt from the last stored touch
        // position.
        updateAppearance();
      }
    }
    invalidate();
  }

  public void setActive(boolean active) {
    this.active = active;
    updateAppearance();
  }

  public void setRangeX(float aimX, float range) {
    halfWidthX = range;
    minX = aimX - halfWidthX;
    maxX = aimX + halfWidthX;
  }

  public void setRangeY(float aimY, float range) {
    halfWidthY = range;
    minY = aimY - halfWidthY;
    maxY = aimY + halfWidthY;
  }

  public void setTouchPosition(float x, float y) {
    touchX = x;
    touchY = y;
    updateAppearance();
  }

  private boolean isInsideRange(float x, float y) {
    return FloatUtils.isGreaterOrEqual(x, minX)
        && FloatUtils.isLessOrEqual(x, maxX)
        && FloatUtils.isGreaterOrEqual(y, minY)
        && FloatUtils.isLessOrEqual(y, maxY);
  }

  private boolean isInsideExtendedRange(float x, float y) {
    return FloatUtils.isGreaterOrEqual(x, minX - halfWidthX * 2)
        && FloatUtils.isLessOrEqual(x, maxX + halfWidthX * 2)
        && FloatUtils.isGreaterOrEqual(y, minY - halfWidthY * 2)
        && FloatUtils.isLessOrEqual(y, maxY + halfWidthY * 2);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    // The circle is centered at half the height on both axes, so it sits centered only when width
    // equals height. The radius is inset by the stroke width.
    canvas.drawCircle(getHeight() / 2.0f, getHeight() / 2.0f, getHeight() / 2.0f - paint.getStrokeWidth(),
        paint);
  }

}
