/*
 * Drives sign-in, leaderboards, cloud saves and provider terms through libActivity against
 * GamesService. Interactive sign-in opens a screen for a result, which signInAs answers the way
 * Android would. Scores and cloud loads reach the engine through EngineStub after settle(), while
 * calls made before setup or sign-in are expected to do nothing.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talrolio.engine.stubs.EngineStub;
import com.talrolio.engine.stubs.GamesService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class OnlineManagerTest extends EngineTest
{
    /**
     * Sets the provider, starts the sign-in screen, then hands back RESULT_OK with the player's
     * name under GamesService.EXTRA_PLAYER.
     */
    void signInAs(String player) {
        libActivity.onlineSetupLeaderboardsAchievements("google");
        libActivity.onlineSignIn(true);
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra(GamesService.EXTRA_PLAYER, player));
    }

    @Test
    public void networkAsConnectivitySays() {
        assertTrue(libActivity.isNetworkAvailable());
        // A null active network counts as no network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(libActivity.isNetworkAvailable());
    }

    @Test
    public void acceptedTermsSurviveANewManager() {
        libActivity.onlineSetupLeaderboardsAchievements("google");
        libActivity.onlineAskUserToAcceptProviderTerms();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A new OnlineManager still sees the acceptance, so it is kept beyond the manager object
        // that asked for it.
        assertTrue(new OnlineManager(activity, activity).hasUserAcceptedProviderTerms());
    }

    @Test
    public void signInSilentlyFailsFirstThenThroughTheScreen() {
        libActivity.onlineSetupLeaderboardsAchievements("google");
        assertEquals("google", libActivity.onlineGetCurrentLeaderboardsAchievementsProvider());
        // A silent sign-in neither signs the player in nor opens a screen.
        libActivity.onlineSignIn(false);
        assertFalse(libActivity.onlineIsSignedIn());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        signInAs("Ann");
        assertTrue(libActivity.onlineIsSignedIn());
        assertEquals("Ann", libActivity.onlineGetSignedInUsername());
    }

    @Test
    public void submittedScoreComesBackInTheTopScores() throws Exception {
        signInAs("Ann");
        libActivity.onlineSetLeaderboardScore("board", 120);
        libActivity.onlineRetrieveLeaderboardTopScores("board", 10, false, false, 2);
        settle();
        // A single line comes back: the submitted 120 at rank 1 for the only player.
        assertArrayEquals(new String[] { "score board 1 Ann 120" }, EngineStub.events.toArray());
    }

    @Test
    public void cloudSaveLoadsIntoTheEngineAndChangesShow() throws Exception {
        signInAs("Ann");
        libActivity.onlineSaveToCloud("slot", "level 3", "progress");
        assertTrue(libActivity.onlineLoadFromCloud("slot"));
        settle();
        // The load returns true straight away, but the data is in the engine's stream only after
        // settle().
        assertEquals("progress", new String(EngineStub.stream));
        assertFalse(libActivity.onlineAnyExternalCloudChanges());
        // A save made directly in GamesService is what counts as an external change; the game's
        // own save before it does not.
        GamesService.save("slot", "level 4", "other device");
        assertTrue(libActivity.onlineAnyExternalCloudChanges());
    }

    @Test
    public void callsBeforeStartOrSignInDoNothing() {
        libActivity.onlineSetupLeaderboardsAchievements("amazon");
        // An unknown provider is unsupported, and the provider and user name read as the string
        // "null", not as a null reference.
        assertFalse(libActivity.onlineAreLeaderboardsAchievementsSupported());
        assertEquals("null", libActivity.onlineGetCurrentLeaderboardsAchievementsProvider());
        // Sign-in before a supported setup does nothing, and so do score, leaderboard screen and
        // cloud load before sign-in; no screen is started.
        libActivity.onlineSignIn(true);
        libActivity.onlineSetupLeaderboardsAchievements("google");
        libActivity.onlineSetLeaderboardScore("board", 1);
        libActivity.onlineShowLeaderboards();
        assertFalse(libActivity.onlineLoadFromCloud("slot"));
        assertEquals("null", libActivity.onlineGetSignedInUsername());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
