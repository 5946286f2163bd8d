/*
 * Exercises libActivity's advert calls against AdNetwork. Banners are shown, hidden and stopped
 * inside the overlay layout, and interstitials and videos appear there and are closed. Each close
 * is expected to reach the engine as a line in EngineStub.events, but only after settle() has run
 * the render thread.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.*;

import android.widget.RelativeLayout;

import com.talrolio.engine.stubs.AdNetwork;
import com.talrolio.engine.stubs.EngineStub;

import org.junit.Test;

public class AdvertManagerTest extends EngineTest
{
    @Test
    public void bannerShowsAtItsAreaHidesAndStops() {
        RelativeLayout overlay = activity.getRelativeParentLayout();
        libActivity.advertSetupBanners("banner", "Ads", false);
        // With the area (0, 100, 320, 50), the test expects a top margin of 100 and a width of
        // 320, so the second argument places the banner vertically and the third sets its width.
        libActivity.advertSetBannerArea(0, 100, 320, 50);
        libActivity.advertShowBanner();
        RelativeLayout.LayoutParams area = (RelativeLayout.LayoutParams) overlay.getChildAt(0).getLayoutParams();
        assertEquals(100, area.topMargin);
        assertEquals(320, area.width);
        libActivity.advertHideBanner();
        assertEquals(0, overlay.getChildCount());
        // Showing after a hide brings the banner back without another setup call; only stop leaves
        // the overlay empty at the end.
        libActivity.advertShowBanner();
        assertEquals(1, overlay.getChildCount());
        libActivity.advertStopBanners();
        assertEquals(0, overlay.getChildCount());
    }

    @Test
    public void interstitialClosedByBackReachesTheEngine() throws Exception {
        libActivity.advertSetupInterstitials("inter", "Game", "GameLandscape");
        libActivity.advertRequestInterstitial();
        // The load is expected to be complete when the request returns, with no looper idled.
        assertTrue(libActivity.advertIsInterstitialLoaded());
        libActivity.advertShowInterstitial();
        assertEquals(1, activity.getRelativeParentLayout().getChildCount());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(0, activity.getRelativeParentLayout().getChildCount());
        settle();
        // The event carries the second setup argument, not the third.
        assertArrayEquals(new String[] { "advert Game closed" }, EngineStub.events.toArray());
    }

    @Test
    public void failedRequestLeavesNothingLoaded() {
        AdNetwork.failRequests = true;
        libActivity.advertSetupInterstitials("inter", "Game", "GameLandscape");
        libActivity.advertRequestInterstitial();
        assertFalse(libActivity.advertIsInterstitialLoaded());
    }

    @Test
    public void videoEndReachesTheEngine() throws Exception {
        libActivity.advertSetupVideos("video", "Reward");
        libActivity.advertPlayVideo(true);
        ((AdNetwork.Ad) activity.getRelativeParentLayout().getChildAt(0)).close(true);
        settle();
        assertArrayEquals(new String[] { "advert Reward watched" }, EngineStub.events.toArray());
        // A fresh AdvertManager that has shown nothing returns false from onBackPressed.
        assertFalse(new AdvertManager(activity, activity).onBackPressed());
    }
}
