/*
 * Callbacks for scan start, scan completion and thumbnail creation, by media ID.
 */
package com.zennovia.mediaserver;

public interface MediaServerListener {
    void onBeforeScan ();
    void onScanComplete (String media_id);
    void onThumbnailComplete(String media_id, String filename);

}
