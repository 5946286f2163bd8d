/*
 * Wraps one GamesService for the device's provider, made in start only when the requested provider
 * matches the device, and gates its calls on isSignedIn, which needs the service, the connected_
 * flag and a current player. pause and resume switch connected_ without dropping the service,
 * while close drops it. Results bound for the engine, leaderboard pages and loaded saves, are
 * posted to the render thread. cloudVersions_ holds the version of each save this device last
 * wrote or read, so anyExternalCloudChanges can tell when it changed elsewhere.
 */
package com.talrolio.engine.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.talrolio.engine.stubs.GamesService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The games service: sign-in, leaderboards, achievements and cloud saves. Amazon's on an Amazon
 * streambox, Google's elsewhere. Every call before start, or before sign-in, does nothing.
 */
public class OnlineManager
{
    private static final String TAG = "engine_library";
    /**
     * Separate codes let onActivityResult act only on sign-in results; results under
     * UI_REQUEST_CODE are ignored.
     */
    static final int SIGN_IN_REQUEST_CODE = 0x5110;
    static final int UI_REQUEST_CODE = 0x5111;
    /**
     * Terms acceptance is kept in the app's private "online" preferences, so it outlives the
     * process.
     */
    private static final String PREFERENCES = "online", TERMS_ACCEPTED = "providerTermsAccepted";

    private final Activity activity_;
    private final libActivity lib_;
    private GamesService service_;
    private boolean connected_;
    private String signInMessage_, signingInMessage_, signOutMessage_;
    private final Map<String, Integer> cloudVersions_ = new HashMap<>(); // save -> version this device last saved or loaded

