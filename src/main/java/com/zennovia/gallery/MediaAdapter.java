/*
 * Shows media rows from MediaDataSource in a RecyclerView grid, grouped into days by synthetic
 * header entries that sit in the same list as the real items and are marked by a negative id.
 * refresh queries the database on a worker thread and inserts a header before each item whose day
 * is earlier than the one before it. It then swaps the result into mMediaList on the UI thread.
 * Taps either open an item through MediaAdapterListener or, in select mode, toggle single items or
 * whole day groups. mSelectedMediaList and mSelectedHeaderList hold that state, and every change
 * is reported through onSelectedChanged. Headers take a full row only after setLayoutManager
 * installs the span lookup.
 */
package com.zennovia.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.zennovia.base.Helpers.FJLog;
import com.zennovia.camera.R;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDataSource;
import com.zennovia.ui.Helpers.FJSysUI;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = MediaAdapter.class.getSimpleName();
    /**
     * Header formats: the short one is used for days in the current year, and the full one adds
     * the year.
     */
    private static final String DATE_FORMAT = "EEEE, MMM d";
    private static final String DATE_FORMAT_FULL = "EEEE, MMM d, y";
    private final static int VIEW_TYPE_HEADER = 0;
    private final static int VIEW_TYPE_ITEM = 1;
    private SimpleDateFormat mSimpleDateFormat;
    private SimpleDateFormat mSimpleDateFormatFull;
    /**
     * Shared calendar reused by HeaderViewHolder.setMedia to read a header's year; mThisYear and
     * mYesterday are fixed once, when the adapter is built.
     */
    private Calendar mCalendar;
    private int mThisYear;
    /**
     * Local midnight of the day 24 hours before construction, compared by equals with header
     * dates, which are also midnights.
     */
    private Date mYesterday;

    private GridLayoutManager mLayoutManager;

    final Context mContext;
    MediaDataSource mMediaDataSource;
    ArrayList<Media> mMediaList;
    /**
     * Selected real items. After setSelectedList this is the caller's own list object, so every
     * change here also changes that list.
     */
    ArrayList<Media> mSelectedMediaList;
    /**
     * Headers whose whole day group counts as selected; each entry is a header object taken from
     * mMediaList.
     */
    ArrayList<Media> mSelectedHeaderList;
    /**
     * True while taps toggle selection instead of opening media; cleared whenever the selected
     * item list becomes empty.
     */
    private boolean mSelectMode;
    /**
     * Pixel width of one grid column, also used as the card height and the thumbnail decode size.
     */
    private int mColWidth;

    private GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Headers fill the whole row, so each day starts on a new line; positions outside the
            // list count as headers, as in isHeader.
            return isHeader(position) ? mLayoutManager.getSpanCount() : 1;
        }
    };

    private MediaAdapterListener mListener;

    /**
     * The context must be an Activity: it is cast here to read the screen size and later to call
     * runOnUiThread. A failure to open the database is only logged, and construction carries on.
     */
    public MediaAdapter(Context context) {
        mContext = context;

        mMediaDataSource = new MediaDataSource(mContext);
        try {
            mMediaDataSource.open();
        } catch (SQLException ex) {
            FJLog.debug(FJLog.DEBUG_GALLERY, TAG, "Couldn't open database");
        }
        mMediaList = new ArrayList<>();

        mSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        mSimpleDateFormatFull = new SimpleDateFormat(DATE_FORMAT_FULL, Locale.getDefault());
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeZone(TimeZone.getDefault());
        mThisYear = mCalendar.get(Calendar.YEAR);
        mYesterday = extractDate(new Date(new Date().getTime() - 86400000L).getTime());

        mSelectedMediaList = new ArrayList<>();
        mSelectedHeaderList = new ArrayList<>();
        mSelectMode = false;

        Size sz = FJSysUI.GetScreenSize((Activity) mContext);
        // The column count is the screen width divided by the configured column width, rounded
        // down. The width is then spread back over that count: a 1080 px screen with a 320 px
        // dimen gives 3 columns of 360 px.
        int cols = sz.getWidth() / context.getResources().getDimensionPixelSize(R.dimen.gallery_column_width);
        mColWidth = sz.getWidth() / cols;
    }

    /**
     * Runs the query and header insertion off the UI thread. onRefreshComplete is called on the
     * worker thread right after the swap is posted, so it can fire before the new list is shown.
     */
    public void refresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Media> newMediaList = prepareMediaList();
                doNotifyDataSet(newMediaList);
                if (mListener != null) {
                    mListener.onRefreshComplete();
                }
            }
        }).start();
    }

    /**
     * Copies into the existing mMediaList rather than replacing it, so the adapter keeps one list
     * object. Selection is re-derived before the full redraw.
     */
    public void doNotifyDataSet(final ArrayList<Media> newMediaList) {
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMediaList.clear();
                    mMediaList.addAll(newMediaList);
                    // Header selection is recomputed without per-row notifications, since
                    // notifyDataSetChanged follows.
                    checkSelectedList();
                    notifyDataSetChanged();
                }
            });
        }
    }

    public ArrayList<Media> prepareMediaList() {
        ArrayList<Media> newMediaList = mMediaDataSource.getMedia();

        if (!newMediaList.isEmpty()) {
            Media media = newMediaList.get(0);
            Date currentDate = extractDate(media.getDatetime());
            // With a non-empty list, index 0 always holds a header, so every item has a header
            // somewhere before it.
            addHeader(newMediaList, currentDate, 0);
            for (int i = 0; i < newMediaList.size(); i++) {
                Media item = newMediaList.get(i);
                Date mediaDate = extractDate(item.getDatetime());
                // Only a strictly earlier day opens a new group. The header is inserted at i,
                // which pushes the item to i+1, where the next pass sees the same day and adds
                // nothing. Example: items on days 5, 5, 4 become [H5, a, b, H4, c], and the second
                // header gets id -4.
                if (mediaDate.before(currentDate)) {
                    currentDate = mediaDate;
                    addHeader(newMediaList, currentDate, i);
                }
            }
        }
        return newMediaList;
    }

    public void setListener(MediaAdapterListener listener) {
        this.mListener = listener;
    }

    /**
     * Adopts the given list object itself as the selection and enters select mode even if the list
     * is empty; header state for it is worked out on the next doNotifyDataSet.
     */
    public void setSelectedList(ArrayList<Media> selectedList) {
        mSelectMode = true;
        mSelectedMediaList = selectedList;
    }

    /**
     * For each selected item still in the list, re-derives whether its day header counts as
     * selected; selected items no longer shown stay in the selection.
     */
    private void checkSelectedList() {
        for (Media media : mSelectedMediaList) {
            int index = mMediaList.indexOf(media);
            if (index > -1) {
                checkHeadSelection(index, true, false);
            }
        }
    }

    /**
     * Each index is looked up before removal so that row can be redrawn without its selector. Both
     * lists end empty, so select mode always ends here.
     */
    public void unselectAll() {
        for (Iterator<Media> iterator = mSelectedMediaList.iterator(); iterator.hasNext(); ) {
            Media media = iterator.next();
            int index = mMediaList.indexOf(media);
            iterator.remove();
            if (index > -1) {
                notifyItemChanged(index);
            }
        }
        for (Iterator<Media> iterator = mSelectedHeaderList.iterator(); iterator.hasNext(); ) {
            Media media = iterator.next();
            int index = mMediaList.indexOf(media);
            iterator.remove();
            if (index > -1) {
                notifyItemChanged(index);
            }
        }
        if (mSelectedMediaList.isEmpty()) {
            mSelectMode = false;
        }
        if (mListener != null) {
            mListener.onSelectedChanged(mSelectedMediaList);
        }
    }

    /**
     * Removes selected items from mMediaList only; this method makes no data source call. The
     * neighbours are read before each removal to detect a header left with no items.
     */
    public void deleteSelected() {
        for (Iterator<Media> iterator = mSelectedMediaList.iterator(); iterator.hasNext(); ) {
            Media media = iterator.next();
            int index = mMediaList.indexOf(media);
            iterator.remove();
            if (index > -1) {
                // Example: in [H1, a, H2, b], deleting a leaves H1 directly above H2, so H1 goes
                // too; deleting b leaves H2 last, so it is removed as well.
                Media prevMedia = null;
                if (index > 0) {
                    prevMedia = mMediaList.get(index - 1);
                }
                Media nextMedia = null;
                if (index < mMediaList.size() - 1) {
                    nextMedia = mMediaList.get(index + 1);
                }
                mMediaList.remove(index);
                // drop a header left without any items below it
                if (prevMedia != null && prevMedia.getId() < 0L && (nextMedia == null || nextMedia.getId() < 0L)) {
                    mMediaList.remove(prevMedia);
                }
            }
        }
        // Every header selection is dropped, since all selected items were just removed and the
        // selection list is now empty.
        mSelectedHeaderList.clear();
        notifyDataSetChanged();
        if (mSelectedMediaList.isEmpty()) {
            mSelectMode = false;
        }
        if (mListener != null) {
            mListener.onSelectedChanged(mSelectedMediaList);
        }
    }

    /**
     * Truncates a millisecond timestamp to local midnight of its day, so two times on the same day
     * give equal Dates.
     */
    private Date extractDate(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The header is a blank Media marked by its negative id, with the day's midnight as its
     * datetime. Using -position-1 keeps the id below zero even at position 0, and ids stay
     * distinct because insert positions only grow.
     */
    private void addHeader(ArrayList<Media> mediaList, Date date, int position) {
        Media media = new Media();
        media.setId(-position - 1);
        media.setDatetime(date.getTime());

        mediaList.add(position, media);
    }

    /**
     * Out-of-range positions report true, so scans over a day group stop at the list ends just as
     * they stop at a header.
     */
    private boolean isHeader(int position) {
        if (position >= 0 && position < mMediaList.size()) {
            Media media = mMediaList.get(position);
            return (media.getId() < 0L);
        }
        return true;
    }

    /**
     * Enables span index caching before installing the lookup. A null manager is stored, but no
     * lookup is installed.
     */
    public void setLayoutManager(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        if (layoutManager != null) {
            mSpanSizeLookup.setSpanIndexCacheEnabled(true);
            layoutManager.setSpanSizeLookup(mSpanSizeLookup);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns null for any view type other than the two that getItemViewType produces.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_ITEM) {
            view = inflater.inflate(R.layout.media_item_cardview, parent, false);
            viewHolder = new MediaViewHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER) {
            view = inflater.inflate(R.layout.media_header_cardview, parent, false);
            viewHolder = new HeaderViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Media media = mMediaList.get(position);

        if (holder instanceof MediaViewHolder) {
            ((MediaViewHolder) holder).setMedia(media);
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).setMedia(media);
        }
    }

    @Override
    public int getItemCount() {
        return mMediaList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Media media = mMediaList.get(position);
        // A negative id marks a header created by addHeader.
        return ((media.getId() < 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
    }

    @SuppressLint("DefaultLocale")
    private static String durationToStr(long duration) {
        duration = duration / 1000;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        return String.format("%02d:%02d", minutes,
                seconds - TimeUnit.MINUTES.toSeconds(minutes));
    }

    /**
     * Outside select mode a tap opens the item through the listener; inside it, the tap toggles
     * the item's selection.
     */
    private void mediaItemClicked(View view, int position) {
        if (!mSelectMode) {
            if (mListener != null) {
                mListener.onViewMedia(view, mMediaList.get(position));
            }
        } else {
            toggleSelection(position);
        }
    }

    /**
     * A long press enters select mode and then runs the tap path, which toggles the pressed item
     * to selected. While select mode is already on, it does nothing.
     */
    private void mediaItemLongClicked(View view, int position) {
        if (!mSelectMode) {
            mSelectMode = true;
            mediaItemClicked(view, position);
        }
    }

    /**
     * Flips membership and redraws the row, then re-derives the day header's state with
     * notification. Leaving the selection empty ends select mode.
     */
    private void toggleSelection(int position) {
        Media media = mMediaList.get(position);
        boolean selected;
        if (mSelectedMediaList.contains(media)) {
            mSelectedMediaList.remove(media);
            selected = false;
        } else {
            mSelectedMediaList.add(media);
            selected = true;
        }
        notifyItemChanged(position);
        checkHeadSelection(position, selected, true);
        if (mSelectedMediaList.isEmpty()) {
            mSelectMode = false;
        }

        if (mListener != null) {
            mListener.onSelectedChanged(mSelectedMediaList);
        }
    }

    /**
     * allSelected starts from the item's own new state. The forward scan, which runs to the next
     * header or the list end, clears it at the first unselected neighbour. The backward scan then
     * walks toward the group header. When every earlier item in the group is selected, it stops on
     * that header, whose membership in mSelectedHeaderList is set to allSelected and, if notify is
     * set, redrawn.
     */
    private void checkHeadSelection(int position, boolean selected, boolean notify) {
        int i = position + 1;
        boolean allSelected = selected;
        while (isHeader(i) == false) {
            Media media = mMediaList.get(i);
            if (!mSelectedMediaList.contains(media)) {
                allSelected = false;
                break;
            }
            i++;
        }
        i = position - 1;
        while (isHeader(i) == false) {
            Media media = mMediaList.get(i);
            if (!mSelectedMediaList.contains(media)) {
                allSelected = false;
                break;
            }
            i--;
        }
        Media media = mMediaList.get(i);
        if (media != null) {
            if (allSelected) {
                if (!mSelectedHeaderList.contains(media)) {
                    mSelectedHeaderList.add(media);
                    if (notify) {
                        notifyItemChanged(i);
                    }
                }
            } else {
                if (mSelectedHeaderList.contains(media)) {
                    mSelectedHeaderList.remove(media);
                    if (notify) {
                        notifyItemChanged(i);
                    }
                }
            }
        }
    }

    /**
     * Acts only in select mode. It flips the header and gives every item up to the next header or
     * the list end the same state, redrawing each. Deselecting a whole group can leave the
     * selection empty and end select mode.
     */
    private void mediaHeaderClicked(View view, int position) {
        if (mSelectMode) {
            boolean select;
            Media header = mMediaList.get(position);
            if (mSelectedHeaderList.contains(header)) {
                mSelectedHeaderList.remove(header);
                select = false;
            } else {
                mSelectedHeaderList.add(header);
                select = true;
            }
            notifyItemChanged(position);
            for (int i = position + 1; i < mMediaList.size() && isHeader(i) == false; i++) {
                Media media = mMediaList.get(i);
                if (select && (!mSelectedMediaList.contains(media))) {
                    mSelectedMediaList.add(media);
                }
                if ((!select) && mSelectedMediaList.contains(media)) {
                    mSelectedMediaList.remove(media);
                }
                notifyItemChanged(i);
            }
            if (mSelectedMediaList.isEmpty()) {
                mSelectMode = false;
            }

            if (mListener != null) {
                mListener.onSelectedChanged(mSelectedMediaList);
            }
        }
    }

    /**
     * A long press on a header enters select mode and then selects the whole group through the tap
     * path; in select mode it does nothing.
     */
    private void mediaHeaderLongClicked(View view, int position) {
        if (!mSelectMode) {
            mSelectMode = true;
            mediaHeaderClicked(view, position);
        }
    }

    /**
     * Holder for a real media card. Its listeners read getAdapterPosition at click time instead of
     * keeping the position from binding.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;
        private TextView mInfoTextView;
        private ImageView mImagePlay;
        private ImageView mImageBurst;
        private View mImageSelector;
        private ImageView mImageSelectorImage;
        private CardView mMediaCardView;

        public MediaViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.media_cardview_image);
            mInfoTextView = (TextView) itemView.findViewById(R.id.media_text_info);
            mImagePlay = (ImageView) itemView.findViewById(R.id.media_image_play);
            mImageBurst = (ImageView) itemView.findViewById(R.id.media_image_burst);
            mImageSelector = itemView.findViewById(R.id.media_cardview_selector);
            mImageSelectorImage = (ImageView) itemView.findViewById(R.id.media_cardview_selector_img);
            mMediaCardView = (CardView) itemView.findViewById(R.id.media_item_cardview);
            // The card height is fixed to the column width, while its width follows the grid cell.
            mMediaCardView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, mColWidth));
            mMediaCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaItemClicked(v, getAdapterPosition());
                }
            });
            mMediaCardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mediaItemLongClicked(v, getAdapterPosition());
                    return true;
                }
            });
        }

        public void setMedia(Media media) {
            // The mime type picks the overlay: video shows its duration and a play icon, a type
            // ending in burst shows the burst icon, and anything else shows neither. The video
            // check runs first.
            if (media.getMimeType().startsWith("video")) {
                mInfoTextView.setText(durationToStr(media.getVideoDuration()));
                mInfoTextView.setVisibility(View.VISIBLE);
                mImagePlay.setVisibility(View.VISIBLE);
                mImageBurst.setVisibility(View.INVISIBLE);
            } else if (media.getMimeType().endsWith("burst")) {
                mImageBurst.setVisibility(View.VISIBLE);
                mInfoTextView.setVisibility(View.INVISIBLE);
                mImagePlay.setVisibility(View.INVISIBLE);
            } else {
                mImageBurst.setVisibility(View.INVISIBLE);
                mInfoTextView.setVisibility(View.INVISIBLE);
                mImagePlay.setVisibility(View.INVISIBLE);
            }
            // The selector overlay follows mSelectedMediaList, so notifyItemChanged after a
            // selection change rebinds it here.
            if (mSelectedMediaList.contains(media)) {
                mImageSelector.setVisibility(View.VISIBLE);
                mImageSelectorImage.setVisibility(View.VISIBLE);
            } else {
                mImageSelector.setVisibility(View.INVISIBLE);
                mImageSelectorImage.setVisibility(View.INVISIBLE);
            }
            String file;
            // GIFs load from the media file itself; other types load from the path that
            // getThumbnailId returns. Either string gets the file scheme prefix.
            if (media.getMimeType().endsWith("gif")) {
                file = "file:" + media.getFilename();
            } else {
                file = "file:" + media.getThumbnailId();
            }
            // Decoded at mColWidth square and passed through RotateCenterCrop with the angle from
            // FJSysMedia.getNormalExifRotation, with disk caching off.
            Glide.with(mContext)
                    .load(file)
                    .placeholder(R.color.colorCameraLightTransparent)
                    .override(mColWidth, mColWidth)
                    .transform(new BitmapTransformation[]{new RotateCenterCrop(mContext,
                            FJSysMedia.getNormalExifRotation(media.getOrientation()))})
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mImageView);
        }

    }

    /**
     * Holder for a day header; only the header text view takes taps and long presses.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mHeader;
        private ImageView mHeaderSelector;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mHeader = (TextView) itemView.findViewById(R.id.media_cardview_header);
            mHeaderSelector = (ImageView) itemView.findViewById(R.id.media_cardview_header_selector_img);
            mHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaHeaderClicked(v, getAdapterPosition());
                }
            });
            mHeader.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mediaHeaderLongClicked(v, getAdapterPosition());
                    return true;
                }
            });
        }

        public void setMedia(Media media) {
            // The header datetime is a local midnight, so equals against mYesterday matches
            // exactly that day.
            Date date = new Date(media.getDatetime());

            if (DateUtils.isToday(media.getDatetime())) {
                mHeader.setText(R.string.date_today);
            } else if (date.equals(mYesterday)) {
                mHeader.setText(R.string.date_yesterday);
            } else {
                // Uses the shared mCalendar to read the year; headers from the current year leave
                // it out.
                mCalendar.setTime(date);
                if (mCalendar.get(Calendar.YEAR) == mThisYear) {
                    mHeader.setText(mSimpleDateFormat.format(media.getDatetime()));
                } else {
                    mHeader.setText(mSimpleDateFormatFull.format(media.getDatetime()));
                }
            }
            // Selector visibility comes from mSelectedHeaderList, which checkHeadSelection and
            // mediaHeaderClicked keep in step with the group's items.
            if (mSelectedHeaderList.contains(media)) {
                mHeaderSelector.setVisibility(View.VISIBLE);
            } else {
                mHeaderSelector.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Host callbacks: onViewMedia for a tap outside select mode, onSelectedChanged with the
     * adapter's own selection list after each change, and onRefreshComplete from refresh's worker
     * thread.
     */
    public interface MediaAdapterListener {
        void onViewMedia(View v, Media media);

        void onSelectedChanged(ArrayList<Media> selected);

        void onRefreshComplete();
    }
}
