package com.mobile.bizo.videolibrary;

/**
 * Plain video description. Only liked and reported can change after construction.
 */
public class VideoItem {
	private String videoId;
	private String channelId;
	private String title;
	private String thumbLink;
	private int likesCount;
	private boolean blocked;
	private boolean important;
	private String publishDatetime;
	private boolean deleted;
	private boolean likeSent;
	private boolean liked;
	private boolean paid;
	private boolean reportSent;
	private boolean reported;

	/**
	 * paid defaults to false. Every constructor ends in the 14-argument one.
	 */
	public VideoItem(String videoId, String channelId, String title, String thumbLink, int likesCount, boolean important, String publishDatetime, boolean blocked) {
		this(videoId, channelId, title, thumbLink, likesCount, important, publishDatetime, blocked, false);
	}

	public String getChannelId() {
		return channelId;
	}

	public int getLikesCount() {
		return likesCount;
	}

	/**
	 * Returns the day, the text before the first space: "2024-06-01 12:00:00" gives "2024-06-01".
	 * Null publishDatetime gives null. Input that is empty or starts with a space gives "".
	 */
	public String getPublishDate() {
		if (publishDatetime == null) {
			return null;
		}
		String[] parts = publishDatetime.split(" ");
		return parts.length > 0 ? parts[0] : "";
	}

	public String getPublishDatetime() {
		return publishDatetime;
	}

	public String getThumbLink() {
		return thumbLink;
	}

	public String getTitle() {
		return title;
	}

	public String getVideoId() {
		return videoId;
	}

	public boolean getBlocked() {
		return blocked;
	}

	public boolean getDeleted() {
		return deleted;
	}

	public boolean getImportant() {
		return important;
	}

	public boolean getLikeSent() {
		return likeSent;
	}

	public boolean getLiked() {
		return liked;
	}

	public boolean getPaid() {
		return paid;
	}

	public boolean getReportSent() {
		return reportSent;
	}

	public boolean getReported() {
		return reported;
	}

	/**
	 * The last boolean here is paid. In the 10-argument form the ninth argument is deleted, so
	 * watch the order.
	 */
	public VideoItem(String videoId, String channelId, String title, String thumbLink, int likesCount, boolean important, String publishDatetime, boolean blocked, boolean paid) {
		this(videoId, channelId, title, thumbLink, likesCount, important, publishDatetime, blocked, false, paid);
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public void setReported(boolean reported) {
		this.reported = reported;
	}

	public VideoItem(String videoId, String channelId, String title, String thumbLink, int likesCount, boolean important, String publishDatetime, boolean blocked, boolean deleted, boolean paid) {
		// reported, reportSent, liked and likeSent are all false. Every shorter constructor yields
		// likeSent == false.
		this(videoId, channelId, title, thumbLink, likesCount, important, publishDatetime, blocked, false, false, false, false, deleted, paid);
	}

	/**
	 * Order matters: reported, reportSent, liked, likeSent, deleted, paid.
	 */
	public VideoItem(String videoId, String channelId, String title, String thumbLink, int likesCount, boolean important, String publishDatetime, boolean blocked, boolean reported, boolean reportSent, boolean liked, boolean likeSent, boolean deleted, boolean paid) {
		this.videoId = videoId;
		this.channelId = channelId;
		this.title = title;
		this.thumbLink = thumbLink;
		this.likesCount = likesCount;
		this.important = important;
		this.publishDatetime = publishDatetime;
		this.blocked = blocked;
		this.reported = reported;
		this.reportSent = reportSent;
		this.liked = liked;
		this.likeSent = likeSent;
		this.deleted = deleted;
		this.paid = paid;
	}

}
