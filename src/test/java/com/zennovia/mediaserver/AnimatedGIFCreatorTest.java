/*
 * Builds an animated GIF from three generated JPEG frames with AnimatedGIFCreator.run on the test
 * thread, then checks the file's header, its screen size and the listener's calls. A second run
 * whose output directory does not exist must not reach completion.
 */
package com.zennovia.mediaserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zennovia.mediaserver.Scanners.MediaScannerTest.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AnimatedGIFCreatorTest {
    @Test
    public void writesGifFromThreePhotos() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        List<String> photos = new ArrayList<>();
        // Three 640 x 480 frames of red, green and blue, named 0.jpg to 2.jpg from the list's size
        // at each step.
        for (int color : new int[]{0xff0000, 0x00ff00, 0x0000ff}) {
            photos.add(writeImage(new File(dir, photos.size() + ".jpg"), 640, 480, color).getPath());
        }
        File gif = new File(dir, "out.gif");
        List<Integer> events = new ArrayList<>();
        AnimatedGIFCreator creator = new AnimatedGIFCreator(photos, gif, 100, AnimatedGIFCreator.HIGH_RESOLUTION);
        creator.setOriginalSize(640, 480);
        // Progress is logged as its value and completion as -1, so one list holds the order of
        // both.
        AnimatedGIFCreator.AnimatedGIFListener listener = new AnimatedGIFCreator.AnimatedGIFListener() {
            public void onGIFComplete() { events.add(-1); }
            public void onGIFProgress(int progress) { events.add(progress); }
        };
        creator.setListener(listener);
        creator.run();

        byte[] bytes = Files.readAllBytes(gif.toPath());
        // The first six bytes of a GIF file are its version signature.
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        // logical screen 640 x 480: the long edge at the HIGH preset (frames of that size are not scaled)
        assertEquals(640, (bytes[6] & 0xff) | (bytes[7] & 0xff) << 8);
        assertEquals(480, (bytes[8] & 0xff) | (bytes[9] & 0xff) << 8);
        // One progress call per frame, in whole percent of three: 33, 66, then 100, with
        // completion last.
        assertEquals(Arrays.asList(33, 66, 100, -1), events);

        // an output that can't be opened is not reported as complete
        events.clear();
        // Nothing creates the missing directory here, so opening the output fails.
        creator = new AnimatedGIFCreator(photos, new File(dir, "missing/out.gif"), 100, AnimatedGIFCreator.HIGH_RESOLUTION);
        creator.setOriginalSize(640, 480);
        creator.setListener(listener);
        creator.run();
        assertFalse(events.contains(-1));
    }
}
