package com.zennovia.media.DB;

/**
 * A row of the obs_dir table: a directory observed under a watch directory.
 */
public class ObsDir {
    private long id;
    private String watchDir;
    private String directory;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getWatchDir() {
        return watchDir;
    }

    public void setWatchDir(String watchDir) {
        this.watchDir = watchDir;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }
}