    public OnlineManager(Activity activity, libActivity lib) { activity_ = activity; lib_ = lib; }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) activity_.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // false with no active network, or with one that is not connected yet.
        return info != null && info.isConnected();
    }

    /** Sets up the provider when it is this device's: "amazon" on an Amazon streambox, else "google". */
    public void start(String provider) {
        // The comparison ignores case, so "Google" on a device that is not an Amazon streambox
        // matches; "amazon" there only logs and leaves the service null.
        String supported = lib_.isAmazonStreambox() ? "amazon" : "google";
        if (supported.equalsIgnoreCase(provider)) { service_ = new GamesService(supported); connected_ = true; }
        else Log.i(TAG, "provider not supported: " + provider);
    }

    public boolean areLeaderboardsAchievementsSupported() { return service_ != null; }
    /**
     * Returns the string "null", not a null reference, when there is no service.
     */
    public String getCurrentLeaderboardsAchievementsProvider() { return service_ != null ? service_.provider : "null"; }

    public void askUserToAcceptProviderTerms() {
        if (service_ == null) return;
        // The dialog is built on the UI thread, and until the user answers,
        // hasUserAcceptedProviderTerms reads false.
        activity_.runOnUiThread(() -> new AlertDialog.Builder(activity_).setTitle(service_.provider)
                .setMessage("Use the " + service_.provider + " games service for leaderboards, achievements and cloud saves, under its terms?")
                .setPositiveButton("Accept", (dialog, which) -> setTermsAccepted(true))
                .setNegativeButton("Decline", (dialog, which) -> setTermsAccepted(false)).show());
    }

    private void setTermsAccepted(boolean accepted) { activity_.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(TERMS_ACCEPTED, accepted).apply(); }
    public boolean hasUserAcceptedProviderTerms() { return activity_.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(TERMS_ACCEPTED, false); }

    public void setSignInMessages(String signIn, String signingIn, String signOut) { signInMessage_ = signIn; signingInMessage_ = signingIn; signOutMessage_ = signOut; }

    /**
     * A null or empty message shows nothing, so messages never set keep the toasts silent.
     */
    private void toast(final String message) { if (message != null && !message.isEmpty()) activity_.runOnUiThread(() -> Toast.makeText(activity_, message, Toast.LENGTH_SHORT).show()); }

    /** Silent sign-in first; when that fails and the user may be asked, the service's sign-in screen. */
    public void signIn(boolean interactive) {
        // Needs connected_, so nothing happens while paused.
        if (service_ == null || !connected_) return;
        toast(signingInMessage_);
        // The "signing in" toast shows before the attempt and the "signed in" one only on success;
        // a failed silent attempt without interactive ends quietly.
        if (service_.signInSilently()) toast(signInMessage_);
        else if (interactive) activity_.startActivityForResult(service_.signInIntent(), SIGN_IN_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Only the sign-in screen's result finishes a sign-in; results with other request codes
        // pass by.
        if (requestCode == SIGN_IN_REQUEST_CODE && service_ != null && service_.finishSignIn(responseCode, intent)) toast(signInMessage_);
    }

    public void signOut() { if (isSignedIn()) { service_.signOut(); toast(signOutMessage_); } }
    public boolean isSignedIn() { return service_ != null && connected_ && service_.player() != null; }
    /**
     * Returns the string "null" when nobody is signed in.
     */
    public String getSignedInUsername() { return isSignedIn() ? service_.player() : "null"; }

    public void setLeaderboardScore(String id, int score) { if (isSignedIn()) service_.submitScore(id, score); }

    public void retrieveLeaderboardTopScores(String id, int numberScores, boolean prefetch, boolean friends, int tabMode) { retrieve(id, numberScores, prefetch, friends, tabMode, false); }
    public void retrieveLeaderboardScoresAroundPlayer(String id, int numberScores, boolean prefetch, boolean friends, int tabMode) { retrieve(id, numberScores, prefetch, friends, tabMode, true); }

    /** Up to numberScores entries, from the top or centred on the player, go to the engine with their ranks. */
    private void retrieve(final String id, int numberScores, final boolean prefetch, boolean friends, int tabMode, boolean aroundPlayer) {
        if (!isSignedIn()) return;
        List<String[]> all = service_.scores(id, friends, tabMode);
        int first = 0;
        if (aroundPlayer) {
            // The last entry whose name equals the player's sets the page start, half a page above
            // it; with no match the page starts at the top.
            for (int i = 0; i < all.size(); i++) if (all.get(i)[0].equals(service_.player())) first = Math.max(0, i - numberScores / 2);
            // Clamping keeps a full page where it can: 20 entries, the player at index 18 and 5
            // wanted give first 16, clamped to 15, so ranks 16 to 20; with fewer entries than
            // wanted the bound is negative and first becomes 0.
            first = Math.max(0, Math.min(first, all.size() - numberScores));
        }
        // count may fall short of numberScores, or be 0 with no entries; ranks are 1-based
        // positions in the service's list.
        final int count = Math.max(0, Math.min(numberScores, all.size() - first));
        final String[] names = new String[count];
        final int[] scores = new int[count], ranks = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = all.get(first + i)[0];
            // Each entry holds a name at index 0 and a score string at index 1, parsed as an int.
            scores[i] = Integer.parseInt(all.get(first + i)[1]);
            ranks[i] = first + i + 1;
        }
        // The arrays are built here and not changed after, so the render thread reads them once
        // this method has returned.
        lib_.runOnRenderThread(() -> nativeLeaderboardScores(id, prefetch, names, scores, ranks));
    }

    public void showLeaderboard(String id) { if (isSignedIn()) activity_.startActivityForResult(service_.leaderboardIntent(id), UI_REQUEST_CODE); }
    public void showLeaderboards() { showLeaderboard(null); }
    public void showAchievements() { if (isSignedIn()) activity_.startActivityForResult(service_.achievementsIntent(), UI_REQUEST_CODE); }
    public void unlockAchievement(String key) { if (isSignedIn()) service_.unlock(key); }
    /**
     * A static field on GamesService, so it holds for every instance and can be set before start.
     */
    public void preferAchievementNotificationsAtTop() { GamesService.popupGravity = Gravity.TOP; }
    public void preferAchievementNotificationsAtBottom() { GamesService.popupGravity = Gravity.BOTTOM; }

    /** A missing save is only made when createIfMissing. */
    public void saveToCloud(String saveName, String metadata, String saveData, boolean createIfMissing) {
        // Without createIfMissing, an extra load checks that the save exists before writing.
        if (!isSignedIn() || (!createIfMissing && service_.load(saveName) == null)) return;
        // The version saveAsPlayer returns is recorded, so this write isn't later taken for a
        // change made elsewhere.
        cloudVersions_.put(saveName, service_.saveAsPlayer(saveName, metadata, saveData));
    }

    /** Hands the save's data to the engine's input; a missing one is made empty when createIfMissing. */
    public boolean loadFromCloud(String saveName, boolean createIfMissing) {
        if (!isSignedIn()) return false;
        String[] save = service_.load(saveName);
        if (save == null) {
            if (!createIfMissing) return false;
            // A missing save is made with empty metadata and data, then loaded again to get its
            // version.
            service_.saveAsPlayer(saveName, "", "");
            save = service_.load(saveName);
        }
        // In a loaded save, index 1 holds the data and index 2 the version as a decimal string.
        cloudVersions_.put(saveName, Integer.parseInt(save[2]));
        final byte[] data = save[1].getBytes();
        // The data's bytes go to the engine's input stream on the render thread.
        lib_.runOnRenderThread(() -> libActivity.nativeIFStream(data, data.length));
        return true;
    }

    /** Whether a save changed at the service since this device last saved or loaded it. */
    public boolean anyExternalCloudChanges() {
        if (!isSignedIn()) return false;
        // Versions are compared as strings, so a recorded 3 against a service version "4" counts
        // as a change; only saves this device has saved or loaded are checked.
        for (Map.Entry<String, Integer> e : cloudVersions_.entrySet()) if (!e.getValue().toString().equals(service_.load(e.getKey())[2])) return true;
        return false;
    }

    public void pause() { connected_ = false; }
    /**
     * Reconnects only if start set up a service.
     */
    public void resume() { connected_ = service_ != null; }
    public void close() { connected_ = false; service_ = null; }

    private static native void nativeLeaderboardScores(String leaderboardId, boolean prefetch, String[] names, int[] scores, int[] ranks);
}
