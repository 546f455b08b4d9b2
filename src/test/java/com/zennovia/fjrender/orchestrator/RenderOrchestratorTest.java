/*
 * Checks the render orchestrator's timelines and the PCM audio processors under Robolectric. The
 * first test builds the pieces of a movie and asserts what `prepare()` worked out: every span,
 * which actions are live at given times, the listener's start events, and how frame times map to
 * presentation time once the second clip takes over. The pieces are two video clips joined by a
 * slide transition, their audio clips, a background track and three actions. The other tests feed
 * hand-built 16-bit little-endian buffers through the mixer, DRC, fade-out, mono-to-stereo and
 * resampler processors and read single samples back.
 */
package com.zennovia.fjrender.orchestrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.renderscript.RenderScript;

import com.zennovia.fjrender.audioprocessors.AudioProcessorDRC;
import com.zennovia.fjrender.audioprocessors.AudioProcessorFadeOut;
import com.zennovia.fjrender.audioprocessors.AudioProcessorMixer;
import com.zennovia.fjrender.audioprocessors.AudioProcessorMono2Stereo;
import com.zennovia.fjrender.audioprocessors.AudioProcessorResampler;
import com.zennovia.fjrender.audioprocessors.BaseAudioProcessor;
import com.zennovia.fjrender.scripts.ScriptBrightness;
import com.zennovia.fjrender.scripts.ScriptTransSlide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** The orchestrator's timelines and the audio processors. */
@RunWith(RobolectricTestRunner.class)
public class RenderOrchestratorTest {

    /**
     * Formats a clip's computed times as "start-end", so several spans can be checked in one
     * string comparison.
     */
    private static String span(Clip clip) {
        return clip.getStartTime() + "-" + clip.getEndTime();
    }

    private static String span(BaseAction action) {
        return action.getStartTime() + "-" + action.getEndTime();
    }

