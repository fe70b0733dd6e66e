/*
 * Stand-in for Play Games sign-in and achievements, which cannot be had here. A player who signed
 * in through the sign-in screen is remembered in the stand-in's own preferences until sign-out, so
 * later silent sign-ins succeed; the screens are plain intents that the host answers.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PlayGames {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
	public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.ACHIEVEMENTS";
	/** The extra of the sign-in screen's result that names the player. */
	public static final String EXTRA_PLAYER_ID = "player_id";

	private static final String KEY_PLAYER = "player";
	private final SharedPreferences prefs;
	private String playerId = null;

	public PlayGames(Context context) {
		prefs = context.getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE);
	}

	/** Signs in the remembered player, if any. */
	public boolean signInSilently() {
		playerId = prefs.getString(KEY_PLAYER, null);
		return playerId != null;
	}

	public Intent getSignInIntent() {
		return new Intent(ACTION_SIGN_IN);
	}

	/** Signs in the player that the sign-in screen's result names. */
	public boolean signIn(Intent result) {
		String id = result == null ? null : result.getStringExtra(EXTRA_PLAYER_ID);
		if (id == null) {
			return false;
		}
		playerId = id;
		prefs.edit().putString(KEY_PLAYER, id).apply();
		return true;
	}

	public void signOut() {
		playerId = null;
		prefs.edit().remove(KEY_PLAYER).apply();
	}

	/** The signed-in player's id, null when signed out. */
	public String getPlayerId() {
		return playerId;
	}

	public Intent getAchievementsIntent() {
		return new Intent(ACTION_ACHIEVEMENTS);
	}

	/** Records the achievement for the signed-in player; fails when nobody is signed in. */
	public boolean unlock(String achievementId) {
		if (playerId == null) {
			return false;
		}
		// Unlocks live only in local preferences; Play Games records them on its servers for the
		// player.
		prefs.edit().putBoolean(playerId + "/" + achievementId, true).apply();
		return true;
	}
}
