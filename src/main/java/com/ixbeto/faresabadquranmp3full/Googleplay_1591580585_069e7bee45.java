/*
 * Opens the store page named by a string resource, choosing Amazon, Mi apps or Play links by
 * device type.
 */
package com.ixbeto.faresabadquranmp3full;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1591580585_069e7bee45 {

	public void runIntent(Context context_theMainActivity) {
		String link = context_theMainActivity.getApplicationContext().getResources().getString(R.string.Googleplay_1591580585_069e7bee45_sublink);
		if (ShareIntents.isAmazonDevice()) {
			String amazon_app_id = ShareIntents.getAmazonAppId(link);
			// An empty Amazon id shows a toast instead of opening anything.
			if (amazon_app_id.length() > 0) {
				ShareIntents.openLink(context_theMainActivity,"amzn://apps/"+amazon_app_id,"http://www.amazon.com/gp/mas/dl/"+amazon_app_id);
			}
			else {
				Toast.makeText(context_theMainActivity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (ShareIntents.isMiAppsDevice()) {
			String miapps_url = ShareIntents.getMiAppsUrl(context_theMainActivity,link);
			// A null or empty Mi apps url does nothing.
			if (miapps_url != null && !miapps_url.equals("")) {
				ShareIntents.openLink(context_theMainActivity,miapps_url,miapps_url);
			}
		}
		else {
			String pfx1 = "market://";
			String pfx2 = "http://play.google.com/store/";
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				pfx2 = "http://play.google.com/store/apps/";
			}
			else if (link.startsWith("dev?")) {
				pfx2 = "https://play.google.com/store/apps/";
			}
			ShareIntents.openLink(context_theMainActivity,pfx1+link,pfx2+link);
		}
	}
}
