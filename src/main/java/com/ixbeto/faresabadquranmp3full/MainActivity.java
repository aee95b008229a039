/*
 * The launch dashboard, answering its base class's two questions: keep the action bar and show the
 * content ad.
 */
package com.ixbeto.faresabadquranmp3full;

/**
 * The dashboard, the screen that the app starts to.
 */
public class MainActivity extends DashboardActivity {

	@Override
	protected boolean shouldHideActionBar() {
		return false;
	}

	@Override
	protected boolean shouldShowContentAd() {
		return true;
	}
}
