/*
 * Tests the dashboard that the launcher opens. Before each test it starts the activity named by
 * the manifest's launch intent, as Android would. Tests read the next started activity from the
 * shadow to check the grid, the share chooser and the option menu. They also check the store link
 * that Googleplay_1591580585_069e7bee45 builds for each device maker, its web fallback, the toast
 * shown when no link works, and that the recycler lets go of its adapter once it is detached.
 */
package com.ixbeto.faresabadquranmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * The package that every store link is expected to name; it is also the package whose launch
     * intent is resolved.
     */
    private static final String APP_ID = "com.ixbeto.faresabadquranmp3full";

    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(APP_ID);
        // The cast throws if the manifest's launcher is not MainActivity; setup() runs the
        // lifecycle through to resume, so views and the options menu exist.
        activity = (MainActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherStartsToTheDashboard() {
        assertTrue(activity.getSupportActionBar().isShowing());
        RecyclerView grid = activity.findViewById(R.id.recycler);
        assertTrue(grid instanceof DetachingRecyclerView);
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
        assertEquals(0, activity.sectionIndex);
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));

        // The first grid cell opens the store page. setup() has already laid out the grid, so a
        // view holder exists for position 0.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("market://details?id=" + APP_ID, nextActivity().getDataString());
    }

    @Test
    public void shareSendsTheStoreLink() {
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT, and the shared text
        // contains the https store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + APP_ID));
    }

    @Test
    public void menuRunsItsSectionsAndLeavesOtherItemsToSuper() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.Googleplay_1591580585_069e7bee45));
        assertEquals("market://details?id=" + APP_ID, nextActivity().getDataString());

        // For an id it does not know, the handler returns false and the activity passes the item
        // to super, which also returns false; no activity is started.
        assertFalse(MenuActionHandler.handleOptionsItem(activity, new RoboMenuItem(android.R.id.copy)));
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));
        assertNull(nextActivity());
    }

    @Test
    public void googlePlayLinkFallsBackToTheWebWhereNoStoreApp() {
        // With checkActivities on, starting an intent that no activity resolves fails. Because
        // only an http browser is registered, the market link cannot open and the code falls back
        // to the http store URL.
        shadowOf(TestSupport.app()).checkActivities(true);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName component = new android.content.ComponentName("browser", "browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, browser);

        new Googleplay_1591580585_069e7bee45().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=" + APP_ID, nextActivity().getDataString());
    }

    @Test
    public void googlePlayLinkOpensAmazonAndMiStoresOnTheirDevices() {
        // The device manufacturer chooses the store: Amazon gets the amzn scheme and Xiaomi gets
        // the mi.com page.
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1591580585_069e7bee45().runIntent(activity);
        assertEquals("amzn://apps/android?p=" + APP_ID, nextActivity().getDataString());

        ShadowBuild.setManufacturer("Xiaomi");
        new Googleplay_1591580585_069e7bee45().runIntent(activity);
        assertEquals("http://app.mi.com/details?id=" + APP_ID, nextActivity().getDataString());
    }

    @Test
    public void amazonDeviceShowsAToastForALinkThatNamesNoApp() {
        ShadowBuild.setManufacturer("Amazon");
        Resources appResources = activity.getResources();
        // The overriding Resources return a sublink that names a developer rather than an app id
        // for the link string, and use the app's values for everything else.
        final Resources developerLink = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(),
                appResources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return (id == R.string.Googleplay_1591580585_069e7bee45_sublink) ? "developer?id=Someone" : super.getString(id);
            }
        };
        // The wrapper returns itself as the application context, so resources read through
        // getApplicationContext still come from the override. On an Amazon device this link starts
        // no activity and shows the unable_to_open_market_link toast.
        new Googleplay_1591580585_069e7bee45().runIntent(new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return developerLink;
            }
        });
        assertNull(nextActivity());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recyclerDropsItsAdapterWhenItLeavesTheWindow() {
        RecyclerView grid = activity.findViewById(R.id.recycler);
        assertNotNull(grid.getAdapter());
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }
}
