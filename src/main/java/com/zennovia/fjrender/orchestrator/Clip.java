/*
 * Shared state of a media clip on a timeline: source file, tag, order, timing, crop range,
 * transition length and progress flags. Three constructors create a file-backed clip, a blank clip
 * of a set duration, or a clip known only by its tag. Clips sort by order.
 */
package com.zennovia.fjrender.orchestrator;

import android.support.annotation.NonNull;

import java.io.File;

public class Clip implements Comparable {
    /**
     * No constructor here sets it; subclasses assign it, as AudioClip sets audio.
     */
    protected String mMime;
    protected File mFile;
    protected String mTag;
    protected int mOrder;
    protected long mDuration;
    protected long mStartTime;
    protected long mEndTime;
    protected boolean mPrimary;
    /**
     * Only the duration constructor and setBlank set this to true.
     */
    private boolean mBlank = false;
    protected boolean mStarted;
    protected boolean mFinished;
    protected long mCropStartTime;
    protected long mCropEndTime;
    protected long mTransitionDuration;

    /**
     * Only the crop range is given; duration, start and end times stay 0 until set.
     */
    public Clip(File file, String tag, int order, long cropStartTime, long cropEndTime) {
        mFile = file;
        mTag = tag;
        mOrder = order;
        mCropStartTime = cropStartTime;
        mCropEndTime = cropEndTime;
        mStarted = false;
        mFinished = false;
        mBlank = false;
    }

    /**
     * Every other field keeps its default: null file and mime, order 0, not blank.
     */
    public Clip(String tag) {
        this.mTag = tag;
    }

    /**
     * A blank clip has no file; its length comes from the duration rather than a crop range.
     */
    public Clip(String tag, int order, long duration) {
        mTag = tag;
        mOrder = order;
        mDuration = duration;
        mBlank = true;
    }

    public File getFile() {
        return mFile;
    }

    public void setFile(File mFile) {
        this.mFile = mFile;
    }

    public String getTag() {
        return mTag;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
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

    public long getCropStartTime() {
        return mCropStartTime;
    }

    public void setCropStartTime(long mCropStartTime) {
        this.mCropStartTime = mCropStartTime;
    }

    public long getCropEndTime() {
        return mCropEndTime;
    }

    public void setCropEndTime(long mCropEndTime) {
        this.mCropEndTime = mCropEndTime;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void setStarted(boolean mStarted) {
        this.mStarted = mStarted;
    }

    public boolean isPrimary() {
        return mPrimary;
    }

    public void setPrimary(boolean primary) {
        this.mPrimary = primary;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void setFinished(boolean mFinished) {
        this.mFinished = mFinished;
    }

    public long getTransitionDuration() {
        return mTransitionDuration;
    }

    public void setTransitionDuration(long mTransitionDuration) {
        this.mTransitionDuration = mTransitionDuration;
    }

    public String getMime() {
        return mMime;
    }

    public boolean isBlank() {
        return mBlank;
    }

    public void setBlank(boolean blank) {
        this.mBlank = blank;
    }

    /**
     * Ascending by order using explicit comparisons rather than subtraction, so it cannot
     * overflow; equal orders give 0. A non-Clip argument throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        return mOrder > ((Clip) another).getOrder() ? 1 : (mOrder < ((Clip) another).getOrder() ? -1 : 0);
    }


}
