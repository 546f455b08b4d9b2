package com.zennovia.media.DB;

/**
 * A row of the media table. Two Media are equal when their ids are equal.
 */
public class Media {
    private long id;
    private String name;
    private String filename;
    private String mimeType;
    private String burstGroup;
    private long fileLastModified;
    private long fileSize;
    private long datetime;
    private int width;
    private int height;
    private long videoDuration; // in microseconds
    private long audioDuration; // in microseconds
    private int channelCount;
    private int sampleRate;
    private int videoBitrate; // the burst interval in ms for an image/burst row
    private int audioBitrate;
    private double gpsLatitude;
    private double gpsLongitude;
    private long gpsDatetime;
    private String cameraModel;
    private String cameraApp;
    private String iso;
    private int orientation; // the raw EXIF orientation value
    private String library; // the folder directly under DCIM
    private String thumbnailId; // path of the thumbnail file

    public Media() {
    }

    public Media(Media other) {
        id = other.id;
        name = other.name;
        filename = other.filename;
        mimeType = other.mimeType;
        burstGroup = other.burstGroup;
        fileLastModified = other.fileLastModified;
        fileSize = other.fileSize;
        datetime = other.datetime;
        width = other.width;
        height = other.height;
        videoDuration = other.videoDuration;
        audioDuration = other.audioDuration;
        channelCount = other.channelCount;
        sampleRate = other.sampleRate;
        videoBitrate = other.videoBitrate;
        audioBitrate = other.audioBitrate;
        gpsLatitude = other.gpsLatitude;
        gpsLongitude = other.gpsLongitude;
        gpsDatetime = other.gpsDatetime;
        cameraModel = other.cameraModel;
        cameraApp = other.cameraApp;
        iso = other.iso;
        orientation = other.orientation;
        library = other.library;
        thumbnailId = other.thumbnailId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getBurstGroup() {
        return burstGroup;
    }

    public void setBurstGroup(String burstGroup) {
        this.burstGroup = burstGroup;
    }

    public long getFileLastModified() {
        return fileLastModified;
    }

    public void setFileLastModified(long fileLastModified) {
        this.fileLastModified = fileLastModified;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public long getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(long audioDuration) {
        this.audioDuration = audioDuration;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public double getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public double getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public long getGpsDatetime() {
        return gpsDatetime;
    }

    public void setGpsDatetime(long gpsDatetime) {
        this.gpsDatetime = gpsDatetime;
    }

    public String getCameraModel() {
        return cameraModel;
    }

    public void setCameraModel(String cameraModel) {
        this.cameraModel = cameraModel;
    }

    public String getCameraApp() {
        return cameraApp;
    }

    public void setCameraApp(String cameraApp) {
        this.cameraApp = cameraApp;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getLibrary() {
        return library;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Media && ((Media) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
