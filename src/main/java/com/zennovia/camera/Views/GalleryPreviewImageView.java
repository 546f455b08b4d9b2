package com.zennovia.camera.Views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.zennovia.common.util.Logger;
import com.zennovia.ui.listener.CameraInfoListener;
import com.zennovia.camera.CameraMainActivity;
import com.zennovia.camera.R;
import com.zennovia.gallerySlider.GallerySliderActivity;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDatabase;
import com.zennovia.media.camera.base.util.ExposureUtil;
import com.zennovia.media.camera.base.types.CameraType;

import java.io.File;
import java.util.ArrayList;

/**
 * Round button showing the thumbnail of the latest captured media. A tap opens the gallery slider
 * on it.
 */
public class GalleryPreviewImageView extends ImageView implements View.OnClickListener, CameraInfoListener {
    public static String TAG = GalleryPreviewImageView.class.getSimpleName();
    Drawable thumbnailDrawable;
    Media media;
    /**
     * Set while a thumbnail load is pending. It blocks new loads and clearPreview until
     * resetLoading() is called.
     */
    boolean loading;
    private Paint circlePaint;
    private CameraType cameraType;
    private MediaDatabase mediaDatabase;
    final int iconSize = getResources().getDimensionPixelSize(R.dimen.fab_btx_M);
    final int iconSizeCopy = getResources().getDimensionPixelSize(R.dimen.fab_btx_M);
    private Drawable burstIcon;
    boolean isBurst;

    com.a.a.h.b.g imageListener = new ThumbnailTarget(this);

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
        cameraType = CameraType.PHOTO_CAMERA;
        circlePaint = new Paint();
        circlePaint.setColor(getResources().getColor(R.color.colorPrimary));
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        circlePaint.setAlpha(127);
        burstIcon = getResources().getDrawable(R.drawable.ic_burst_mode_white_24dp);

    }

    private void initDatabase() {
        // Opened lazily, once. On failure it stays null, so callers skip the database and the next
        // call retries.
        if (mediaDatabase == null)
            try {

                mediaDatabase = new MediaDatabase(getContext());
                mediaDatabase.open();
            } catch (Exception e) {
                mediaDatabase = null;
                Logger.error(TAG, e.getMessage(), e);
            }
    }

    public void clearPreview() {
        // Ignored while a load is pending, so the incoming thumbnail is not wiped.
        if (!loading) {
            setEnabled(false);
            clearThumbnail();
            postInvalidate();
        }
    }

    public void setMediaPath(String mediaPath) {
        setEnabled(true);
        // A non-empty path only repoints the current media. An empty or null path, or no current
        // media, reloads the latest item from the database, which is why setCameraType passes "".
        if (mediaPath != null && !mediaPath.isEmpty() && media != null) {
            media.setPath(mediaPath);

        } else
            loadLatestMedia();
        if (media != null && media.getPath() != null && !loading) {
            loading = true;
            if (new File(media.getPath()).exists()) {
                post(new MediaThumbnailTask(this));
            }
        }
    }

    @Override
    public void refreshPreview(boolean threaded) {
        // A scale of 1 means the grow animation in onDraw is skipped.
        scale = 1;
        post(new PreviewRefreshTask(this, threaded));
    }

    public void loadThumbnail(final byte[] rawData, final int orientation, final boolean mirror) {
        setEnabled(true);
        if (rawData == null || loading)
            return;
        loading = true;
        // The raw thumbnail replaces any database item, so media is cleared.
        media = null;
        final short rotation = ExposureUtil.computeRotation(orientation, mirror);
        post(new RawThumbnailTask(this, rawData, rotation));
    }

    public void resetLoading() {
        loading = false;
    }

    @Override
    public void resetPreview(boolean animated) {
        scale = 1;
        post(new PreviewResetTask(this));
    }

    @Override
    public void enableControls() {
        setEnabled(true);
        this.animate().alpha(1f).scaleX(1f).scaleY(1f);
    }

    @Override
    public void disableControls() {
        setEnabled(false);
        this.animate().alpha(0.5f).scaleX(0.8f).scaleY(0.8f);
    }

    public void loadLatestMedia() {
        setEnabled(true);
        initDatabase();
        if (mediaDatabase != null) {
            // PHOTO_CAMERA selects images. Every other camera type selects videos.
            final String mediaType = cameraType == CameraType.PHOTO_CAMERA ? "image" : "video";
            final ArrayList<Media> items = mediaDatabase.getMedia("FJCamera", mediaType, 1, true, ((CameraMainActivity) getContext()).getSecurityModeDatetime());
            if (items.size() > 0) {
                media = items.get(0);
                // A burst is recognised by its folder name ending in "burst".
                isBurst = media.getFolder().endsWith("burst");
                return;
            }

        }
        // No database or no items means there is nothing to show.
        media = null;

        isBurst = false;
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent(v.getContext(), GallerySliderActivity.class);
        intent.putExtra("library", "FJCamera");
        // imageID is sent only when a media item is known.
        if (media != null)
            intent.putExtra("imageID", media.getId());
        intent.putExtra("secureModeDatetime", ((CameraMainActivity) getContext()).getSecurityModeDatetime());
        ((CameraMainActivity) getContext()).clearPendingExit();
        ((Activity) getContext()).startActivityForResult(intent, 103);
    }

    /**
     * Grow animation factor. While it is below 1, onDraw adds 0.1 and requests another frame.
     */
    float scale = 1;

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, circlePaint);
        if (scale < 1)
            scale += 0.1;
        if (thumbnailDrawable != null) {
            float size = getWidth() * scale;
            // Centres the scaled square. Example: width 100 and scale 0.6 give size 60 and bounds
            // 20..80.
            int offset = (int) (getWidth() / 2f - size / 2f);
            thumbnailDrawable.setBounds(offset, offset, (int) (offset + size), (int) (offset + size));
            thumbnailDrawable.draw(canvas);
        }
        // The burst icon appears only once the animation has ended. A tolerance is used because
        // repeated 0.1 additions rarely land exactly on 1.
        if (isBurst && Math.abs(scale - 1) < 0.001f) {
            int size = getWidth() / 4;
            int topleftX = getWidth() / 2 - size / 2;
            int topleftY = getHeight() / 2;
            int bottomRightY = topleftY + size / 2;
            burstIcon.setBounds(topleftX, topleftX, bottomRightY, bottomRightY);
            burstIcon.draw(canvas);
        }
        if (scale < 1) {
            invalidate();
        }
    }


    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
        setMediaPath("");
    }




    public void setGravity(int gravity) {
        // The parent must be a CoordinatorLayout, or the cast fails.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) getLayoutParams();

        // Unchanged gravity returns without a layout pass.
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
}
