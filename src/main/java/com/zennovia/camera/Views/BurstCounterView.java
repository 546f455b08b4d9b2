package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zennovia.camera.R;
import com.zennovia.ui.Interfaces.FJView;

/**
 * The number of photos taken so far in a burst, in a circle over the main button. It hides itself
 * when no count came for a second, and the next burst counts from the start again.
 */
public class BurstCounterView extends View implements FJView {

    private static final long HIDE_DELAY_MS = 1000;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;
    private final Runnable mHideAction = new Runnable() {
        @Override
        public void run() {
            mCount = 0;
            setVisibility(GONE);
        }
    };

    public BurstCounterView(Context context) {
        super(context);
        init();
    }

    public BurstCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BurstCounterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setVisibility(GONE);
        mCirclePaint.setColor(getResources().getColor(R.color.colorCameraBasicDoubleTransparentDark));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Centres the counter on the main button area, size (screen coordinates whose top is this
     * layout's top); the second argument is not used.
     */
    @Override
    public void setPosition(final Rect size, int rotation) {
        post(new Runnable() {
            @Override
            public void run() {
                int side = getResources().getDimensionPixelSize(R.dimen.fab_btx_M);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                lp.width = side;
                lp.height = side;
                lp.leftMargin = size.centerX() - side / 2;
                lp.topMargin = size.centerY() - side / 2;
                setLayoutParams(lp);
            }
        });
    }

    @Override
    public void show(final boolean animate) {
        post(new Runnable() {
            @Override
            public void run() {
                if (getVisibility() != VISIBLE)
                    ShowHideAnimation.show(BurstCounterView.this, animate);
            }
        });
    }

    @Override
    public void hide(boolean animate) {
        post(mHideAction);
    }

    /**
     * Shows count, the photo just taken; without a count, one more than shown.
     */
    public void updateCounter(final Integer count) {
        post(new Runnable() {
            @Override
            public void run() {
                mCount = count != null ? count : mCount + 1;
                invalidate();
                removeCallbacks(mHideAction);
                postDelayed(mHideAction, HIDE_DELAY_MS);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mCirclePaint);
        mTextPaint.setTextSize(radius);
        canvas.drawText(String.valueOf(mCount), getWidth() / 2f,
                getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
