package com.zennovia.gallerySlider;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Slider page animation: the page moving out to the left slides away as usual, while the page
 * coming in from the right stays in place, fading in and growing from 75 %.
 */
class SliderPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= 0f || position >= 1f) {
            page.setAlpha(position < -1f || position > 1f ? 0f : 1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
