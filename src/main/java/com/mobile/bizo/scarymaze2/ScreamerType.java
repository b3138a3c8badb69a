/*
 * Lists the selectable screamers with their icon, video, bitmap and sound resources and a sound
 * repeat count. The two-argument constructor is for video screamers and leaves the other resources
 * at 0. The three-argument constructor reuses the icon as the bitmap and sets no video.
 */
package com.mobile.bizo.scarymaze2;

public enum ScreamerType {
	/**
	 * BEAST and GIRL pass their raw resource as the video, not as a sound.
	 */
	BEAST(R.drawable.screamer_beast, R.raw.screamer), GIRL(R.drawable.screamer_girl, R.raw.screamer_dziewcz),
	
	ALIEN(R.drawable.screamer_alien, R.raw.scream, 2),
	MAN(R.drawable.screamer_man, R.raw.scream, 2),
	
	SPIDER(R.drawable.screamer_spider, R.raw.scream, 2),
	KLAUN(R.drawable.screamer_klaun, R.raw.scream, 2),
	EXORCIST(R.drawable.screamer, R.raw.scream, 2),
	Strach1(R.drawable.screamer_strach1, R.raw.scream, 2),
	Strach2(R.drawable.screamer_strach2, R.raw.scream, 2),
	KLAUN1(R.drawable.screamer_klaun1, R.raw.scream, 2);


	public final int iconResId;
	public final int videoResId;
	public final int bitmapResId;
	public final int soundResId;

	/**
	 * Stays 0 for the two-argument entries and is 2 for each three-argument entry shown.
	 */
	public final int soundLoops;

	ScreamerType(int iconResId, int videoResId) {
		this(iconResId, videoResId, 0, 0, 0);
	}

	ScreamerType(int iconResId, int rawResId, int loops) {
		this(iconResId, 0, iconResId, rawResId, loops);
	}

	ScreamerType(int iconResId, int videoResId, int bitmapResId, int soundResId, int soundLoops) {
		this.iconResId = iconResId;
		this.videoResId = videoResId;
		this.bitmapResId = bitmapResId;
		this.soundResId = soundResId;
		this.soundLoops = soundLoops;
	}

	public static ScreamerType getDefault() {
		return EXORCIST;
	}
}
