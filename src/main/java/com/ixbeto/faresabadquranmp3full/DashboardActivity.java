package com.ixbeto.faresabadquranmp3full;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A base class for the dashboard activities.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {

	private ImageView headerImage;
	/**
	 * -1 means either not determined yet or not found among the tab activity names.
	 */
	int sectionIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (shouldHideActionBar()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} else {
			// The index is only computed when the action bar is shown. It stays -1 when the bar is
			// hidden.
			if (this.sectionIndex == -1) {
				// we don't have the section index yet --> determine it now
				String[] activityNames = getTabActivityNames();
				String thisActivityName = this.getClass().getName();
				int index = -1;
				// Tab activity names are relative to the package, so only a class whose fully
				// qualified name is the package plus one of those names matches.
				String prefix = getPackageName() + ".";
				int counter = 0;
				for (String activityName : activityNames) {
					String fullActivityName = prefix + activityName;
					if (thisActivityName.equals(fullActivityName)) {
						index = counter;
						break;
					}
					++counter;
				}
				this.sectionIndex = index;
			}
		}

		if (this.shouldShowContentAd()) {
			LinearLayout contentAdLayout = this.findViewById(R.id.contentAdLayout);
			AdManager.loadContentAd(this, contentAdLayout);
		}
		// This is called whether or not a content ad was shown.
		AdManager.onDashboardCreated();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (headerImage != null) {
			// Clearing the drawables means this view no longer holds them after the activity is
			// destroyed.
			headerImage.setImageDrawable(null);
			headerImage.setBackgroundDrawable(null);
			headerImage = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		// Add a "Share" menu item
		MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
		if (menuItem != null) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		// return super's return value at the end, so that the other menu items are added, too
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean result;

		if (itemId == R.id.share) {
			startActivity(ShareIntents.createShareIntent(this));
			result = true;
		} else {
			// MenuActionHandler gets the item first. The superclass only sees it if the handler
			// returns false.
			result = MenuActionHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Whether the default action bar should be hidden.
	 */
	protected abstract boolean shouldHideActionBar();

	/**
	 * Whether to show a content ad in the content ad layout.
	 */
	protected abstract boolean shouldShowContentAd();

}
