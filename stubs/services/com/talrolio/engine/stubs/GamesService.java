/*
 * Stand-in for the games service (Google's, or Amazon's on an Amazon streambox), which is not
 * rebuilt here: sign-in, leaderboards, achievements and cloud saves, kept in memory. Its screens are
 * intents that nothing answers but the host; the sign-in screen answers with the player's name.
 */
package com.talrolio.engine.stubs;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GamesService
{
    public static final String EXTRA_PLAYER = "player";
    private static final long DAY_MILLIS = 86400000L;

    private static String player_, lastPlayer_;
    private static final Map<String, Map<String, long[]>> scores_ = new HashMap<>(); // board -> player -> {score, time}
    private static final Set<String> achievements_ = new HashSet<>();
    private static final Map<String, String[]> saves_ = new HashMap<>(); // name -> {metadata, data, version}
    public static int popupGravity;

    public static void reset() { player_ = lastPlayer_ = null; scores_.clear(); achievements_.clear(); saves_.clear(); }

    public final String provider;

    public GamesService(String provider) { this.provider = provider; }

    /** Signs in the player who last signed in on this device, if any. */
    public boolean signInSilently() { player_ = lastPlayer_; return player_ != null; }
    public Intent signInIntent() { return new Intent(provider + ".SIGN_IN"); }
    public boolean finishSignIn(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_PLAYER) != null) player_ = lastPlayer_ = data.getStringExtra(EXTRA_PLAYER);
        return player_ != null;
    }
    public void signOut() { player_ = lastPlayer_ = null; }
    public String player() { return player_; }

    /** Keeps each player's best score. */
    public void submitScore(String board, int score) {
        if (player_ == null) return;
        Map<String, long[]> entries = scores_.computeIfAbsent(board, k -> new HashMap<>());
        long[] old = entries.get(player_);
        if (old == null || old[0] < score) entries.put(player_, new long[] { score, System.currentTimeMillis() });
    }

    /**
     * The board's entries, best first, as {player, score} pairs. timeSpan 0 is today, 1 this week,
     * any other all time; friends keeps the player alone, who has no friends here.
     */
    public List<String[]> scores(String board, boolean friends, int timeSpan) {
        long since = timeSpan == 0 ? System.currentTimeMillis() - DAY_MILLIS : timeSpan == 1 ? System.currentTimeMillis() - 7 * DAY_MILLIS : 0;
        List<String[]> list = new ArrayList<>();
        if (player_ == null || !scores_.containsKey(board)) return list;
        for (Map.Entry<String, long[]> e : scores_.get(board).entrySet())
            if (e.getValue()[1] >= since && (!friends || e.getKey().equals(player_))) list.add(new String[] { e.getKey(), String.valueOf(e.getValue()[0]) });
        list.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
        return list;
    }

    public Intent leaderboardIntent(String board) { return new Intent(provider + ".LEADERBOARD").putExtra("board", board); }
    public Intent achievementsIntent() { return new Intent(provider + ".ACHIEVEMENTS"); }
    /**
     * Achievements go into one set shared by every player and kept through sign-out, unlike a real
     * games service, where each player has their own.
     */
    public void unlock(String key) { if (player_ != null) achievements_.add(key); }
    public static boolean isUnlocked(String key) { return achievements_.contains(key); }

    /** Saves are versioned: each save, here or from another device, makes a new version. */
    public static int save(String name, String metadata, String data) {
        String[] old = saves_.get(name);
        int version = old == null ? 1 : Integer.parseInt(old[2]) + 1;
        saves_.put(name, new String[] { metadata, data, String.valueOf(version) });
        return version;
    }
    public int saveAsPlayer(String name, String metadata, String data) { return player_ == null ? 0 : save(name, metadata, data); }
    /**
     * Any signed-in player reads the same saves, which are not kept per player as a real cloud
     * save is.
     */
    public String[] load(String name) { return player_ == null ? null : saves_.get(name); }
}
