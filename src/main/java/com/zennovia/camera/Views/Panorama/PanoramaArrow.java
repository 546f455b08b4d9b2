/*
 * Image view that flips itself like a turning page when animateArrow is called. The axis of the
 * flip depends on the view's current 2D rotation, and the start angle is the view's current flip
 * angle on that axis. The constructors and the empty init hook do no other setup.
 */
package com.zennovia.camera.Views.Panorama;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.AppCompatImageView;

public class PanoramaArrow extends AppCompatImageView {
  public PanoramaArrow(Context context) {
    super(context);
    init();
  }

  public PanoramaArrow(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PanoramaArrow(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {

  }

  /**
   * A rotation of exactly 0 or ±180 flips around Y, and any other rotation, such as 90, flips
   * around X. The check uses exact float equality, so a rotation of 179.9 counts as "other".
   */
  private String getRotationProperty() {
    return getRotation() == 0 || getRotation() == 180.0f || getRotation() == -180.0f
        ? "rotationY"
        : "rotationX";
  }

  private float getRotationValue() {
    return getRotation() == 0 || getRotation() == 180.0f || getRotation() == -180.0f
        ? getRotationY()
        : getRotationX();
  }

  /**
   * Each call starts from the present angle, so repeated calls add up: the first call turns 0 to
   * -180, and a second call turns -180 to -360.
   */
  public void animateArrow() {
    ObjectAnimator arrowAnimator = ObjectAnimator
        .ofFloat(this, getRotationProperty(), getRotationValue(), getRotationValue() - 90f,
            getRotationValue() - 180f);
    arrowAnimator.setDuration(600);
    arrowAnimator.setInterpolator(new FastOutSlowInInterpolator());
    arrowAnimator.start();
  }

}
