/*
 * Per-format contract: build a Media, create its thumbnail, free resources.
 */
package com.zennovia.mediaserver.Scanners;

import com.zennovia.media.DB.Media;

import java.io.File;

public interface FileScanner {
    Media scan (File file);
    String getThumbnailID (File file, String mime);
    void release();

}
