/*
 * Keeps at most one full-screen ad, an interstitial or a video, on screen at a time, tracked in
 * showing_, plus one banner that is swapped for a freshly loaded one after sixty seconds of shown,
 * unpaused time. Engine calls set ids and flags, then post the view work to the UI thread, where
 * ads are added to or removed from libActivity's overlay layout. A full-screen ad's listener
 * removes it, clears showing_ and reports the event on the render thread, with the game object
 * name given at setup.
 */
package com.talrolio.engine.library;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.RelativeLayout;

import com.talrolio.engine.stubs.AdNetwork;

/**
 * Banners, interstitials and video ads in libActivity's overlay layout. The engine hears when an
 * ad closes, for the game object it named.
 */
public class AdvertManager
{
    private static final String TAG = "engine_library";
    private static final float BANNER_REFRESH_SECONDS = 60f;

    private final Activity activity_;
    private final libActivity lib_;
    /**
     * The ids and object names come from the setup methods; a null id means that kind of ad was
     * never set up or has been stopped.
     */
    private String bannerId_, interstitialId_, interstitialObject_, landscapeInterstitialObject_, videoId_, videoObject_;
    /**
     * showing_ is the one full-screen ad on screen; while it is set, showInterstitial and
     * playVideo put nothing new up.
     */
    private AdNetwork.Ad banner_, interstitial_, video_, showing_;
    /**
     * Where the banner goes; with no rules and no margins this default spans the layout's width at
     * its top-left, until setBannerArea replaces it.
     */
    private RelativeLayout.LayoutParams bannerArea_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Volatile because they are written by engine calls and read inside blocks that run later on
     * the UI thread.
     */
    private volatile boolean bannerShown_, paused_;
    /**
     * Seconds the banner has been shown and unpaused since its last load; every refresh sets it
     * back to zero.
     */
    private float bannerSeconds_;

    public AdvertManager(Activity activity, libActivity lib) { activity_ = activity; lib_ = lib; }

    private void report(final String gameObjectName, final String event) {
        Log.i(TAG, "advert " + event + " for " + gameObjectName);
        // The native call is posted to the render thread, so the engine receives the event on the
        // thread it renders on.
        lib_.runOnRenderThread(() -> nativeAdvertEvent(gameObjectName, event));
    }

    private void show(AdNetwork.Ad ad, RelativeLayout.LayoutParams lp) {
        // The parent check stops the same ad being added twice, since adding a view that already
        // has a parent throws; with no layout nothing is shown.
        if (lib_.getRelativeParentLayout() != null && ad.getParent() == null) lib_.getRelativeParentLayout().addView(ad, lp);
    }

    private void remove(AdNetwork.Ad ad) { if (ad != null && lib_.getRelativeParentLayout() != null) lib_.getRelativeParentLayout().removeView(ad); }

