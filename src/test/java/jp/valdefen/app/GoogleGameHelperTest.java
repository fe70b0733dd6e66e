/*
 * Tests StartActivity's game-services sign-in and achievement calls. Sign-in is simulated by
 * taking the sign-in intent the activity started for a result and feeding back a result carrying a
 * player id. The have_ever_signin preference, stored as the string "true" or "false", decides
 * whether a later start signs in without showing the screen. Outcomes are read from the messages
 * sent to the game and from the player preferences.
 */
package jp.valdefen.app;

import static jp.valdefen.app.StartActivityTest.playerPrefs;
import static jp.valdefen.app.StartActivityTest.start;
import static jp.valdefen.app.TestSupport.messages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.PlayGames;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleGameHelperTest {

	/** Answers the sign-in screen that the activity started with the given result. */
	private static void answerSignIn(StartActivity activity, int result, String playerId) {
		// Fails the test unless the next activity started for a result is the sign-in screen.
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PlayGames.ACTION_SIGN_IN, screen.getAction());
		shadowOf(activity).receiveResult(screen, result, new Intent().putExtra(PlayGames.EXTRA_PLAYER_ID, playerId));
	}

	private static StartActivity signedIn() {
		StartActivity activity = start(new Intent(Intent.ACTION_MAIN));
		activity.signin();
		answerSignIn(activity, Activity.RESULT_OK, "p1");
		return activity;
	}

	@Test
	public void firstStartIsSignedOutWithoutSignInScreen() {
		StartActivity activity = start(new Intent(Intent.ACTION_MAIN));
		assertFalse(activity.isSignedIn());
		// A first start writes "false" and starts no activity, so no sign-in screen is shown.
		assertEquals("false", playerPrefs().getString("have_ever_signin", null));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void signInScreenSignsInAndTheNextStartSignsInSilently() {
		signedIn();
		assertEquals(Collections.singletonList("p1"), messages("OnGameServiceSignIn"));
		assertEquals("true", playerPrefs().getString("have_ever_signin", null));
		// After a successful sign-in, a new activity gets the player id without any screen being
		// answered.
		StartActivity next = start(new Intent(Intent.ACTION_MAIN));
		assertEquals("p1", next.getPlayerId());
		next.signout();
		next.signin();
		// A cancelled sign-in leaves the activity disconnected and sets the flag back to "false".
		answerSignIn(next, Activity.RESULT_CANCELED, null);
		assertFalse(next.isConnected());
		assertEquals("false", playerPrefs().getString("have_ever_signin", null));
	}

	@Test
	public void unlockReportsStatusCodeBySignIn() throws Exception {
		StartActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// One unlock while signed out, then one after signing in; the messages arrive in that
		// order, with status codes 0 and then 1.
		activity.unlockAchievement("a1");
		signedIn().unlockAchievement("a1");
		assertEquals(0, new JSONObject(messages("OnAchievementUpdated").get(0)).getInt("statusCode"));
		assertEquals(1, new JSONObject(messages("OnAchievementUpdated").get(1)).getInt("statusCode"));
	}

	@Test
	public void syncMapsEachUnlockedIdToOne() throws Exception {
		StartActivity activity = signedIn();
		activity.syncUnlockedAchievements(Arrays.asList("a1", "a2"));
		// Each unlocked id maps to 1, and an empty list gives the empty object "{}".
		activity.syncUnlockedAchievements(Collections.<String>emptyList());
		JSONObject synced = new JSONObject(messages("OnAchievementSyncUnlocked").get(0));
		assertEquals(1, synced.getInt("a1"));
		assertEquals(1, synced.getInt("a2"));
		assertEquals("{}", messages("OnAchievementSyncUnlocked").get(1));
	}

	@Test
	public void signInAndShowAchievementSignsInFirst() {
		StartActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// Starts the sign-in screen first; the achievements screen is expected only after that
		// answer is OK.
		activity.signInAndShowAchievement();
		answerSignIn(activity, Activity.RESULT_OK, "p2");
		assertEquals(PlayGames.ACTION_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}
}
