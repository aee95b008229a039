/*
 * Tests several small parts of the app. These are how ColumnGridLayoutManager picks its span count
 * on phone and tablet screens, AnimationStarter's check for visibility, the disabled interstitial
 * helpers, and the decode format in the app's Glide configuration. The span checks share one
 * helper that lays out a 1280 px recycler and reads the resulting count.
 */
package com.ixbeto.faresabadquranmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /** Span count for 4 requested columns in a recycler 1280 px wide. */
    private static int spanCountIn1280px() {
        // The manager works out its span count when it is attached to the window, after the
        // recycler has been laid out at 1280 px wide.
        RecyclerView recycler = new RecyclerView(TestSupport.app());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(TestSupport.app(), 4);
        recycler.setLayoutManager(manager);
        recycler.layout(0, 0, 1280, 400);
        manager.onAttachedToWindow(recycler);
        return manager.getSpanCount();
    }

    @Test
    public void phoneKeepsTheRequestedColumns() {
        // Under the default phone qualifiers the requested 4 columns are kept unchanged.
        assertEquals(4, spanCountIn1280px());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
    public void tabletFitsColumnsOfTheScreenWidthsShare() {
        // 800 / 4 = 200 px a column: 6 columns give 213, nearer than 4 (320), 5 (256) or 7 (182).
        assertEquals(6, spanCountIn1280px());
    }

    @Test
    public void animationStartsOnAVisibleViewOnly() {
        View view = new View(TestSupport.app());
        Animation animation = new AlphaAnimation(0f, 1f);
        view.setVisibility(View.GONE);
        // The starter leaves a GONE view without an animation and starts the animation only once
        // the view is VISIBLE.
        new AnimationStarter(view, animation).run();
        assertNull(view.getAnimation());

        view.setVisibility(View.VISIBLE);
        new AnimationStarter(view, animation).run();
        assertSame(animation, view.getAnimation());
    }

    @Test
    public void interstitialsAreNeverSupportedReadyOrShown() {
        // The running activity is passed to isReady and shouldShow. The helper that AdManager
        // hands out is the disabled one.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        InterstitialHelperBase helper = AdManager.getInterstitialHelper();
        assertTrue(helper instanceof DisabledInterstitialHelper);
        AppBrainInterstitialHelper appBrain = new AppBrainInterstitialHelper();
        assertEquals("appbrain", appBrain.getProviderName());
        for (InterstitialHelperBase each : new InterstitialHelperBase[] {helper, appBrain}) {
            // Fails if any of the checks is true for either helper.
            assertFalse(each.isSupported() || each.isReady(activity) || each.shouldShow(activity) || each.isPreloadable());
        }
    }

    @Test
    public void glideDecodesInArgb8888() {
        // getDecodeFormat is not public, so it is called by reflection on the Glide instance the
        // app builds.
        DecodeFormat format = ReflectionHelpers.callInstanceMethod(Glide.get(TestSupport.app()), "getDecodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }
}
