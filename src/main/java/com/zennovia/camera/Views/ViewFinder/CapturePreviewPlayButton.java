/*
 * Play button for the capture preview, built on ViewFinderButton. It tints the inherited
 * background and draws a white play icon over it. It registers itself as its own click listener.
 * Its pressed scale is 1.1 and its normal and disabled scales are 1.0. Its click, show and hide
 * handlers are empty, and the state hooks only defer to the parent.
 */
package com.zennovia.camera.Views.ViewFinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zennovia.media.camera.common.CameraTypes;
import com.zennovia.camera.App;
import com.zennovia.camera.R;

public class CapturePreviewPlayButton extends ViewFinderButton implements
    ViewFinderButton.ClickListener {
  private Drawable playIcon;

  public CapturePreviewPlayButton(Context context) {
    super(context);
    initButton();
  }

  public CapturePreviewPlayButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initButton();
  }

  public CapturePreviewPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initButton();
  }

  private void initButton() {
    setViewFinderButtonClickListener(this);
    scaleOnPress = 1.1f;
    scaleNormal = 1.0f;
    scaleDisabled = 1.0f;
    playIcon = getResources().getDrawable(R.drawable.ic_play_arrow_white_36px);
    setBackgroundTintList(ContextCompat
        .getColorStateList(getContext(), R.color.colorSelectedMedia));
    // Hide in photo mode
    if (App.getCamera().getCameraType()
        == CameraTypes.CameraType.PHOTO_CAMERA) {
      setVisibility(INVISIBLE);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int w = getWidth() / 2;
    // For a square view of side s, the icon spans s/4..3s/4 on both axes. Example: s = 96 gives
    // bounds 24..72. The top edge is derived from the width, so a non-square view stretches the
    // icon.
    int topOffset = w / 2 + getHeight() / 2;
    playIcon.setBounds((getWidth() / 2 - w / 2), (getWidth() / 2 - w / 2), topOffset, topOffset);
    playIcon.draw(canvas);
  }

  @Override
  public void onShow() {

  }

  @Override
  public void onHide() {

  }

  @Override
  public void onClick(View view) {

  }

  /**
   * Pass-through to the parent; this button saves no state of its own.
   */
  @Override
  public void onRestoreState(Bundle savedInstanceState) {
    super.onRestoreState(savedInstanceState);
  }

  @Override
  public void onSaveState(Bundle outState) {
    super.onSaveState(outState);
  }
}
