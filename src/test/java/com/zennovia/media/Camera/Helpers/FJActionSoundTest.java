package com.zennovia.media.Camera.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.zennovia.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FJActionSoundTest {
    @Test
    public void playsTheCountdownSoundsOnceLoaded() {
        FJActionSound sound = new FJActionSound(RuntimeEnvironment.getApplication());
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sound, "mSoundPool"));
        sound.play(0);
        assertFalse(pool.wasResourcePlayed(R.raw.countdown_tick));
        sound.load(0);
        sound.load(1);
        sound.play(0);
        sound.play(0);
        sound.play(1);
        assertEquals(2, pool.getResourcePlaybacks(R.raw.countdown_tick).size());
        assertTrue(pool.wasResourcePlayed(R.raw.countdown_last));
        sound.release();
    }
}
