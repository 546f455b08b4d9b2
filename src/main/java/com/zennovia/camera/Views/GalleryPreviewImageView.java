/*
 * A round thumbnail button for the latest captured photo or video of the current camera type.
 * loadLatestMedia reads that media from MediaDataSource; setMediaPath posts a task that loads its
 * thumbnail, or the file, with Glide into ThumbnailTarget, which stores the drawable and starts a
 * grow animation that onDraw advances 0.1 per frame. The loading flag blocks another load until
 * the target reports or a caller resets it. A tap opens either the capture or the gallery slider
 * at the shown media.
 */
package com.zennovia.camera.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zennovia.base.Helpers.FJLog;
import com.zennovia.camera.CameraMainActivity;
import com.zennovia.camera.R;
import com.zennovia.gallerySlider.GallerySliderActivity;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTypeEnum;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDataSource;
import com.zennovia.ui.Interfaces.FJView;

import java.io.File;
import java.util.ArrayList;

public class GalleryPreviewImageView extends ImageView implements View.OnClickListener, FJView {
    public static String TAG = GalleryPreviewImageView.class.getSimpleName();
    /**
     * Set by ThumbnailTarget; while null, onDraw draws only the circle.
     */
    Drawable thumbnailDrawable;
    Media media;
    /**
     * Set when a thumbnail load is posted and cleared by resetLoading; while set, clearPreview
     * does nothing and setMediaPath starts no new load.
     */
    boolean loading;
    private Paint circlePaint;
    private CameraTypeEnum cameraType;
    private MediaDataSource mediaDatabase;
    /**
     * Square pixel size Glide loads the thumbnail at.
     */
    final int iconSize = getResources().getDimensionPixelSize(R.dimen.fab_btx_M);
    final int iconSizeCopy = getResources().getDimensionPixelSize(R.dimen.fab_btx_M);
    private Drawable burstIcon;
    boolean isBurst;

    /**
     * One target reused by every load.
     */
    SimpleTarget<GlideDrawable> imageListener = new ThumbnailTarget(this);

    public GalleryPreviewImageView(Context context) {
        super(context);
        init();
    }

    public GalleryPreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalleryPreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    final void clearThumbnail() {
        thumbnailDrawable = null;

    }

    private void init() {
        setOnClickListener(this);
        thumbnailDrawable = null;
        cameraType = CameraTypeEnum.PHOTO_CAMERA;
        circlePaint = new Paint();
        circlePaint.setColor(getResources().getColor(R.color.colorPrimary));
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        // Alpha 127 of 255 draws the background circle at about half opacity.
        circlePaint.setAlpha(127);
        burstIcon = getResources().getDrawable(R.drawable.ic_burst_mode_white_24dp);

    }

    /**
     * Opens the database on first use; on failure the error is logged and the field stays null, so
     * the next call tries again.
     */
    private void initDatabase() {
        if (mediaDatabase == null)
            try {

                mediaDatabase = new MediaDataSource(getContext());
                mediaDatabase.open();
            } catch (Exception e) {
                mediaDatabase = null;
                FJLog.error(TAG, e.getMessage(), e);
            }
    }

    public void clearPreview() {
        if (!loading) {
            setEnabled(false);
            clearThumbnail();
            postInvalidate();
        }
    }

    public void setMediaPath(String mediaPath) {
        setEnabled(true);
        // A non-empty path, a thumbnail file, only repoints the current media's thumbnail. An
        // empty or null path, or no current media, reloads the latest item from the database,
        // which is why setCameraType passes "".
        if (mediaPath != null && !mediaPath.isEmpty() && media != null) {
            media.setThumbnailId(mediaPath);

        } else
            loadLatestMedia();
        // A load starts only if the file exists and none is running; the task runs after this call
        // returns.
        if (media != null && media.getFilename() != null && !loading) {
            if (new File(media.getFilename()).exists()) {
                loading = true;
                post(new MediaThumbnailTask(this));
            }
        }
    }

