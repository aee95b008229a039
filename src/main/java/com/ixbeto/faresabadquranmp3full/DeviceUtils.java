/*
 * Reads screen facts from a context's resources.
 */
package com.ixbeto.faresabadquranmp3full;

import android.content.Context;
import android.content.res.Configuration;

final class DeviceUtils {

	private DeviceUtils() {
	}

	/**
	 * Whether the screen is large or bigger, as a tablet's is.
	 */
	static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size constants rise from small to extra large, so both large and extra large screens
		// count as tablets.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen width in pixels.
	 */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
