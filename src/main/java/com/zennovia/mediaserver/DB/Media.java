/*
 * Holds one media record's 27 columns as mutable fields and moves them between a database Cursor,
 * another instance and an Android Parcel. An instance can start empty, be copied field by field,
 * be read from a Cursor by column position, or be rebuilt from a Parcel through CREATOR.
 * writeToParcel and the private Parcel constructor form a matched pair: a Parcel carries no field
 * names, so both must handle the same types in the same order. Equality and hashing look only at
 * mediaId, so records with the same id count as one in sets and maps even when their other fields
 * differ.
 */
package com.zennovia.mediaserver.DB;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Media implements Parcelable {

	/**
	 * Sole input to equals and hashCode, so it must not change through setMediaId while the object
	 * sits in a hash-based collection, or the entry can no longer be found.
	 */
	private long mediaId;
	private String fileName;
	private String title;
	private String displayName;
	private String filePath;
	private long dateAdded;
	private long dateModified;
	private long dateTaken;
	private int mediaType;
	private int orientation;
	private long size;
	private long duration;
	private int width;
	private int height;
	private int exposureMode;
	private int flashMode;
	private double latitude;
	private double longitude;
	private long generation;
	private String bucketName;
	private String folderName;
	private String thumbnailPath;
	private int status;
	private String tag;
	private String note;
	private int priority;
	private long syncTime;

	public Media() {
	}

	/**
	 * Reached only through CREATOR. Each read must match writeToParcel in type and position: a new
	 * field must be added at the same spot in both, or every later field is read from the wrong
	 * bytes.
	 */
	private Media(Parcel in) {
		mediaId = in.readLong();
		fileName = in.readString();
		title = in.readString();
		displayName = in.readString();
		filePath = in.readString();
		dateAdded = in.readLong();
		dateModified = in.readLong();
		dateTaken = in.readLong();
		mediaType = in.readInt();
		orientation = in.readInt();
		size = in.readLong();
		duration = in.readLong();
		width = in.readInt();
		height = in.readInt();
		exposureMode = in.readInt();
		flashMode = in.readInt();
		latitude = in.readDouble();
		longitude = in.readDouble();
		generation = in.readLong();
		bucketName = in.readString();
		folderName = in.readString();
		thumbnailPath = in.readString();
		status = in.readInt();
		tag = in.readString();
		note = in.readString();
		priority = in.readInt();
		syncTime = in.readLong();
	}

	/**
	 * Copies all 27 fields. The String fields share the same immutable objects and every other
	 * field is a primitive, so later setter calls on either instance do not affect the other.
	 */
	public Media(Media media) {
		this.mediaId = media.mediaId;
		this.fileName = media.fileName;
		this.title = media.title;
		this.displayName = media.displayName;
		this.filePath = media.filePath;
		this.dateAdded = media.dateAdded;
		this.dateModified = media.dateModified;
		this.dateTaken = media.dateTaken;
		this.mediaType = media.mediaType;
		this.orientation = media.orientation;
		this.size = media.size;
		this.duration = media.duration;
		this.width = media.width;
		this.height = media.height;
		this.exposureMode = media.exposureMode;
		this.flashMode = media.flashMode;
		this.latitude = media.latitude;
		this.longitude = media.longitude;
		this.generation = media.generation;
		this.bucketName = media.bucketName;
		this.folderName = media.folderName;
		this.thumbnailPath = media.thumbnailPath;
		this.status = media.status;
		this.tag = media.tag;
		this.note = media.note;
		this.priority = media.priority;
		this.syncTime = media.syncTime;
	}

	/**
	 * Reads the cursor's current row by column index, not by name. The caller must position the
	 * cursor on a valid row and supply columns in exactly this order, from index 0 for mediaId
	 * through 26 for syncTime. A projection in another order silently puts values into the wrong
	 * fields.
	 */
	public Media(Cursor in) {
		mediaId = in.getLong(0);
		fileName = in.getString(1);
		title = in.getString(2);
		displayName = in.getString(3);
		filePath = in.getString(4);
		dateAdded = in.getLong(5);
		dateModified = in.getLong(6);
		dateTaken = in.getLong(7);
		mediaType = in.getInt(8);
		orientation = in.getInt(9);
		size = in.getLong(10);
		duration = in.getLong(11);
		width = in.getInt(12);
		height = in.getInt(13);
		exposureMode = in.getInt(14);
		flashMode = in.getInt(15);
		latitude = in.getDouble(16);
		longitude = in.getDouble(17);
		generation = in.getLong(18);
		bucketName = in.getString(19);
		folderName = in.getString(20);
		thumbnailPath = in.getString(21);
		status = in.getInt(22);
		tag = in.getString(23);
		note = in.getString(24);
		priority = in.getInt(25);
		syncTime = in.getLong(26);
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getDateAdded() {
		return dateAdded;
	}

	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}

	public long getDateModified() {
		return dateModified;
	}

	public void setDateModified(long dateModified) {
		this.dateModified = dateModified;
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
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

	public int getExposureMode() {
		return exposureMode;
	}

	public void setExposureMode(int exposureMode) {
		this.exposureMode = exposureMode;
	}

	public int getFlashMode() {
		return flashMode;
	}

	public void setFlashMode(int flashMode) {
		this.flashMode = flashMode;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * There is no setter. Only the constructors assign generation.
	 */
	public long getGeneration() {
		return generation;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	/**
	 * Like generation, thumbnailPath has no setter, so only the constructors give it a value.
	 */
	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(long syncTime) {
		this.syncTime = syncTime;
	}

	@Override
	public boolean equals(Object object)
	{
		// The instanceof test is false for null, so equals(null) returns false. Any Media with the
		// same id matches, for example two records with id 5 but different titles.
		if((object instanceof Media) && (this.mediaId == ((Media) object).mediaId)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, so it agrees with
		// equals. For example, id 0x100000002 XOR 0x1 gives 0x100000003, which casts to 3.
		return (int) (mediaId ^ (mediaId >>> 32));
	}


	@Override
	public int describeContents() {
		// No field is a file descriptor, so there are no special contents to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is the wire format that the Parcel constructor reads back. Keep both in
		// step when adding, removing or reordering fields.
		dest.writeLong(mediaId);
		dest.writeString(fileName);
		dest.writeString(title);
		dest.writeString(displayName);
		dest.writeString(filePath);
		dest.writeLong(dateAdded);
		dest.writeLong(dateModified);
		dest.writeLong(dateTaken);
		dest.writeInt(mediaType);
		dest.writeInt(orientation);
		dest.writeLong(size);
		dest.writeLong(duration);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(exposureMode);
		dest.writeInt(flashMode);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeLong(generation);
		dest.writeString(bucketName);
		dest.writeString(folderName);
		dest.writeString(thumbnailPath);
		dest.writeInt(status);
		dest.writeString(tag);
		dest.writeString(note);
		dest.writeInt(priority);
		dest.writeLong(syncTime);
	}

	/**
	 * Parcelable needs this static field. The framework calls createFromParcel to rebuild an
	 * instance, and newArray to size arrays of Media.
	 */
	public static final Creator<Media> CREATOR = new Creator<Media>() {
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		public Media[] newArray(int size) {
			return new Media[size];
		}
	};
}
