/*
 * Stand-in for Play Games' LeaderboardsClient: a submitted score is kept as the player's best
 * score of that leaderboard in the preferences "play_games_scores"; the leaderboard intents carry
 * an action that no activity here handles.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

    private final Context context;

    LeaderboardsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void submitScore(String leaderboardId, long score) {
        Log.i("PlayGames", "submitScore " + leaderboardId + " " + score);
        SharedPreferences prefs = context.getSharedPreferences("play_games_scores", Context.MODE_PRIVATE);
        if (score > prefs.getLong(leaderboardId, Long.MIN_VALUE)) {
            prefs.edit().putLong(leaderboardId, score).apply();
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD));
    }
}
