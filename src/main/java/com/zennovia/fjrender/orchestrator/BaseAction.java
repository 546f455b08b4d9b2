/*
 * Base for timed actions. An action is either placed at absolute start and end times, or attached
 * by tag to a clip with an alignment and duration. It can name other actions by tag to come before
 * or after it. Actions sort by priority.
 */
package com.zennovia.fjrender.orchestrator;

import android.support.annotation.NonNull;

public class BaseAction implements Comparable {
    /**
     * Alignment values are bit flags, so ALIGN_START_END (1 | 2 = 3) contains both ALIGN_START and
     * ALIGN_END.
     */
    public static final int ALIGN_NONE = 0;
    public static final int ALIGN_START = 1;
    public static final int ALIGN_END = 2;
    public static final int ALIGN_START_END = ALIGN_START | ALIGN_END;
    protected String mTag;
    protected long mDuration;
    protected long mStartTime;
    protected long mEndTime;
    /**
     * Defaults to 0 and is the only key compareTo uses.
     */
    protected int mPriority = 0;
    protected int mAlignment = ALIGN_NONE;
    protected String mAttachClipTag;
    protected String mBeforeActionTag;
    protected String mAfterActionTag;


    public BaseAction(String tag) {
        this.mTag = tag;
    }

    public BaseAction(String tag, long startTime, long endTime) {
        this(tag);
        mStartTime = startTime;
        mEndTime = endTime;
    }

    /**
     * Start and end times stay 0 here.
     */
    public BaseAction(String tag, int alignment, String attachClipTag, long duration) {
        this(tag);
        mAlignment = alignment;
        mAttachClipTag = attachClipTag;
        mDuration = duration;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long mStartTime) {
        this.mStartTime = mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public int getAlignment() {
        return mAlignment;
    }

    public void setAlignment(int mAlignment) {
        this.mAlignment = mAlignment;
    }

    public void setAttachClipTag(String attachClipTag) {
        this.mAttachClipTag = attachClipTag;
    }

    public String getAttachClipTag() {
        return mAttachClipTag;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getAfterActionTag() {
        return mAfterActionTag;
    }

    public void setAfterActionTag(String afterActionTag) {
        this.mAfterActionTag = afterActionTag;
    }

    public String getBeforeActionTag() {
        return mBeforeActionTag;
    }

    public void setBeforeActionTag(String beforeActionTag) {
        this.mBeforeActionTag = beforeActionTag;
    }

    /**
     * Ascending by priority, returning -1, 0 or 1; priorities 2 and 5 give -1. A non-BaseAction
     * argument throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        return Integer.signum(this.mPriority - ((BaseAction) another).mPriority);
    }
}
