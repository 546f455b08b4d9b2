package com.zennovia.gallerySlider;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zennovia.camera.R;
import com.zennovia.gallery.RotateCenterCrop;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.DB.Media;

import java.util.ArrayList;

/**
 * The slider's bottom strip: one square thumbnail per item of the slider's list, the current one
 * selected. Tapping a thumbnail moves the pager to it.
 */
class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbHolder> {
    private final GallerySliderActivity mActivity;
    private final ArrayList<Media> mMediaList;

    ThumbnailAdapter(GallerySliderActivity activity) {
        mActivity = activity;
        mMediaList = activity.mediaList;
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Resources res = parent.getResources();
        int size = res.getDimensionPixelSize(R.dimen.gallery_slider_thumb_width);
        int border = res.getDimensionPixelSize(R.dimen.gallery_slider_thumb_border);
        ImageView view = new ImageView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // The activity finds the image of each strip item by this id to mark the current one.
        view.setId(GallerySliderActivity.THUMB_SELECTED_KEY);
        view.setPadding(border, border, border, border);
        view.setBackgroundResource(R.drawable.gallery_thumb_background);
        return new ThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {
        Media media = mMediaList.get(position);
        holder.itemView.setSelected(position == mActivity.pager.getCurrentItem());
        String file = media.getMimeType().endsWith("gif") ? media.getFilename() : media.getThumbnailId();
        Glide.with(mActivity)
                .load("file:" + file)
                .transform(new RotateCenterCrop(mActivity, FJSysMedia.getNormalExifRotation(media.getOrientation())))
                .into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return mMediaList.size();
    }

    class ThumbHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ThumbHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mActivity.pager.setCurrentItem(getAdapterPosition());
        }
    }
}
