/*
 * Runs MediaScanner.scanInitial over folders of generated images and checks the rows it stores:
 * size, EXIF fields, GPS and date for a JPEG, size for a PNG, no row for other files, and the crop
 * of thumbnails. writeImage is also used by the media server and GIF tests to make real image
 * files. A second test covers a burst folder, whose frames get the folder's name as burst group.
 */
package com.zennovia.mediaserver.Scanners;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDataSource;
import com.zennovia.media.DB.SQLiteHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Closes the shared database helper each test's source used.
        SQLiteHelper.getInstance(context).close();
    }

    /** Writes a real width x height JPEG or PNG (by the file's extension) of one colour. */
    public static File writeImage(File file, int width, int height, int rgb) throws Exception {
        // Creates any missing parent folders first.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        // Encodes as PNG for a .png name and as JPEG for anything else.
        ImageIO.write(image, file.getName().endsWith(".png") ? "png" : "jpg", file);
        return file;
    }

    @Test
    public void storesJpegAndPngRowsAndSkipsOtherTypes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File jpg = writeImage(new File(dir, "a.jpg"), 640, 480, 0x3366cc);
        ExifInterface exif = new ExifInterface(jpg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_MODEL, "M1");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        // 40 + 30/60 = 40.5 degrees; the S reference makes it -40.5.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "40/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        // 3 + 15/60 = 3.25 degrees, positive for E.
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "3/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // Writes the tags back into the JPEG before scanning.
        exif.saveAttributes();
        File png = writeImage(new File(dir, "b.png"), 20, 10, 0xcc3333);
        File txt = new File(dir, "c.txt");
        // An empty .txt file, which the scanner must ignore.
        new FileOutputStream(txt).close();
        // less elongated than 4:3, so their thumbnails are cropped too
        File landscape = writeImage(new File(dir, "wide.jpg"), 640, 512, 0x3366cc);
        File portrait = writeImage(new File(dir, "tall.jpg"), 512, 640, 0x3366cc);

        MediaDataSource db = new MediaDataSource(context);
        db.open();
        // One pass over the Camera folder with a null second argument.
        new MediaScanner(context, db).scanInitial(dir, null);

        Media m = db.getMedia(jpg.getAbsolutePath());
        assertEquals("image/jpeg", m.getMimeType());
        assertEquals(640, m.getWidth());
        assertEquals(480, m.getHeight());
        assertEquals(6, m.getOrientation());
        assertEquals("M1", m.getCameraModel());
        // Calendar months count from 0, so 0 here is the EXIF date's first month.
        assertEquals(new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTimeInMillis(), m.getDatetime());
        assertEquals(-40.5, m.getGpsLatitude(), 1e-9);
        assertEquals(3.25, m.getGpsLongitude(), 1e-9);
        // The library is the name of the file's folder.
        assertEquals("Camera", m.getLibrary());
        assertTrue(new File(m.getThumbnailId()).isFile());

        Media p = db.getMedia(png.getAbsolutePath());
        assertEquals("image/png", p.getMimeType());
        assertEquals(20, p.getWidth());
        assertEquals(10, p.getHeight());
        assertNull(db.getMedia(txt.getAbsolutePath()));

        // decodeFile with these options fills outWidth and outHeight with the thumbnail's size.
        BitmapFactory.Options wide = new BitmapFactory.Options();
        BitmapFactory.decodeFile(db.getMedia(landscape.getAbsolutePath()).getThumbnailId(), wide);
        // The 5:4 photo's thumbnail is 4:3: 512 wide and 512 × 3/4 = 384 high.
        assertEquals(512, wide.outWidth);
        assertEquals(384, wide.outHeight);
        BitmapFactory.Options tall = new BitmapFactory.Options();
        BitmapFactory.decodeFile(db.getMedia(portrait.getAbsolutePath()).getThumbnailId(), tall);
        // The portrait one is cropped the same way, to 384 x 512.
        assertEquals(384, tall.outWidth);
        assertEquals(512, tall.outHeight);
    }

    @Test
    public void aBurstFolderFileWithoutExtensionIsSkipped() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File burst = new File(Environment.getExternalStorageDirectory(), "DCIM/FJCamera/BURST_1");
        File frame = writeImage(new File(burst, "FJIMG_1_1.jpg"), 64, 48, 0x336699);
        File other = new File(burst, "FJIMG_1_2");
        // Same folder, an empty file with no extension.
        new FileOutputStream(other).close();

        MediaDataSource db = new MediaDataSource(context);
        db.open();
        // The scan starts at FJCamera, one level above the burst folder.
        new MediaScanner(context, db).scanInitial(burst.getParentFile(), null);

        assertEquals("BURST_1", db.getMedia(frame.getAbsolutePath()).getBurstGroup());
        // The burst folder itself gets a row of type image/burst.
        assertEquals("image/burst", db.getMedia(burst.getAbsolutePath()).getMimeType());
        assertNull(db.getMedia(other.getAbsolutePath()));
    }
}
