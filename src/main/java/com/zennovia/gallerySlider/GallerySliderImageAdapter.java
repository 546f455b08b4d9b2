/*
 * Supplies the gallery ViewPager with one page per Media in a shared list. instantiateItem
 * inflates a page, tags it with its Media and calls loadImage, which chooses by MIME type and size
 * among a video thumbnail page, a burst page, a GIF and a screen-fitted still image, loading files
 * through Glide and showing error overlays when a file is missing or fails to load. removeMedia
 * edits the same list the caller passed in, and a following notifyDataSetChanged rebuilds every
 * page because getItemPosition returns POSITION_NONE; once the list is empty it also reveals the
 * empty-state view. The context must be a GallerySliderActivity, since tap handling, title updates
 * and screen-size lookups cast it.
 */
package com.zennovia.gallerySlider;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zennovia.base.Helpers.FJLog;
import com.zennovia.camera.R;
import com.zennovia.media.DB.Media;
import com.zennovia.ui.Helpers.FJSysUI;

import java.io.File;
import java.util.ArrayList;

    public class GallerySliderImageAdapter extends PagerAdapter {
        private static final String TAG_FILE = "file:%s";
        private static final String TAG = GallerySliderImageAdapter.class.getSimpleName();
        private final Context mContext;
        /**
         * This is the caller's list itself, not a copy, so removeMedia changes it for the caller
         * too; getCount and every page lookup read it live.
         */
        private final ArrayList<Media> mImages;

        public GallerySliderImageAdapter(Context context, ArrayList<Media> images) {
            mContext = context;
            mImages = images;
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        private String getFilePath(String fname) {
            return String.format(TAG_FILE, fname);

        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.gallery_slider_image, container, false);
            // The page view carries its Media as its tag, so the item can be read back from the
            // view alone.
            viewLayout.setTag(mImages.get(position));
            loadImage(viewLayout, position);

            // Add the page view to the ViewPager
            container.addView(viewLayout);

            return viewLayout;
        }

        /**
         * Fills one page and binds a single-tap listener. Videos and items without a positive
         * width and height show their thumbnail with a play overlay, items whose MIME type ends in
         * burst show a thumbnail with a burst overlay, and anything else loads the file itself.
         * The overlays are looked up in the given view, so it must be inflated from
         * gallery_slider_image.
         */
        public void loadImage(View view, int position) {
            final Media media = mImages.get(position);
            final LinearLayout errorRel = (LinearLayout) view.findViewById(R.id.error_load_media);
            final TextView errorRelText = (TextView) view.findViewById(R.id.error_load_media_text);
            final LinearLayout playRel = (LinearLayout) view.findViewById(R.id.playVideo);
            final LinearLayout burstRel = (LinearLayout) view.findViewById(R.id.burstView);
            final TouchImageView mTouchImageView = (TouchImageView) view.findViewById(R.id.imgDisplay);

            // Single taps toggle the activity's menus and consume the event; the double-tap
            // callbacks return false, so they don't claim those events.
            mTouchImageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    ((GallerySliderActivity) mContext).toggleMenus();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            // Items with no usable dimensions go down this thumbnail path too, because the
            // still-image path below divides by width and height.
            if (media.getMimeType().startsWith("video") || media.getWidth() <= 0 || media.getHeight() <= 0) {
                if (mediaImageExists(media.getThumbnailId())) {
                    mTouchImageView.setMaxZoom(1f);
                    Glide.with(mContext).load(Uri.parse(getFilePath(media.getThumbnailId()))).crossFade()
                            .listener(new RequestListener<Uri, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    playRel.setVisibility(View.VISIBLE);
                                    burstRel.setVisibility(View.GONE);
                                    errorRel.setVisibility(View.VISIBLE);
                                    errorRelText.setText(R.string.error_loading_thumb);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    playRel.setVisibility(View.VISIBLE);
                                    burstRel.setVisibility(View.GONE);
                                    return false;
                                }
                            }).into(mTouchImageView);

                } else {
                    // The thumbnail file is not on disk, so nothing is loaded and the error panel
                    // uses error_loading_thumb_image instead of the load-failure text.
                    errorRelText.setText(R.string.error_loading_thumb_image);
                    errorRel.setVisibility(View.VISIBLE);
                    playRel.setVisibility(View.VISIBLE);
                    burstRel.setVisibility(View.GONE);
                }

                // Play is wired even when the thumbnail failed, so the video can still be opened;
                // the click does nothing if the media file itself is gone.
                playRel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File mediaFile = new File(media.getFilename());
                        if (!mediaFile.exists()) {
                            return;
                        }

                        // A file: URI may not leave the app, so the player gets the file through
                        // the app's FileProvider, with read permission.
                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".files", mediaFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setDataAndType(uri, media.getMimeType());
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));
                        // If no installed app handles this MIME type, the failure is only logged
                        // and the page stays as it is.
                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Failed... but no worries
                            FJLog.debug(FJLog.DEBUG_GALLERY, TAG, "No activity found to handle intent");
                        }
                    }
                });
            } else if (media.getMimeType().endsWith("burst")) {
                if (mediaImageExists(media.getThumbnailId())) {
                    mTouchImageView.setMaxZoom(1f);
                    Glide.with(mContext).load(Uri.parse(getFilePath(media.getThumbnailId()))).crossFade()
                            .listener(new RequestListener<Uri, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    burstRel.setVisibility(View.VISIBLE);
                                    playRel.setVisibility(View.GONE);
                                    errorRel.setVisibility(View.VISIBLE);
                                    errorRelText.setText(R.string.error_loading_thumb);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    burstRel.setVisibility(View.VISIBLE);
                                    playRel.setVisibility(View.GONE);
                                    return false;
                                }
                            }).into(mTouchImageView);

                } else {
                    errorRelText.setText(R.string.error_loading_thumb_image);
                    errorRel.setVisibility(View.VISIBLE);
                    burstRel.setVisibility(View.VISIBLE);
                    playRel.setVisibility(View.GONE);
                }

                // Opens another GallerySliderActivity for this burst, passing its name as library,
                // its MIME type as mime, and GallerySliderActivity's simple name as
                // parentActivity; as with play, nothing happens if the file is missing.
                burstRel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File mediaFile = new File(media.getFilename());
                        if (!mediaFile.exists()) {
                            return;
                        }
                        Intent intent = new Intent(mContext, GallerySliderActivity.class);
                        intent.putExtra("library", media.getName());
                        intent.putExtra("mime", media.getMimeType());
                        intent.putExtra("parentActivity", GallerySliderActivity.class.getSimpleName());

                        try {
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Failed... but no worries
                            FJLog.error(TAG, "No activity found to handle intent");
                        }
                    }
                });
            } else {
                // GIFs load at Glide's default size with no listener, so a failed load shows no
                // error panel, and a missing file leaves the page blank.
                if (media.getMimeType().endsWith("gif")) {
                    if (mediaImageExists(media.getFilename())) {
                        Glide.with(mContext).load(Uri.parse(getFilePath(media.getFilename()))).crossFade().into(mTouchImageView);
                    }
                } else {
                    if (media.getWidth() <= 0 || media.getHeight() <= 0) {
                    } else {

                        if (mediaImageExists(media.getFilename())) {
                            // Orientation 6 or 8 counts as vertical; for those the target size may
                            // be swapped below.
                            boolean vertical = (media.getOrientation() == 6 || media.getOrientation() == 8);

                            // The size is fitted to the screen width first, then to the screen
                            // height if the result is too tall, keeping aspect ratio with integer
                            // division. On a 1080x1920 screen, 4000x3000 gives 1080x810, while
                            // 3000x6000 first gives 1080x2160, which is taller than 1920, so it
                            // becomes 960x1920.
                            Size rss = FJSysUI.GetScreenRealSize((Activity) mContext);
                            int fw = rss.getWidth();
                            int fh = media.getHeight() * fw / media.getWidth();

                            if (rss.getHeight() < fh) {
                                fh = rss.getHeight();
                                fw = media.getWidth() * fh / media.getHeight();
                            }

                            // Width and height are swapped only for vertical non-PNG images whose
                            // fitted size differs from the original; for example, 4000x3000 with
                            // orientation 6 loads at 810x1080. PNGs and images already at their
                            // fitted size are never swapped.
                            if (!media.getMimeType().endsWith("png") && (fw != media.getWidth() || fh != media.getHeight())) {
                                int oldFw = fw;
                                fw = vertical ? fh : fw;
                                fh = vertical ? oldFw : fh;
                            }

                            // override makes Glide decode at the computed size rather than the
                            // view's size; a failed load shows the error panel with
                            // error_loading_thumb.
                            Glide.with(mContext).fromUri().load(Uri.parse(getFilePath(media.getFilename()))).override(fw, fh).crossFade()
                                    .listener(new RequestListener<Uri, GlideDrawable>() {
                                        @Override
                                        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                                            errorRel.setVisibility(View.VISIBLE);
                                            errorRelText.setText(R.string.error_loading_thumb);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                            return false;
                                        }
                                    }).into(mTouchImageView);
                        } else {
                            errorRel.setVisibility(View.VISIBLE);
                            errorRelText.setText(R.string.error_loading_thumb_image);

                        }

                    }

                }
            }

        }

        /**
         * A null path counts as missing, so items without a thumbnail id take the error branches.
         */
        private boolean mediaImageExists(String path) {
            boolean exists = false;
            if (path != null) {
                File fl = new File(path);
                exists = fl.exists();
            }
            return exists;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild pages that already exist, so they
            // match the list after a removal.
            return POSITION_NONE;
        }

        /**
         * The cast requires the root of gallery_slider_image to be a RelativeLayout; any other
         * root would throw ClassCastException here.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Remove the page view from the ViewPager
            container.removeView((RelativeLayout) object);

        }

        /**
         * Returns null for a null or empty list and clamps positions past the end to the last
         * item; for example, size 3 and position 5 give index 2.
         */
        public Media getMedia(int position) {
            Media media = null;
            if (mImages == null || mImages.isEmpty()) {
                return media;
            }
            int i = position >= mImages.size() ? mImages.size() - 1 : position;
            media = mImages.get(i);

            return media;
        }

        /**
         * Only the list is edited here; the caller must then call notifyDataSetChanged so the
         * pager drops and rebuilds its pages for the new count. Removing the first item also asks
         * the activity to refresh its title for position 0.
         */
        public void removeMedia(int position) {
            mImages.remove(position);
            if (position == 0) {
                ((GallerySliderActivity) mContext).updateTitle(0);
            }
        }


        /**
         * After the base notify, an empty list reveals the activity's no_media_found view; the
         * null check allows layouts that lack that view.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (mImages.size() == 0) {
                LinearLayout nomedia = (LinearLayout) ((Activity) mContext).findViewById(R.id.no_media_found);
                if (nomedia != null) {
                    nomedia.setVisibility(View.VISIBLE);
                }
            }
        }
    }
