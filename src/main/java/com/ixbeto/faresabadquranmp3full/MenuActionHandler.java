/*
 * Maps a menu item's id to its section and runs that section's intent. Only the one id in the
 * check is handled, and any other item is reported as unhandled.
 */
package com.ixbeto.faresabadquranmp3full;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Runs the app's sections, the items of the dashboard menu.
 */
final class MenuActionHandler {

	private MenuActionHandler() {
	}

	/**
	 * Runs the section that the item stands for and returns true. Any other item gives false.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.Googleplay_1591580585_069e7bee45) {
			new Googleplay_1591580585_069e7bee45().runIntent(activity);
			return true;
		}
		return false;
	}
}
