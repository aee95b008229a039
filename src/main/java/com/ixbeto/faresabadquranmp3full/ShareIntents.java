/*
 * Builds a share chooser that sends the store link with the app's share text, and opens store
 * pages with a fallback. A store link given as a details?id= query is reduced to its package name,
 * from which the other stores' ids and page addresses are formed.
 */
package com.ixbeto.faresabadquranmp3full;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Intents that share the app and open store links. The stores are other apps: this only views
 * their links.
 */
final class ShareIntents {

	private ShareIntents() {
	}

	/**
	 * A chooser for sending a text with the app's store link.
	 */
	static Intent createShareIntent(Activity activity) {
		// The link is the store's apps address followed by the app's sublink string resource.
		String link = "https://play.google.com/store/apps/" + activity.getString(R.string.Googleplay_1591580585_069e7bee45_sublink);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// share_text is a format string that takes the link as its argument.
		send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, link));
		return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
	}

	static boolean isAmazonDevice() {
		// Compares the device maker's name, ignoring case; a null maker name gives false.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean isMiAppsDevice() {
		return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The Amazon app id for a "details?id=" link, or "" when the link names no app.
	 */
	static String getAmazonAppId(String link) {
		String packageName = getLinkedPackage(link);
		// Example: details?id=com.example.app gives android?p=com.example.app.
		return packageName.length() > 0 ? "android?p=" + packageName : "";
	}

	/**
	 * The Mi store page for a "details?id=" link, or "" when the link names no app.
	 */
	static String getMiAppsUrl(Context context, String link) {
		String packageName = getLinkedPackage(link);
		return packageName.length() > 0 ? "http://app.mi.com/details?id=" + packageName : "";
	}

	/**
	 * Views url, or fallbackUrl where no app can open url.
	 */
	static void openLink(Context context, String url, String fallbackUrl) {
		try {
			context.startActivity(viewIntent(context, url));
		} catch (ActivityNotFoundException ex) {
			// If no app can open the fallback either, that exception goes to the caller.
			context.startActivity(viewIntent(context, fallbackUrl));
		}
	}

	private static Intent viewIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that isn't an activity requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	private static String getLinkedPackage(String link) {
		// A scheme is added so Uri can read the query: details?id=com.example.app gives
		// com.example.app. A link with no id, or one not starting with details?, gives an empty
		// string.
		String id = link.startsWith("details?") ? Uri.parse("market://" + link).getQueryParameter("id") : null;
		return id != null ? id : "";
	}
}
