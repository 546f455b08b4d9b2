/*
 * Save (confirm) button for the capture preview, built on ViewFinderButton. It tints the inherited
 * background with the accent color and draws a white check icon centered on top. It is its own
 * click listener. Its pressed scale is 1.1 and its other scales are 1.0. Unlike the play button,
 * it is never hidden by camera type, and its click, show and hide handlers are empty.
 */
package com.zennovia.camera.Views.ViewFinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zennovia.camera.R;

public class CapturePreviewSaveButton extends ViewFinderButton implements
    ViewFinderButton.ClickListener {

  private Drawable saveIcon;

  public CapturePreviewSaveButton(Context context) {
    super(context);
    initButton();
  }

  public CapturePreviewSaveButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initButton();
  }

  public CapturePreviewSaveButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initButton();
  }

  private void initButton() {
    setViewFinderButtonClickListener(this);
    scaleOnPress = 1.1f;
    scaleNormal = 1.0f;
    scaleDisabled = 1.0f;
    saveIcon = getResources().getDrawable(R.drawable.ic_check_white_48px);
    setBackgroundTintList(ContextCompat.getColorStateList(getContext(), R.color.colorAccent));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // While saveIcon is null, only the inherited background is drawn.
    if (saveIcon != null) {
      int w = getWidth() / 2;
      // A square view of side s gets icon bounds s/4..3s/4. Example: s = 120 gives 30..90 on both
      // axes.
      int topOffset = w / 2 + getHeight() / 2;
      saveIcon.setBounds((getWidth() / 2 - w / 2), (getWidth() / 2 - w / 2), topOffset, topOffset);
      saveIcon.draw(canvas);
    }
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
   * State handling is left entirely to the parent class.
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
