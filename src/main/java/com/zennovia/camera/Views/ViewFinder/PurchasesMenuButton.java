/*
 * A shopping-cart button on the camera viewfinder that shows or hides itself in response to
 * event-bus events and opens a purchases menu on click. Each visibility decision also checks the
 * purchase-button-hidden flag from CameraStateHelper, so the flag can keep the button invisible
 * even when an event would show it. onStart subscribes it to events and camera-state changes and
 * places it by margins; onStop unsubscribes. setCameraActivity must run before onStart or any
 * event, because margin and visibility code read the activity field.
 */
package com.zennovia.camera.Views.ViewFinder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.zennovia.base.BaseActivity;
import com.zennovia.base.settings.CameraSettings;
import com.zennovia.base.lifecycle.EventListener;
import com.zennovia.events.CameraEvent;
import com.zennovia.events.CameraStickyEvent;
import com.zennovia.events.McpEvent;
import com.zennovia.events.VideoEvent;
import com.zennovia.events.ViewFinderEvent;
import com.zennovia.core.camera.common.CameraTypes;
import com.zennovia.camera.App;
import com.zennovia.camera.Factories.CameraStateManager;
import com.zennovia.camera.Factories.ViewRegistry;
import com.zennovia.camera.Helpers.CameraStateHelper;
import com.zennovia.camera.Helpers.Activities.CameraActivity2;
import com.zennovia.camera.R;
import com.zennovia.utils.ui.ViewUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PurchasesMenuButton extends ViewFinderButton
         implements
            View.OnClickListener,
            EventListener,
            CameraStateManager.CameraStateListener {
   /**
    * Assigned only in setCameraActivity, and read by every visibility check and by updateMargins.
    */
   private Activity activity;
   /**
    * Left null unless the activity passed in is a CameraActivity2; a click outside capture mode
    * then does nothing.
    */
   private CameraActivity2 cameraActivity;
   private Drawable icon;
   /**
    * The 24dp icon size in pixels, computed once when the field is initialised after the
    * superclass constructor has run.
    */
   private float iconSize = ViewUtils.dpToPx(getContext(), 24.0F);

   public PurchasesMenuButton(Context context) {
      super(context);
      init();
   }


   public PurchasesMenuButton(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public PurchasesMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      init();
   }

   /**
    * Starts INVISIBLE so the button stays hidden until a preview or MCP event shows it; the icon
    * is painted in onDraw instead of being set as the image content.
    */
   private void init() {
      setClickable(true);
      setOnClickListener(this);
      setElevation(0f);
      setPadding(0, 0, 0, 0);
      setScaleType(ImageView.ScaleType.CENTER);
      setVisibility(View.INVISIBLE);
      icon = getResources().getDrawable(R.drawable.ic_outline_shopping_cart_24px);
      setEnabled(true);
      scaleRatio = 1f;
      ViewRegistry.register(this);
   }

   public void setCameraActivity(Activity activity) {
      if (activity instanceof CameraActivity2) {
         this.cameraActivity = (CameraActivity2) activity;
      }
      this.activity = activity;
   }

   /**
    * Sticky, so a preview-started event posted before registration is still delivered when onStart
    * registers this view.
    */
   @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
   public void handleCameraStickyEvents(CameraStickyEvent event) {
      switch (event.getType()) {
         case CB_PREVIEWSTARTED:
            // Cancels any running fade first so that a fade-out in progress does not override the
            // alpha of 1 set here.
            animate().cancel();
            setAlpha(1);
            setVisibility(CameraStateHelper.getInstance(activity)
                     .isPurchaseButtonHidden() ? View.INVISIBLE : View.VISIBLE);
            break;
      }
   }

   @Subscribe
   public void handleViewFinderEvents(ViewFinderEvent event) {
      // 10: preview ready, 2: preview not ready
      switch (event.getType()) {
         case 10:
            // This handler has no thread mode, so it runs on the posting thread; the work is
            // posted to the view's UI thread.
            post(new Runnable() {
               @Override
               public void run() {
                  PurchasesMenuButton.this.setVisibility(CameraStateHelper.getInstance(activity)
                           .isPurchaseButtonHidden() ? View.INVISIBLE : View.VISIBLE);
                  PurchasesMenuButton.this.animate()
                           .setDuration(200)
                           .alpha(1f)
                           .setInterpolator(new AccelerateInterpolator())
                           .start();
               }
            });

            break;
         case 2:
            // Hides at once with no fade, and zero alpha also prepares the fade-in done by case
            // 10.
            post(new Runnable() {
               @Override
               public void run() {
                  PurchasesMenuButton.this.setAlpha(0);
                  PurchasesMenuButton.this.setVisibility(View.INVISIBLE);
               }
            });
            break;
      }
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void handleCameraEvents(CameraEvent event) {
      switch (event.getType()) {
         case CB_PH_TAKEBURSTPHOTO:
         case CB_PH_BEFORETAKEPHOTO:
            setEnabled(false);
            break;
         case CB_PH_AFTERTAKEPHOTO:
         case CB_PH_TAKEPHOTOERROR:
         case CB_PH_CANCELBURST:
            setEnabled(true);
            break;
      }
   }

   /**
    * ASYNC delivery runs off the main thread, so both branches post to the view before touching
    * it.
    */
   @Subscribe(threadMode = ThreadMode.ASYNC)
   public void handleVideoEvents(VideoEvent event) {
      switch (event.getType()) {
         case CB_REC_BEFORE_START:
            post(new Runnable() {
               @Override
               public void run() {
                  // Fades out over 200 ms before recording starts, and only becomes INVISIBLE once
                  // the fade has finished.
                  animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                     @Override
                     public void run() {
                        setVisibility(View.INVISIBLE);
                     }
                  }).start();
               }
            });
            break;
         case CB_REC_STOP:
         case CB_REC_ERROR:
            post(new Runnable() {
               @Override
               public void run() {
                  // Resets alpha to 0 before fading in, so the button always animates from
                  // transparent whatever state it was left in.
                  setAlpha(0f);
                  PurchasesMenuButton.this.setVisibility(CameraStateHelper.getInstance(activity)
                           .isPurchaseButtonHidden() ? View.INVISIBLE : View.VISIBLE);
                  animate().alpha(1f).setDuration(200).start();
               }
            });
            break;
      }
   }

   @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
   public void handleMcpEvents(McpEvent event) {
      // The event contents are ignored; any MCP event, including a sticky one delivered on
      // registration, re-applies the hidden flag.
      setVisibility(CameraStateHelper.getInstance(activity)
               .isPurchaseButtonHidden() ? View.INVISIBLE : View.VISIBLE);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The icon is centred at (height/2, height/2), which is the view centre only for a square
      // view. Example: height 96 px, icon 48 px gives bounds 24..72 on both axes.
      float cx = (this.getHeight() / 2.0f);
      this.icon.setBounds((int) (cx - this.iconSize / 2f), (int) (cx - this.iconSize / 2f),
               (int) (this.iconSize / 2f + cx), (int) (cx + this.iconSize / 2f));
      this.icon.draw(canvas);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      // Recomputes the margins against the current screen-layout bounds.
      updateMargins();
   }

   @Override
   public void onDestroy() {

   }

   @Override
   public void onStateChanged(CameraStateManager cameraStateManager, CameraSettings sourceSettings, CameraSettings destSettings) {
      // A camera-state change can switch between full-screen and preview layout, so the margins
      // are redone.
      updateMargins();
   }

   @Override
   public void onStart() {
      App.registerEvents(this);
      App.getCameraStateManager()
               .addListener(this);
      updateMargins();
   }

   @Override
   public void onStop() {
      App.unregisterEvents(this);
      App.getCameraStateManager()
               .removeListener(this);
   }

   @Override
   public void onClick(View v) {
      // In IMAGE_CAPTURE or VIDEO_CAPTURE mode a click closes the activity and removes its task
      // instead of opening the menu; the context must be a BaseActivity.
      if (App.getCameraManager()
               .getCameraMode() == CameraTypes.CameraMode.IMAGE_CAPTURE ||
               App.getCameraManager()
                        .getCameraMode() == CameraTypes.CameraMode.VIDEO_CAPTURE) {
         ((BaseActivity) getContext()).finishAndRemoveTask();
      } else {
         if (cameraActivity != null) {
            cameraActivity.showPurchasesMenu();
         }
      }
   }

   private void updateMargins() {
      // The left offset always includes the L and M dimensions, whichever layout is used.
      int leftM = activity.getResources()
               .getDimensionPixelSize(R.dimen.fab_margin_L) + activity.getResources()
               .getDimensionPixelSize(R.dimen.fab_margin_M);
      // Edits the existing params object in place; the parent's layout params must be
      // MarginLayoutParams or the cast fails.
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
      // Full-screen layout anchors the button to the full-screen bounds, otherwise to the preview
      // bounds. Example: bounds left 0 with S=8, L=16, M=12 px gives leftMargin 36.
      if (App.getCameraStateManager()
               .useFullScreenLayout()) {
         params.topMargin = App.getScreenLayout()
                  .getFullScreenBounds().top + activity.getResources()
                  .getDimensionPixelSize(R.dimen.fab_margin_XS);
         params.leftMargin = App.getScreenLayout()
                  .getFullScreenBounds().left + activity.getResources()
                  .getDimensionPixelSize(R.dimen.fab_margin_S) + leftM;
      } else {
         params.topMargin = App.getScreenLayout()
                  .getPreviewBounds().top + activity.getResources()
                  .getDimensionPixelSize(R.dimen.fab_margin_XS);
         params.leftMargin = App.getScreenLayout()
                  .getPreviewBounds().left + activity.getResources()
                  .getDimensionPixelSize(R.dimen.fab_margin_S) + leftM;
      }
   }
}
