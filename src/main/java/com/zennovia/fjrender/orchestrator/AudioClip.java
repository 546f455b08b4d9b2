/*
 * A clip of audio type with a mix level, a tag linking it to a video clip, an always-secondary
 * flag and an optional audio transition.
 */
package com.zennovia.fjrender.orchestrator;

import java.io.File;

public class AudioClip extends Clip {
    private static final String MIME = "audio";
    private float mLevel;
    private boolean mAlwaysSecondary;
    private String mVideoTag;
    private AudioTransition mTransition;

    public AudioClip(File file, String tag, int order, long cropStartTime, long cropEndTime) {
        super(file, tag, order, cropStartTime, cropEndTime);
        mMime = MIME;
        // Level starts at 1 and changes only through setLevel.
        mLevel = 1f;
    }

    public AudioClip(String tag, int order, long duration) {
        super(tag, order, duration);
        mMime = MIME;
        mLevel = 1f;
    }

    /**
     * Sets no file, order or crop range; only the tags are stored.
     */
    public AudioClip(String tag, String videoTag) {
        super(tag);
        mVideoTag = videoTag;
        mMime = MIME;
        mLevel = 1f;
    }

    public String getVideoTag() {
        return mVideoTag;
    }

    public void setVideoTag(String videoTag) {
        this.mVideoTag = videoTag;
    }

    public AudioTransition getTransition() {
        return mTransition;
    }

    /**
     * Copies the transition's duration into the clip. Passing null clears the transition but keeps
     * the previous duration.
     */
    public void setTransition(AudioTransition mTransition) {
        this.mTransition = mTransition;
        if (this.mTransition != null) {
            this.setTransitionDuration(this.mTransition.getDuration());
        }
    }

    public float getLevel() {
        return mLevel;
    }

    public void setLevel(float mLevel) {
        this.mLevel = mLevel;
    }

    public boolean isAlwaysSecondary() {
        return mAlwaysSecondary;
    }

    public void setAlwaysSecondary(boolean alwaysSecondary) {
        this.mAlwaysSecondary = alwaysSecondary;
    }
}