    public void refreshPreview(boolean threaded) {
        // scale 1 means the next frame is drawn at full size with no growth.
        scale = 1;
        post(new PreviewRefreshTask(this, threaded));
    }

    public void resetLoading() {
        loading = false;
    }

    public void resetPreview(boolean animated) {
        // Posted, so media is dropped on the UI thread after pending work; loading is left as it
        // is.
        scale = 1;
        post(new PreviewResetTask(this));
    }

    public void enableControls() {
        setEnabled(true);
        this.animate().alpha(1f).scaleX(1f).scaleY(1f);
    }

    public void disableControls() {
        setEnabled(false);
        this.animate().alpha(0.5f).scaleX(0.8f).scaleY(0.8f);
    }

    /**
     * Asks for one row of FJCamera media of the matching kind, image for the photo camera and
     * video otherwise, filtered by the activity's security mode datetime. No database or no rows
     * leaves media null and isBurst false.
     */
    public void loadLatestMedia() {
        setEnabled(true);
        initDatabase();
        if (mediaDatabase != null) {
            final String mediaType = cameraType == CameraTypeEnum.PHOTO_CAMERA ? "image" : "video";
            final ArrayList<Media> items = mediaDatabase.getMedia("FJCamera", mediaType, 1, true, ((CameraMainActivity) getContext()).getSecurityModeDatetime());
            if (items.size() > 0) {
                media = items.get(0);
                // A burst is its group row, whose mime type is image/burst.
                isBurst = media.getMimeType() != null && media.getMimeType().endsWith("burst");
                return;
            }

        }
        media = null;

        isBurst = false;
    }

    @Override
    public void onClick(View v) {
        // In the image and video capture modes the thumbnail opens the capture itself.
        int mode = ((CameraMainActivity) getContext()).getCameraMode();
        if (mode == 2 || mode == 3) {
            ((CameraMainActivity) getContext()).viewCapturedFile();
            return;
        }
        // Otherwise the gallery slider opens at the shown media; request code 103 identifies the
        // result when it returns.
        Intent intent = new Intent(v.getContext(), GallerySliderActivity.class);
        intent.putExtra("library", "FJCamera");
        if (media != null)
            intent.putExtra("imageID", media.getId());
        intent.putExtra("secureModeDatetime", ((CameraMainActivity) getContext()).getSecurityModeDatetime());
        ((CameraMainActivity) getContext()).clearPendingExit();
        ((Activity) getContext()).startActivityForResult(intent, 103);
    }

