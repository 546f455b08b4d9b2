package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zennovia.camera.R;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * A button over a list of options, each a value with an icon and an optional caption. It shows
 * the icon of its value. A tap moves to the next option; a button with a popup panel opens the
 * panel instead, where a popup that lists the options lets the user pick one. Choosing disables
 * the button until setEnable, which its owner calls once the change is applied. Captions and the
 * background text are drawn under the icon.
 */
public class ChooseOptionButton<T> extends ImageView implements FJView, View.OnClickListener {

    public interface ChooseOptionButtonListener<T> {
        /**
         * The value was chosen and is shown.
         */
        void onChooseOption(View view, T option);

        /**
         * Posted after onChooseOption, once the choice is done (a popup is closing).
         */
        void onChooseOptionEnd(View view, T option);
    }

    private final ArrayList<T> mValues = new ArrayList<>();
    private final ArrayList<Integer> mIcons = new ArrayList<>();
    private final ArrayList<String> mCaptions = new ArrayList<>();
    private final ArrayList<View> mOptionViews = new ArrayList<>();
    private T mValue;
    private String mBackgroundText;
    private ChooseOptionButtonListener<T> mListener;
    private ViewGroup mPanel;
    private ViewGroup mPopup;
    private boolean mPopupOptions;
    private Paint mTextPaint;

    public ChooseOptionButton(Context context) {
        super(context);
        init();
    }

