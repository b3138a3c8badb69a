package com.mobile.bizo.videolibrary;

/**
 * Plain video description. Only featured and expired can change after construction.
 */
public class VideoItem {
	private String title;
	private String author;
	private String thumbnailUrl;
	private String filePath;
	private int duration;
	private boolean local;
	private boolean watched;
	private String codecInfo;
	private boolean protectedFlag;
	private boolean available;
	private boolean featured;
	private boolean offline;
	private boolean hidden;
	private boolean expired;

	/**
	 * offline defaults to false. Every constructor ends in the 14-argument one.
	 */
	public VideoItem(String title, String author, String thumbnailUrl, String filePath, int duration, boolean watched, String codecInfo, boolean local) {
		this(title, author, thumbnailUrl, filePath, duration, watched, codecInfo, local, false);
	}

	public String getAuthor() {
		return author;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Returns the text before the first space: "h264 1920x1080" gives "h264". Null codecInfo gives
	 * null. Input that is empty or starts with a space gives "".
	 */
	public String getPrimaryCodec() {
		if (codecInfo == null) {
			return null;
		}
		String[] parts = codecInfo.split(" ");
		return parts.length > 0 ? parts[0] : "";
	}

	public String getCodecInfo() {
		return codecInfo;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getTitle() {
		return title;
	}

	public boolean getLocal() {
		return local;
	}

	public boolean getProtectedFlag() {
		return protectedFlag;
	}

	public boolean getWatched() {
		return watched;
	}

	public boolean getAvailable() {
		return available;
	}

	public boolean getFeatured() {
		return featured;
	}

	public boolean getOffline() {
		return offline;
	}

	public boolean getHidden() {
		return hidden;
	}

	public boolean getExpired() {
		return expired;
	}

	/**
	 * The last boolean here is offline. In the 10-argument form the ninth argument is
	 * protectedFlag, so watch the order.
	 */
	public VideoItem(String title, String author, String thumbnailUrl, String filePath, int duration, boolean watched, String codecInfo, boolean local, boolean offline) {
		this(title, author, thumbnailUrl, filePath, duration, watched, codecInfo, local, false, offline);
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public VideoItem(String title, String author, String thumbnailUrl, String filePath, int duration, boolean watched, String codecInfo, boolean local, boolean protectedFlag, boolean offline) {
		// expired, hidden, featured and available are all false. Every shorter constructor yields
		// available == false.
		this(title, author, thumbnailUrl, filePath, duration, watched, codecInfo, local, false, false, false, false, protectedFlag, offline);
	}

	/**
	 * Order matters: expired, hidden, featured, available, protectedFlag, offline.
	 */
	public VideoItem(String title, String author, String thumbnailUrl, String filePath, int duration, boolean watched, String codecInfo, boolean local, boolean expired, boolean hidden, boolean featured, boolean available, boolean protectedFlag, boolean offline) {
		this.title = title;
		this.author = author;
		this.thumbnailUrl = thumbnailUrl;
		this.filePath = filePath;
		this.duration = duration;
		this.watched = watched;
		this.codecInfo = codecInfo;
		this.local = local;
		this.expired = expired;
		this.hidden = hidden;
		this.featured = featured;
		this.available = available;
		this.protectedFlag = protectedFlag;
		this.offline = offline;
	}

}
