/*
 * A ViewPager for a gallery of Media pages that undoes zoom on the page it scrolls to or selects,
 * and lets a zoomed TouchImageView keep horizontal drags for panning. Each page view is found with
 * findViewWithTag, using the Media object that GallerySliderImageAdapter returns for a position,
 * and then its imgDisplay child is taken. getCurrentMedia, getCurrentView and getCurrentZoomImage
 * build on each other in that order.
 */
package com.zennovia.gallerySlider;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zennovia.camera.R;
import com.zennovia.media.DB.Media;

public class GallerySliderViewPager extends ViewPager {
    private final static String TAG = GallerySliderViewPager.class.getSimpleName();

    private void init() {

    }

    public GallerySliderViewPager(Context context) {
        super(context);
        init();
    }

    public GallerySliderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Does nothing when there is no adapter, no media at that position, no attached view with that
     * tag, or the image is not zoomed. Any non-null adapter is cast to GallerySliderImageAdapter.
     */
    private void resetZoomAt(int position) {
        if (this.getAdapter() != null) {
            Media media = ((GallerySliderImageAdapter) this.getAdapter()).getMedia(position);
            if (media != null) {
                View view = this.findViewWithTag(media);
                if (view != null) {
                    TouchImageView img = view.findViewById(R.id.imgDisplay);
                    if (img != null && img.isZoomed())
                        img.resetZoom();
                }
            }
        }

    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Runs on every scroll step for the leftmost visible page, before the pager moves.
        resetZoomAt(position);
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        resetZoomAt(item);
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A zoomed image claims the drag so it can pan. An unzoomed one returns false, so a swipe
        // turns the page.
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).isZoomed();
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    public Media getCurrentMedia() {
        // Needs an adapter to be set; with an empty adapter the result is null.
        if (this.getAdapter().getCount() > 0)
            return ((GallerySliderImageAdapter) this.getAdapter()).getMedia(getCurrentItem());
        else
            return null;
    }

    public View getCurrentView() {
        return getCurrentMedia() != null ? this.findViewWithTag(((GallerySliderImageAdapter) this.getAdapter()).getMedia(getCurrentItem())) : null;
    }

    public TouchImageView getCurrentZoomImage() {
        View currentView = getCurrentView();
        return currentView == null ? null : (TouchImageView) currentView.findViewById(R.id.imgDisplay);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public void setCurrentItem(int item) {
        resetZoomAt(item);
        super.setCurrentItem(item);
    }
}
