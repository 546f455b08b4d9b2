package com.zennovia.fjrender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import com.zennovia.fjrender.orchestrator.ThemeManager;
import com.zennovia.media.Camera.Helpers.FJSysMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RendererServiceTest {

    /** Starts the service. */
    private static RendererService create() {
        return Robolectric.buildService(RendererService.class).create().get();
    }

    /** A preview render of a title-only theme, started through the bound service. */
    @Test
    public void previewRenderOfTitleThemeRunsToFinishWithProgress() throws Exception {
        RendererService service = create();
        // The service unpacked the Christmas theme from the assets when it started.
        ThemeManager themes = new ThemeManager(service);
        themes.loadFromFile("Christmas");
        assertEquals("Christmas", themes.getTheme().getStartTitle());
        // a theme file that can't be read leaves the theme as it was
        themes.loadFromFile("NoSuchTheme");
        assertEquals("Christmas", themes.getTheme().getStartTitle());

        // Title-only theme. The end title's last audio frame falls past the video's end, so the
        // audio producer sends its own end marker before the renderer sends its own.
        try (FileOutputStream out = service.openFileOutput("Christmas", 0)) {
            out.write(("{\"mName\":\"Christmas\",\"mStartTitle\":\"Hello\",\"mStartTitleDuration\":700000,"
                    + "\"mEndTitle\":\"The End\",\"mEndTitleDuration\":1000000}").getBytes());
        }
        List<Integer> progress = new CopyOnWriteArrayList<>();
        service.notifier = new NotificationHandler(service) {
            @Override
            public void updateProgress(int percent) {
                progress.add(percent);
                super.updateProgress(percent);
            }
        };
        CountDownLatch finished = new CountDownLatch(1);
        service.setRenderer(finished::countDown);
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_LOW, 2, 2,
                1000000, 30, 176, 144, 3, 96000, 48000, 2);
        RenderRequest request = new RenderRequest.Builder().setMediaList(new ArrayList<>()).setPreview(true)
                .setOutputFile(new File(service.getCacheDir(), "movie.mp4")).setCamcorderProfile(profile).build();

        // bound, as a client does
        ((RendererBinder) service.onBind(new Intent())).startRendering(request);

        assertTrue("render did not finish", finished.await(30, TimeUnit.SECONDS));
        // the progress sent before the end is shown on the service's handler thread
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals("RendererServiceHandler"))
                shadowOf(looper).idle();
        assertTrue(progress.toString(), progress.size() >= 10 && progress.get(0) >= 5);
        // a render that ran to its end leaves no renderer thread behind
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("RendererHandlerThread")) {
                thread.join(10000);
                assertFalse("renderer thread still running", thread.isAlive());
            }
        }
    }

    private static void addCodec(String name, boolean encoder, String mime, int bufferSize) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder).build()).build());
        // Pass-through codecs: PCM in, the same bytes out.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in));
        if (encoder) ShadowMediaCodec.addEncoder(name, config); else ShadowMediaCodec.addDecoder(name, config);
    }

    /**
     * The service's start converts the theme's christmas.mp3 (shipped with the themes) into
     * christmas_48.m4a in the media folder, 48 kHz stereo, through the muxer.
     */
    @Test
    public void audioConversionWritesTheSoundtrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addCodec("fake.mp3.decoder", false, MediaFormat.MIMETYPE_AUDIO_MPEG, 2048);
        addCodec("fake.aac.encoder", true, MediaFormat.MIMETYPE_AUDIO_AAC, 9216);
        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "christmas.mp3");
        MediaFormat mp3 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 1);
        // 10 chunks of 1024 mono frames at 44.1 kHz, each read into the decoder's 2048-byte buffer.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()), mp3, new byte[10 * 2048]);

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        create();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10000);
        }

        assertTrue(source.exists());
        // Each chunk leaves as 1115 stereo frames at 48 kHz: 4460 bytes.
        assertEquals(10 * 4460, new File(FJSysMedia.getMediaStorageDir(), "christmas_48.m4a").length());
    }

    /** The render's notification has its own channel and id, so it shows beside the media server's. */
    @Test
    public void renderNotificationShowsBesideTheMediaServers() {
        Context app = RuntimeEnvironment.getApplication();
        new com.zennovia.mediaserver.NotificationHandler(app).showNotification("Scanning", "a.jpg");
        new NotificationHandler(app).showNotification("Rendering video", "movie.mp4");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification notification : shown) assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }
}