    /**
     * Joins the tags with single spaces; trim drops the trailing one, and an empty list gives an
     * empty string.
     */
    private static String tags(List<? extends BaseAction> actions) {
        StringBuilder sb = new StringBuilder();
        for (BaseAction action : actions) sb.append(action.getTag()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void clipsTransitionsAndActionsGetTheirPresentationTimes() {
        // a lasts 3,000,000 µs and b 2,000,000 µs; b's 500,000 µs transition makes b start that
        // much before a ends.
        VideoClip a = new VideoClip("a", 1, 3000000);
        VideoClip b = new VideoClip("b", 2, 2000000);
        b.setTransition(new VideoTransition(500000, new ScriptTransSlide(64, 48)));
        AudioClip aAudio = new AudioClip("a_audio", "a");
        AudioClip bAudio = new AudioClip("b_audio", "b");
        // The music lasts 5,000,000 µs, longer than the 4,500,000 µs video total, yet its asserted
        // span stays 0-5000000 because its transition keeps track times.
        AudioClip music = new AudioClip("music", 3, 5000000);
        AudioTransition backgroundTrack = new AudioTransition(0, new AudioProcessorDRC(AudioProcessorDRC.Method.Linear));
        backgroundTrack.setUseTrackTimes(true);
        music.setTransition(backgroundTrack);
        music.setAlwaysSecondary(true);
        ScriptBrightness fadeIn = new ScriptBrightness(64, 48);
        fadeIn.setFade(ScriptBrightness.FADE_IN);
        ScriptBrightness brightness = new ScriptBrightness(64, 48);
        // Set before the script exists, as ThemeManager does for the Brightness effect.
        brightness.setParams(1.0f, -0.5f);
        // Its asserted span is 70 video frames: 70 × 33,333 = 2,333,310 µs.
        VideoAction fadeInAction = new VideoAction("fade_in", fadeIn, 1, null, 0);
        VideoAction dimAction = new VideoAction("dim_b", brightness, 3, "b", 0);
        // The last argument, 1,000,000 µs, equals the length of the asserted fade-out window,
        // 3,500,000 to 4,500,000.
        AudioAction fadeOutAction = new AudioAction("fade_out", new AudioProcessorFadeOut(1000000), 2, null, 1000000);
        // Clips and actions are added out of timeline order (b before a, music first), and the
        // assertions below still put a at 0 and b after it.
        RenderOrchestrator orchestrator = new RenderOrchestrator.Builder()
                .setRenderScript(RenderScript.create(RuntimeEnvironment.getApplication()), 64, 48)
                .addVideoClip(b).addVideoClip(a)
                .addAudioClip(music).addAudioClip(bAudio).addAudioClip(aAudio)
                .addAction(dimAction).addAction(fadeOutAction).addAction(fadeInAction)
                .build();
        List<String> events = new ArrayList<>();
        orchestrator.setOrchestratorListener(new RenderOrchestrator.OrchestratorListener() {
            public void onStartVideoClip(VideoClip clip) { events.add("start " + clip.getTag()); }
            public void onStopVideoClip(VideoClip clip) { }
            public void onVideoClipsFinished() { events.add("video finished"); }
            public void onStartAudioClip(AudioClip clip) { events.add("start " + clip.getTag()); }
            public void onStopAudioClip(AudioClip clip) { }
            public void onAudioClipsFinished() { events.add("audio finished"); }
            public void onPrimaryAudioClipChanged(AudioClip clip) { }
            public void onPrimaryVideoClipChanged(VideoClip clip) { }
        });
        orchestrator.prepare();

        // b overlaps a by its transition; the last clip ends at the total (one frame is 33,333 µs).
        assertEquals(4500000, orchestrator.getVideoTotalDuration());
        // 4,500,000 = 3,000,000 + 2,000,000 − 500,000. a ends one frame short of 3,000,000, at
        // 2,966,667, and b starts at 3,000,000 − 500,000 = 2,500,000. Likewise a_audio ends one
        // 21,333 µs audio frame before 2,500,000, at 2,478,667.
        assertEquals("0-2966667 2500000-4500000", span(a) + " " + span(b));
        // Audio follows its videos back to back (one frame is 21,333 µs); the music keeps track times.
        assertEquals("0-2478667 2500000-4500000 0-5000000", span(aAudio) + " " + span(bAudio) + " " + span(music));
        // Fade-in: 70 frames from the start; dim_b spans b; the audio fade-out the last second.
        assertEquals("0-2333310 2500000-4500000 3500000-4500000",
                span(fadeInAction) + " " + span(dimAction) + " " + span(fadeOutAction));
        // At 1,000,000 only fade_in is live. At 3,000,000 fade_in has ended (at 2,333,310) and
        // only dim_b over b remains. At 4,000,000 only the audio fade-out is live.
        assertEquals("fade_in", tags(orchestrator.getVideoActionsForTime(1000000)));
        assertEquals("dim_b", tags(orchestrator.getVideoActionsForTime(3000000)));
        assertEquals("fade_out", tags(orchestrator.getAudioActionsForTime(4000000)));

        // Starting at 0 fires the starts of a, its audio and the music, but not b, whose span
        // begins at 2,500,000.
        orchestrator.start(0);
        assertEquals("[start a, start a_audio, start music]", events.toString());
        // a's frame at 2.5 s starts b, which takes over the timeline; a's later frames share b's time.
        assertEquals(2500000, orchestrator.getVideoPresentationTime(a, 2500000));
        assertEquals("[start a, start a_audio, start music, start b]", events.toString());
        // b's local 100,000 is shifted by b's start: 2,500,000 + 100,000 = 2,600,000. a's frame at
        // 2,633,333 comes out at the same 2,600,000.
        assertEquals(2600000, orchestrator.getVideoPresentationTime(b, 100000));
        assertEquals(2600000, orchestrator.getVideoPresentationTime(a, 2633333));
        orchestrator.destroy();
    }

    /**
     * Writes the samples little-endian from position 0, then flips. The limit then marks the
     * written bytes, and the spare capacity is left for processors that return more bytes than
     * they receive.
     */
    private static ByteBuffer pcm(int capacity, int... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) buffer.putShort((short) sample);
        buffer.flip();
        return buffer;
    }

    /**
     * Sets both input levels to 1, so the expected outputs below are plain sums.
     */
    private static BaseAudioProcessor atFullLevels(BaseAudioProcessor processor) {
        processor.setPrimaryLevel(1);
        processor.setSecondaryLevel(1);
        return processor;
    }

    @Test
    public void audioProcessorsWorkOnPcmBuffers() {
        // Mixer: sums saturate instead of wrapping.
        ByteBuffer mixed = pcm(4, 30000, -30000);
        // 30,000 + 10,000 = 40,000 clamps to 32,767, and −40,000 clamps to −32,768; the result is
        // written into the first buffer.
        atFullLevels(new AudioProcessorMixer()).process(mixed, pcm(4, 10000, -10000));
        assertEquals("32767 -32768", mixed.getShort(0) + " " + mixed.getShort(2));
        // DRC: a sum beyond 0.6 of full scale is compressed into range; a quiet one passes.
        ByteBuffer compressed = pcm(4, 30000, 1000);
        // 30,000 + 30,000 = 60,000 lies above 0.6 of full scale (about 19,661) and comes out as
        // 31,185; 1,000 + 0 stays 1,000.
        atFullLevels(new AudioProcessorDRC(AudioProcessorDRC.Method.Linear)).process(compressed, pcm(4, 30000, 0));
        assertEquals("31185 1000", compressed.getShort(0) + " " + compressed.getShort(2));
        // Fade-out over 100 µs at 44.1 kHz: about 24 µs less volume per frame, down to silence.
        ByteBuffer faded = pcm(24, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000);
        // The second buffer is null, so the fade-out works on the first alone. Its 24 bytes are
        // six 4-byte frames, and the loop reads the first sample of each: 10,000 falling by 2,500
        // per frame to 0 at the fifth.
        new AudioProcessorFadeOut(100).process(faded, null);
        StringBuilder left = new StringBuilder();
        for (int i = 0; i < 24; i += 4) left.append(faded.getShort(i)).append(' ');
        assertEquals("10000 7500 5000 2500 0 0", left.toString().trim());
        // Mono to stereo: each sample twice, the limit doubled.
        int[] mono = new int[1024];
        for (int i = 0; i < mono.length; i++) mono[i] = i;
        ByteBuffer stereo = pcm(4096, mono);
        // 1,024 mono samples (2,048 bytes) become 1,024 stereo frames, 4,096 bytes, filling the
        // capacity. The last frame, at byte 4,092, holds sample 1,023 twice.
        assertEquals(4096, new AudioProcessorMono2Stereo().process(stereo, null));
        assertEquals("1023 1023", stereo.getShort(4092) + " " + stereo.getShort(4094));
        // Resampler: 1024 stereo frames at 44.1 kHz become 1115 at 48 kHz; a steady level stays.
        int[] steady = new int[2048];
        java.util.Arrays.fill(steady, 10000);
        // 2,048 shorts are 1,024 stereo frames (4,096 bytes); the 9,216-byte capacity leaves room
        // for the longer output.
        ByteBuffer resampled = pcm(9216, steady);
        AudioProcessorResampler resampler = new AudioProcessorResampler();
        resampler.setSourceSampleRate(44100);
        resampler.setChannelCount(2);
        resampler.configure();
        // 1,024 × 48,000 / 44,100 ≈ 1,114.6, returned as 1,115 frames of 4 bytes, 4,460 bytes.
        // Byte 2,000 is the left sample of frame 500, which must stay within 100 of the steady
        // 10,000.
        assertEquals(1115 * 4, resampler.process(resampled, null));
        assertTrue("resampled " + resampled.getShort(2000), Math.abs(resampled.getShort(2000) - 10000) < 100);
    }

    @Test
    public void drcKeepsTheSignOfNegativeSamples() {
        ByteBuffer mixed = pcm(4, -1000, -20000);
        // −1,000 + 0 passes unchanged, while −20,000 + −10,000 = −30,000 is compressed to −22,614,
        // still negative like its input.
        atFullLevels(new AudioProcessorDRC(AudioProcessorDRC.Method.Linear)).process(mixed, pcm(4, 0, -10000));
        assertEquals("-1000 -22614", mixed.getShort(0) + " " + mixed.getShort(2));
    }
}
