/*
 * Wraps a single SoundPool that holds the two countdown sounds, addressed by their index in
 * SOUNDS. A sound must be loaded before play does anything with it, and release ends the pool.
 */
package com.zennovia.media.Camera.Helpers;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.zennovia.camera.R;

/**
 * The countdown sounds: 0 ticks each second, 1 marks the last second. Each is loaded once and
 * played as soon as it is loaded.
 */
public class FJActionSound {
    private static final int[] SOUNDS = {R.raw.countdown_tick, R.raw.countdown_last};

    private final Context mContext;
    private final SoundPool mSoundPool;
    /**
     * A zero entry means that index is not loaded yet, so a second load of the same index does
     * nothing.
     */
    private final int[] mSoundIds = new int[SOUNDS.length];

    public FJActionSound(Context context) {
        mContext = context;
        // With only one stream, starting a new sound can cut off one still playing.
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
    }

    public void load(int sound) {
        if (mSoundIds[sound] == 0)
            mSoundIds[sound] = mSoundPool.load(mContext, SOUNDS[sound], 1);
    }

    public void play(int sound) {
        // Plays at full volume on both channels, priority 1, with no loop and at normal rate.
        if (mSoundIds[sound] != 0)
            mSoundPool.play(mSoundIds[sound], 1f, 1f, 1, 0, 1f);
    }

    public void release() {
        mSoundPool.release();
    }
}
