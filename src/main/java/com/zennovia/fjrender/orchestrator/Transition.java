package com.zennovia.fjrender.orchestrator;

/**
 * Base of the video and audio transitions: the overlap with the previous clip in µs, and whether
 * the clip keeps its own track times (a background track laid from time 0) instead of following
 * the clip sequence.
 */
public class Transition {
    private final long mDuration;
    private boolean mUseTrackTimes;

    public Transition(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean isUseTrackTimes() {
        return mUseTrackTimes;
    }

    public void setUseTrackTimes(boolean useTrackTimes) {
        mUseTrackTimes = useTrackTimes;
    }
}
