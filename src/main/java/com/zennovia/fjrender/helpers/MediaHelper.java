package com.zennovia.fjrender.helpers;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Extractor and PCM buffer helpers shared by the decoders, the resampler and the orchestrator.
 */
public class MediaHelper {
    /**
     * The audio processors grow a buffer in place: the resampler up to 1728 stereo frames (6912
     * bytes), mono to stereo doubles it. A copy keeps room for that, and for the encoder's 9216
     * byte input.
     */
    private static final int MIN_COPY_CAPACITY = 9216;

    /**
     * The caller owns the extractor and releases it. A file that cannot be opened throws.
     */
    public static MediaExtractor createExtractor(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (IOException e) {
            extractor.release();
            throw new RuntimeException("Couldn't set data source " + path, e);
        }
        return extractor;
    }

    /**
     * Index of the first track whose MIME is of the given top-level type, e.g. "audio" matches
     * "audio/mp4a-latm"; -1 when there is none.
     */
    public static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix + "/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the bytes from position to limit into a new little-endian buffer (16-bit PCM order)
     * with position 0. The source's position is left as it was.
     */
    public static ByteBuffer deepCopy(ByteBuffer source) {
        ByteBuffer copy = ByteBuffer.allocate(Math.max(MIN_COPY_CAPACITY, source.remaining() * 2));
        copy.order(ByteOrder.LITTLE_ENDIAN);
        copy.put(source.duplicate());
        copy.flip();
        return copy;
    }
}
