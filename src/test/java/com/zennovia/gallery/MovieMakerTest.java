package com.zennovia.gallery;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.zennovia.camera.R;
import com.zennovia.fjrender.RenderRequest;
import com.zennovia.fjrender.RendererBinder;
import com.zennovia.fjrender.RendererService;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.SQLiteHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zennovia.gallery.GalleryFixture.await;
import static com.zennovia.gallery.GalleryFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MovieMakerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SQLiteHelper.getInstance(app).close();
    }

    /**
     * The videos of a selection in the movie maker's gallery go to RendererService with the
     * chosen quality and a new file in the media folder, and "Render movie" returns at once: the
     * render waits for the service's handler thread. The render itself needs decoded GL frames,
     * which the host cannot give, so that thread is held and the render is not run here.
     */
    @Test
    public void selectedVideosStartTheRendererWithTheChosenQuality() throws Exception {
        List<Looper> loopers = new ArrayList<>(ShadowLooper.getAllLoopers());
        RendererService service = Robolectric.buildService(RendererService.class).create().get();
        // the service's handler thread, held so the render's start waits there
        ShadowLooper serviceLooper = shadowOf(ShadowLooper.getAllLoopers().stream()
                .filter(looper -> !loopers.contains(looper)).findFirst().get());
        serviceLooper.pause();
        GalleryFixture fx = new GalleryFixture();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        for (int quality : new int[]{CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_1080P}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
                    0, quality, MediaRecorder.OutputFormat.MPEG_4, 0, 30, 0, 0, 720, 480, 0, 0, 0));
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("render_video_size", String.valueOf(CamcorderProfile.QUALITY_480P)).commit();
        long now = System.currentTimeMillis();
        Media first = fx.add("a.mp4", "video/mp4", now);
        Media second = fx.add("b.mp4", "video/mp4", now - 1);
        fx.add("c.jpg", "image/jpeg", now - 2);
        List<RenderRequest> requests = new ArrayList<>();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RendererService.class),
                new RendererBinder(service) {
                    @Override
                    public void startRendering(RenderRequest request) {
                        requests.add(request);
                        super.startRendering(request);
                    }
                });

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class)
                .putExtra(GalleryActivity.EXTRA_MOVIE_MAKER, true)).setup().get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.gallery_grid);
        await(() -> grid.getAdapter().getItemCount() == 4);
        settle();
        grid.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The photo is selected too; only the videos make the movie.
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(gallery).clickMenuItem(R.id.action_gallery_render);
        settle();

        assertEquals(RendererService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        // the click has returned with the render's start queued on the service's handler thread
        assertFalse(serviceLooper.isIdle());
        RenderRequest request = requests.get(0);
        assertEquals(Arrays.asList(first, second), request.getMediaList());
        assertEquals(CamcorderProfile.QUALITY_480P, request.getCamcorderProfile().quality);
        assertEquals(fx.dir, request.getOutputFile().getParentFile());
        assertTrue(request.getOutputFile().getName().endsWith(".mp4"));
    }
}