    public ChooseOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChooseOptionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnClickListener(this);
        setScaleType(ScaleType.CENTER);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(FJSysUI.SpToPixels(getContext(), 10));
    }

    public void addOption(T value, int drawable, String caption) {
        mValues.add(value);
        mIcons.add(drawable);
        mCaptions.add(caption);
    }

    /**
     * Shows the option of value; a value that was not added keeps the current icon.
     */
    public void setValue(T value) {
        mValue = value;
        int index = mValues.indexOf(value);
        if (index >= 0)
            setImageResource(mIcons.get(index));
        for (View item : mOptionViews)
            item.setSelected(Objects.equals(((ChooseOptionButton<?>) item).mValue, value));
        invalidate();
    }

    /**
     * Draws the current value again.
     */
    public void refresh() {
        setValue(mValue);
    }

    /**
     * Enabled again and showing its value, as once a choice is done.
     */
    public void reset() {
        setEnable();
        refresh();
    }

    public void setChooseOptionButtonListener(ChooseOptionButtonListener<T> listener) {
        mListener = listener;
    }

    /**
     * A fixed caption, drawn instead of the options' captions.
     */
    public void setBackgroundText(String text) {
        mBackgroundText = text;
        invalidate();
    }

    public void setEnable() {
        post(new Runnable() {
            @Override
            public void run() {
                setEnabled(true);
                setImageAlpha(255);
            }
        });
    }

    public void setDisable() {
        post(new Runnable() {
            @Override
            public void run() {
                setEnabled(false);
                setImageAlpha(96);
            }
        });
    }

    /**
     * Puts the button in the next free cell of panel, an options panel two buttons wide.
     */
    public void setParent(ViewGroup panel) {
        mPanel = panel;
        int size = getResources().getDimensionPixelSize(R.dimen.option_button_size);
        panel.addView(this, cellParams(panel.getChildCount(), size));
    }

    /**
     * Puts the button in panel and gives it the popup panel popupPanelId beside the panel: the one
     * already in the panel's parent, else a new one. With popupOptions the popup lists the options
     * (see preparePopup); otherwise it holds its own controls.
     */
    public void setParent(ViewGroup panel, int popupPanelId, boolean popupOptions) {
        setParent(panel);
        ViewGroup root = (ViewGroup) panel.getParent();
        mPopup = (ViewGroup) root.findViewById(popupPanelId);
        if (mPopup == null) {
            mPopup = new RelativeLayout(getContext());
            mPopup.setId(popupPanelId);
            mPopup.setBackgroundResource(R.color.option_popup_background);
            mPopup.setVisibility(GONE);
            root.addView(mPopup, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mPopupOptions = popupOptions;
    }

    /**
     * Fills the popup with one view per option; tapping one chooses it and closes the popup.
     */
    public void preparePopup() {
        if (mPopup == null || !mPopupOptions)
            return;
        mPopup.removeAllViews();
        mOptionViews.clear();
        int size = getResources().getDimensionPixelSize(R.dimen.option_button_size);
        for (int i = 0; i < mValues.size(); i++) {
            final T value = mValues.get(i);
            ChooseOptionButton<T> item = new ChooseOptionButton<>(getContext());
            item.addOption(value, mIcons.get(i), mCaptions.get(i));
            item.setValue(value);
            item.setBackgroundResource(R.drawable.option_selected_background);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    closePopup(true);
                    choose(value);
                }
            });
            mPopup.addView(item, cellParams(i, size));
            mOptionViews.add(item);
        }
        ViewGroup.LayoutParams lp = mPopup.getLayoutParams();
        lp.width = Math.min(2, mValues.size()) * size;
        lp.height = (mValues.size() + 1) / 2 * size;
        setValue(mValue);
    }

    public Collection<View> getOptionViews() {
        return mOptionViews;
    }

    public boolean hasPopups() {
        return mPopup != null;
    }

    public void closePopup(boolean animate) {
        final ViewGroup popup = mPopup;
        if (popup == null)
            return;
        if (animate) {
            if (popup.getVisibility() == VISIBLE)
                FJSysUI.HideRevealView(popup.getWidth(), popup.getHeight() / 2, popup, null, 200);
        } else {
            popup.post(new Runnable() {
                @Override
                public void run() {
                    popup.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * Places the popup against the left side of the options panel, centred on it.
     */
    public void refreshPopupPosition() {
        if (mPopup == null || mPanel == null)
            return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mPopup.getLayoutParams();
        ViewGroup.MarginLayoutParams panelLp = (ViewGroup.MarginLayoutParams) mPanel.getLayoutParams();
        lp.leftMargin = panelLp.leftMargin - Math.max(lp.width, 0);
        lp.topMargin = panelLp.topMargin + (lp.height > 0 ? Math.max(0, (mPanel.getHeight() - lp.height) / 2) : 0);
        mPopup.requestLayout();
    }

    @Override
    public void onClick(View view) {
        if (mPopup != null) {
            if (mPopup.getVisibility() == VISIBLE) {
                closePopup(true);
            } else {
                refreshPopupPosition();
                FJSysUI.ShowRevealView(Math.max(mPopup.getLayoutParams().width, 0),
                        mPopup.getHeight() / 2, mPopup, null, 300);
            }
        } else if (!mValues.isEmpty()) {
            choose(mValues.get((mValues.indexOf(mValue) + 1) % mValues.size()));
        }
    }

    /**
     * Chooses option as a tap on it does: the button shows it, is disabled until setEnable and
     * tells its listener. An option that was not added is not chosen.
     */
    public void choose(final T option) {
        if (!mValues.contains(option))
            return;
        setDisable();
        setValue(option);
        if (mListener != null) {
            mListener.onChooseOption(this, option);
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.onChooseOptionEnd(ChooseOptionButton.this, option);
                }
            });
        }
    }

    private static ViewGroup.MarginLayoutParams cellParams(int index, int size) {
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(size, size);
        lp.leftMargin = index % 2 * size;
        lp.topMargin = index / 2 * size;
        return lp;
    }

    /**
     * Sets the CoordinatorLayout gravity; moving between top and not-top swaps the top and bottom
     * margins, so the gap follows the anchored edge.
     */
    public void setGravity(int gravity) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) getLayoutParams();
        if (params.gravity != gravity) {
            if ((params.gravity & Gravity.TOP) == Gravity.TOP != ((gravity & Gravity.TOP) == Gravity.TOP)) {
                int temp = params.topMargin;
                params.topMargin = params.bottomMargin;
                params.bottomMargin = temp;
            }
            params.gravity = gravity;
            requestLayout();
        }
    }

    /**
     * Placed by its layout or panel; the bounds are not used.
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int index = mValues.indexOf(mValue);
        String caption = mBackgroundText != null ? mBackgroundText : index >= 0 ? mCaptions.get(index) : null;
        if (caption != null)
            canvas.drawText(caption, getWidth() / 2f, getHeight() - mTextPaint.descent() - getPaddingBottom(), mTextPaint);
    }
}
