/*
 * Holds a theme's settings: name, main, start and end video effects, a list of video transitions,
 * use and level of the sound track and original sound, and start and end titles with durations.
 * The nested Builder collects values through chained setters. build passes the builder to the
 * constructor, which copies every field. There are no setters, so a built Theme changes only
 * through its transitions list.
 */
package com.zennovia.fjrender.orchestrator;

import java.util.ArrayList;
import java.util.List;

public class Theme {
    private String mName;
    private VideoEffect mVideoEffect;
    private VideoEffect mStartVideoEffect;
    private VideoEffect mEndVideoEffect;
    /**
     * The same list object the builder held, not a copy; later addTransition calls on that builder
     * also change this theme's list.
     */
    private List<VideoTransitionEnum> mTransitions;
    private boolean mUseSoundTrack;
    private boolean mUseOriginalSound;
    private String mStartTitle;
    private String mEndTitle;
    private float mSoundTrackLevel;
    private float mOriginalSoundLevel;
    private long mStartTitleDuration;
    private long mEndTitleDuration;

    /**
     * Public, so any Builder can be passed in; two builds from one builder share a single
     * transitions list.
     */
    public Theme(Builder builder) {
        this.mName = builder.mName;
        this.mVideoEffect = builder.mVideoEffect;
        this.mStartVideoEffect = builder.mStartVideoEffect;
        this.mEndVideoEffect = builder.mEndVideoEffect;
        this.mTransitions = builder.mTransitions;
        this.mUseSoundTrack = builder.mUseSoundTrack;
        this.mSoundTrackLevel = builder.mSoundTrackLevel;
        this.mUseOriginalSound = builder.mUseOriginalSound;
        this.mOriginalSoundLevel = builder.mOriginalSoundLevel;
        this.mStartTitle = builder.mStartTitle;
        this.mEndTitle = builder.mEndTitle;
        this.mStartTitleDuration = builder.mStartTitleDuration;
        this.mEndTitleDuration = builder.mEndTitleDuration;
    }

    public String getName() {
        return mName;
    }

    public VideoEffect getVideoEffect() {
        return mVideoEffect;
    }

    public VideoEffect getStartVideoEffect() {
        return mStartVideoEffect;
    }

    public VideoEffect getEndVideoEffect() {
        return mEndVideoEffect;
    }

    /**
     * Returns the list itself; changes made through it are seen by the theme and the builder that
     * made it.
     */
    public List<VideoTransitionEnum> getTransitions() {
        return mTransitions;
    }

    public boolean useSoundTrack() {
        return mUseSoundTrack;
    }

    public boolean useOriginalSound() {
        return mUseOriginalSound;
    }

    public String getStartTitle() {
        return mStartTitle;
    }

    public String getEndTitle() {
        return mEndTitle;
    }

    public float getSoundTrackLevel() {
        return mSoundTrackLevel;
    }

    public float getOriginalSoundLevel() {
        return mOriginalSoundLevel;
    }

    public long getStartTitleDuration() {
        return mStartTitleDuration;
    }

    public long getEndTitleDuration() {
        return mEndTitleDuration;
    }

    /**
     * Unset fields keep Java defaults: null effects and titles, false flags, and levels and
     * durations of 0. Only the transitions list starts as a new empty list.
     */
    public static class Builder {
        private String mName;
        private VideoEffect mVideoEffect;
        private VideoEffect mStartVideoEffect;
        private VideoEffect mEndVideoEffect;
        private List<VideoTransitionEnum> mTransitions = new ArrayList<>();
        private boolean mUseSoundTrack;
        private boolean mUseOriginalSound;
        private String mStartTitle;
        private String mEndTitle;
        private float mSoundTrackLevel;
        private float mOriginalSoundLevel;
        private long mStartTitleDuration;
        private long mEndTitleDuration;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setVideoEffect(VideoEffect videoEffect) {
            mVideoEffect = videoEffect;
            return this;
        }

        public Builder setStartVideoEffect(VideoEffect videoEffect) {
            mStartVideoEffect = videoEffect;
            return this;
        }

        public Builder setEndVideoEffect(VideoEffect videoEffect) {
            mEndVideoEffect = videoEffect;
            return this;
        }

        /**
         * Appends to whichever list is current, including one passed to setTransitions.
         */
        public Builder addTransition(VideoTransitionEnum videoTransitionEnum) {
            mTransitions.add(videoTransitionEnum);
            return this;
        }

        /**
         * Stores the caller's own list reference. A null is stored as is, and a later
         * addTransition would then throw NullPointerException.
         */
        public Builder setTransitions(List<VideoTransitionEnum> transitionEnums) {
            mTransitions = transitionEnums;
            return this;
        }

        public Builder setUseSoundTrack(boolean useSoundTrack) {
            mUseSoundTrack = useSoundTrack;
            return this;
        }

        public Builder setUseOriginalSound(boolean useOriginalSound) {
            mUseOriginalSound = useOriginalSound;
            return this;
        }

        public Builder setStartTitle(String title) {
            mStartTitle = title;
            return this;
        }

        public Builder setEndTitle(String title) {
            mEndTitle = title;
            return this;
        }

        /**
         * No range check; the level is stored as given and is 0 unless set.
         */
        public Builder setSoundTrackLevel(float level) {
            mSoundTrackLevel = level;
            return this;
        }

        public Builder setOriginalSoundLevel(float level) {
            mOriginalSoundLevel = level;
            return this;
        }

        public Builder setStartTitleDuration(long duration) {
            mStartTitleDuration = duration;
            return this;
        }

        public Builder setEndTitleDuration(long duration) {
            mEndTitleDuration = duration;
            return this;
        }

        /**
         * Each call creates a new Theme from the builder's current values.
         */
        public Theme build() {
            return new Theme(this);
        }
    }
}