    private static RelativeLayout.LayoutParams fullScreen() { return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT); }

    /** The landscape flag asks the network for the unit's landscape banner rather than its portrait one. */
    public void setupBanners(String bannerId, String gameObjectName, boolean landscapeMode) {
        // The suffix picks the unit's orientation, so an id "abc" becomes "abc/landscape" in
        // landscape mode and "abc/portrait" otherwise.
        bannerId_ = bannerId + (landscapeMode ? "/landscape" : "/portrait");
        refreshBanner();
    }

    public void setBannerArea(final float x, final float y, final float w, final float h) {
        activity_.runOnUiThread(() -> {
            // Coordinates are truncated to whole pixels, so x 10.7 gives a left margin of 10; the
            // banner is placed by its top and left margins at a fixed size.
            bannerArea_ = new RelativeLayout.LayoutParams((int) w, (int) h);
            bannerArea_.setMargins((int) x, (int) y, 0, 0);
            // A banner already loaded moves at once; one loaded later picks up bannerArea_ when it
            // is shown.
            if (banner_ != null) banner_.setLayoutParams(bannerArea_);
        });
    }

    /**
     * The flag is set before the post, so a refresh already waiting on the UI thread sees it and
     * shows its new banner.
     */
    public void showBanner() { bannerShown_ = true; activity_.runOnUiThread(() -> { if (banner_ != null) show(banner_, bannerArea_); }); }
    public void hideBanner() { bannerShown_ = false; activity_.runOnUiThread(() -> remove(banner_)); }

    /** Loads a new ad in the banner's place. */
    public void refreshBanner() {
        // Reset on the calling thread, so tick stops asking for refreshes while the load waits for
        // the UI thread.
        bannerSeconds_ = 0f;
        activity_.runOnUiThread(() -> {
            // The id is read on the UI thread, so a stopBanners posted earlier stops this load.
            if (bannerId_ == null) return;
            // The old banner leaves the layout before the new one is loaded, so it doesn't stay
            // behind.
            remove(banner_);
            banner_ = AdNetwork.load(activity_, bannerId_);
            if (banner_ != null && bannerShown_) show(banner_, bannerArea_);
        });
    }

    public void stopBanners() { bannerShown_ = false; activity_.runOnUiThread(() -> { remove(banner_); banner_ = null; bannerId_ = null; }); }

    /** From update(): a banner on screen gets a new ad every so often. */
    public void tick(float secondsPassed) {
        if (!bannerShown_ || paused_) return;
        bannerSeconds_ += secondsPassed;
        // At 60 frames a second each tick adds about 0.0167, so a refresh comes after roughly 3600
        // frames; hidden or paused time doesn't count.
        if (bannerSeconds_ >= BANNER_REFRESH_SECONDS) refreshBanner();
    }

    public void setupInterstitials(String interstitialId, String gameObjectName, String landscapeGameObjectName) {
        interstitialId_ = interstitialId;
        interstitialObject_ = gameObjectName;
        landscapeInterstitialObject_ = landscapeGameObjectName;
    }

    /**
     * Only one interstitial is held, and a new request replaces one not yet shown; the load runs
     * on the UI thread, so isInterstitialLoaded stays false until it has.
     */
    public void requestInterstitial() { if (interstitialId_ != null) activity_.runOnUiThread(() -> interstitial_ = AdNetwork.load(activity_, interstitialId_)); }
    public boolean isInterstitialLoaded() { return interstitial_ != null; }

    public void showInterstitial() {
        activity_.runOnUiThread(() -> {
            final AdNetwork.Ad ad = interstitial_;
            // Nothing happens with none loaded or another full-screen ad up; otherwise the loaded
            // ad is taken, so each shows once and the next needs a new request.
            if (ad == null || showing_ != null) return;
            interstitial_ = null;
            // The orientation is read when the ad is shown, so the close event goes to the
            // landscape or portrait object that matched the screen at that moment.
            final boolean landscape = activity_.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            ad.setListener(watched -> { close(ad); report(landscape ? landscapeInterstitialObject_ : interstitialObject_, "closed"); });
            showing_ = ad;
            show(ad, fullScreen());
        });
    }

    public void stopInterstitials() { activity_.runOnUiThread(() -> { interstitial_ = null; interstitialId_ = null; }); }

    public void setupVideos(String id, String gameObjectName) { videoId_ = id; videoObject_ = gameObjectName; }

    /** The engine hears whether the video was watched to its end. */
    public void playVideo(boolean shouldPlay) {
        if (!shouldPlay) { stopVideos(); return; }
        activity_.runOnUiThread(() -> {
            // A video is loaded fresh for every play; no id, or a full-screen ad already up, is
            // reported to the engine as "failed".
            final AdNetwork.Ad ad = videoId_ != null && showing_ == null ? AdNetwork.load(activity_, videoId_) : null;
            if (ad == null) { report(videoObject_, "failed"); return; }
            // The listener's flag tells a video watched to its end, reported as "watched", from
            // one left early, reported as "skipped".
            ad.setListener(watched -> { close(ad); report(videoObject_, watched ? "watched" : "skipped"); });
            showing_ = video_ = ad;
            show(ad, fullScreen());
        });
    }

    /**
     * The listener is cleared first, so a stopped video sends the engine no event.
     */
    public void stopVideos() { activity_.runOnUiThread(() -> { if (video_ != null) { video_.setListener(null); close(video_); } }); }

    /**
     * Only the references that still point at this ad are cleared, so closing an older ad leaves a
     * newer ad's state alone.
     */
    private void close(AdNetwork.Ad ad) { remove(ad); if (showing_ == ad) showing_ = null; if (video_ == ad) video_ = null; }

    /** Back closes a showing interstitial or video. */
    public boolean onBackPressed() {
        // false leaves Back to the caller when no full-screen ad is up.
        if (showing_ == null) return false;
        showing_.close(false);
        return true;
    }

    public void pause() { paused_ = true; }
    public void resume() { paused_ = false; }

    private static native void nativeAdvertEvent(String gameObjectName, String event);
}
