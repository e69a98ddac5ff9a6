/*
 * Stand-in for Google Play Games Services v2 (com.google.android.gms.games.PlayGames): the player
 * counts as signed in, submitted scores are recorded in local preferences, and the leaderboard
 * intents name a screen that nothing on this machine answers.
 */
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient(activity);
    }
}
