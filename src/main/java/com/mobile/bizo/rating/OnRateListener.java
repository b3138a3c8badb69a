/*
 * A single-method callback: the stars and the yes-or-no arrive together in one call.
 */
package com.mobile.bizo.rating;

/**
 * Hears the answer to the rate dialog: the stars chosen, and whether the user agreed to rate.
 */
public interface OnRateListener {
	void onRate(int rating, boolean ok);
}
