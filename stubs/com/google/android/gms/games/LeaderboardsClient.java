// Stand-in for Google Play Games' leaderboards: no network; a submitted score is logged, and the
// leaderboard screen is an Intent naming the leaderboard.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	private final GoogleSignInAccount account;

	LeaderboardsClient(GoogleSignInAccount account) {
		this.account = account;
	}

	public void submitScore(String leaderboardId, long score) {
		Log.i("LeaderboardsClient", "submitScore " + leaderboardId + " " + score + " by " + account.getId());
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return new Task<>(new Intent(ACTION_SHOW_LEADERBOARD).putExtra("leaderboardId", leaderboardId), null);
	}
}
