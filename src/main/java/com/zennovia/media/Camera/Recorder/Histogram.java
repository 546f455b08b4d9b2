/*
 * Holds the results of a histogram analysis: a 256-entry array of sums, a maximum and a count,
 * counts for the tonal bands from shadow clipping through blacks, shadows, midtones, highlights
 * and whites to highlight clipping, a flash prediction and a text analysis. Nothing here computes
 * these values; other code fills them through the setters and the sums array.
 */
package com.zennovia.media.Camera.Recorder;

public class Histogram {
    /**
     * Has no setter; getSums returns this array itself, so callers fill the sums in place, at
     * indices 0 to 255.
     */
    private int[] mSums;
    private int mMax;
    private int mCount;
    private int mShadowClipping;
    private int mBlacks;
    private int mShadows;
    private int mMidtones;
    private int mHighlights;
    private int mWhites;
    private int mHighlightClipping;

    public int[] getSums() {
        return mSums;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public int getShadowClipping() {
        return mShadowClipping;
    }

    public void setShadowClipping(int shadowClipping) {
        mShadowClipping = shadowClipping;
    }

    public int getBlacks() {
        return mBlacks;
    }

    public void setBlacks(int blacks) {
        mBlacks = blacks;
    }

    public int getShadows() {
        return mShadows;
    }

    public void setShadows(int shadows) {
        mShadows = shadows;
    }

    public int getMidtones() {
        return mMidtones;
    }

    public void setMidtones(int midtones) {
        mMidtones = midtones;
    }

    public int getHighlights() {
        return mHighlights;
    }

    public void setHighlights(int highlights) {
        mHighlights = highlights;
    }

    public int getWhites() {
        return mWhites;
    }

    public void setWhites(int whites) {
        mWhites = whites;
    }

    public int getHighlightClipping() {
        return mHighlightClipping;
    }

    public void setHighlightClipping(int highlightClipping) {
        mHighlightClipping = highlightClipping;
    }

    private FlashPrediction mFlashPrediction;

    public FlashPrediction getFlashPrediction() {
        return mFlashPrediction;
    }

    public void setFlashPrediction(FlashPrediction flashPrediction) {
        mFlashPrediction = flashPrediction;
    }

    private String mAnalysis;

    public String getAnalysis() {
        return mAnalysis;
    }

    public void setAnalysis(String analysis) {
        this.mAnalysis = analysis;
    }

    /**
     * Two-valued verdict, ON or OFF, stored with the histogram; it stays null until a setter
     * assigns it.
     */
    public enum FlashPrediction{
        ON,
        OFF
    }

    /**
     * Allocates only the sums array; every count starts at zero, and the flash prediction and
     * analysis start as null.
     */
    public Histogram(){
        mSums = new int[256];
    }
}