    /**
     * Thumbnail size as a fraction of the width: ThumbnailTarget sets 0 and each onDraw adds 0.1
     * until it reaches 1, so the thumbnail grows over about ten frames.
     */
    float scale = 1;

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, circlePaint);
        if (scale < 1)
            scale += 0.1;
        if (thumbnailDrawable != null) {
            float size = getWidth() * scale;
            // Centres the square: width 100 and scale 0.5 give size 50, offset 25, bounds 25 to
            // 75.
            int offset = (int) (getWidth() / 2f - size / 2f);
            thumbnailDrawable.setBounds(offset, offset, (int) (offset + size), (int) (offset + size));
            thumbnailDrawable.draw(canvas);
        }
        // A tolerance is used because ten float additions of 0.1 do not land exactly on 1; the
        // burst badge shows only once the growth ends.
        if (isBurst && Math.abs(scale - 1) < 0.001f) {
            // The badge is a quarter of the width, centred.
            int size = getWidth() / 4;
            int topleftX = getWidth() / 2 - size / 2;
            int topleftY = getHeight() / 2 - size / 2;
            int bottomRightY = topleftY + size;
            burstIcon.setBounds(topleftX, topleftY, topleftX + size, bottomRightY);
            burstIcon.draw(canvas);
        }
        // Keeps requesting frames until the growth ends.
        if (scale < 1) {
            invalidate();
        }
    }


    public void setCameraType(CameraTypeEnum cameraType) {
        this.cameraType = cameraType;
        // Reloads the latest media for the new type.
        setMediaPath("");
    }




    /**
     * Needs CoordinatorLayout params; nothing changes when the gravity is the same.
     */
    public void setGravity(int gravity) {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) getLayoutParams();

        if (layoutParams.gravity != gravity) {
            if ((layoutParams.gravity & Gravity.TOP) == Gravity.TOP
                    != ((gravity & Gravity.TOP) == Gravity.TOP)) {
                // If we're changing this image view to/from top positioning, we need to swap
                // the top/bottom margins
                int temp = layoutParams.topMargin;
                layoutParams.topMargin = layoutParams.bottomMargin;
                layoutParams.bottomMargin = temp;
            }
            layoutParams.gravity = gravity;
            requestLayout();
        }
    }

    /**
     * Placed by its layout; the bounds are not used.
     */
    @Override
    public void setPosition(Rect size, int gravity) {
    }

    @Override
    public void show(boolean animate) {
        ShowHideAnimation.postShow(this, animate);
    }

    @Override
    public void hide(boolean animate) {
        ShowHideAnimation.postHide(this, animate);
    }

    /**
     * A capture is being scanned: the old thumbnail goes until the new one comes.
     */
    public void waitForMedia() {
        resetLoading();
        clearPreview();
    }

    public void loadLastScannedMedia() {
        // Clearing loading first lets the refresh start a load even if one was still marked
        // running.
        resetLoading();
        refreshPreview(true);
    }

    /**
     * Shows the thumbnail file made for the latest media; null reloads the latest media.
     */
    public void loadLastThumbMedia(String thumbnailPath) {
        resetLoading();
        setMediaPath(thumbnailPath);
    }

    /**
     * Loads the thumbnail of media, or the file itself when it has none, into the view.
     */
    private static final class MediaThumbnailTask implements Runnable {
        private final GalleryPreviewImageView view;

        MediaThumbnailTask(GalleryPreviewImageView view) {
            this.view = view;
        }

        @Override
        public void run() {
            // Media is read when the task runs, not when it is posted; null ends the load.
            Media media = view.media;
            if (media == null) {
                view.resetLoading();
                return;
            }
            String path = media.getThumbnailId() != null ? media.getThumbnailId() : media.getFilename();
            Glide.with(view.getContext()).load(new File(path)).centerCrop().into(view.imageListener);
        }
    }

    /**
     * Reloads the latest media on the UI thread (its one-row query is short, threaded or not).
     */
    private static final class PreviewRefreshTask implements Runnable {
        private final GalleryPreviewImageView view;

        PreviewRefreshTask(GalleryPreviewImageView view, boolean threaded) {
            this.view = view;
        }

        @Override
        public void run() {
            // An empty path makes setMediaPath reload the latest media and then load its
            // thumbnail.
            view.setMediaPath("");
        }
    }

    private static final class PreviewResetTask implements Runnable {
        private final GalleryPreviewImageView view;

        PreviewResetTask(GalleryPreviewImageView view) {
            this.view = view;
        }

        @Override
        public void run() {
            // Forgets the media and thumbnail; loading is left as is.
            view.media = null;
            view.isBurst = false;
            view.clearThumbnail();
            view.invalidate();
        }
    }

    /**
     * Shows the loaded thumbnail growing from the centre and allows the next load.
     */
    private static final class ThumbnailTarget extends SimpleTarget<GlideDrawable> {
        private final GalleryPreviewImageView view;

        ThumbnailTarget(GalleryPreviewImageView view) {
            // Requests the drawable at iconSize on both sides.
            super(view.iconSize, view.iconSize);
            this.view = view;
        }

        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
            view.thumbnailDrawable = resource;
            // Zero restarts the grow animation that onDraw drives.
            view.scale = 0;
            view.resetLoading();
            view.invalidate();
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            view.resetLoading();
        }
    }
}
