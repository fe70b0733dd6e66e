/*
 * Wraps a PlayGames object for one activity and reports sign-in and achievement outcomes to a
 * GoogleGameHelperListener. Silent sign-in results come back at once. The sign-in screen is
 * started with startActivityForResult, and its result must be passed back through
 * onActivityResult, where it is matched by RC_SIGN_IN. isSignedIn is derived from whether a player
 * id is present.
 */
package jp.valdefen.libs.network.gms;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.PlayGames;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play Games: sign-in, sign-out, player id and achievements.
 */
public class GoogleGameHelper {

    /**
     * These request codes tag activity results; onActivityResult acts only on RC_SIGN_IN and
     * ignores the achievements screen's result.
     */
    public static final int RC_SIGN_IN = 9001;
    public static final int RC_ACHIEVEMENT_UI = 9003;

    private final Activity mActivity;
    private final GoogleGameHelperListener mListener;
    private final PlayGames mGames;

    public GoogleGameHelper(Activity activity, GoogleGameHelperListener listener) {
        mActivity = activity;
        mListener = listener;
        mGames = new PlayGames(activity);
    }

    /**
     * A quiet silent sign-in at start: no sign-in screen pops up when it fails.
     */
    public void onStart() {
        signInSilently(false);
    }

    public void signInSilently() {
        signInSilently(true);
    }

    /**
     * On failure the listener gets showSignIn true and autoLaunchSignIn as passed: false from
     * onStart, true from the public signInSilently.
     */
    private void signInSilently(boolean autoLaunchSignIn) {
        if (mGames.signInSilently()) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed(true, autoLaunchSignIn);
        }
    }

    public void startSignInIntent() {
        mActivity.startActivityForResult(mGames.getSignInIntent(), RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        // A cancelled or failed sign-in screen reports false for both flags, unlike a failed
        // silent sign-in.
        if (resultCode == Activity.RESULT_OK && mGames.signIn(data)) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed(false, false);
        }
    }

    public void signOut() {
        mGames.signOut();
    }

    public boolean isSignedIn() {
        return mGames.getPlayerId() != null;
    }

    public String getCurrentPlayerId() {
        return mGames.getPlayerId();
    }

    public void showAchievementList() {
        if (isSignedIn()) {
            mActivity.startActivityForResult(mGames.getAchievementsIntent(), RC_ACHIEVEMENT_UI);
        }
    }

    public void unlockAchievement(String id) {
        mListener.onAchivementUnlocked(id, mGames.unlock(id));
    }

    /**
     * Unlocks each id; the listener gets whether all were unlocked and {"id":1 or 0, ...}.
     */
    public void syncUnlockedAchievements(List<String> ids) {
        // For example, with ids a and b where only b unlocks, allUnlocked ends false and the
        // listener gets {"a":0,"b":1}; an empty list gives true and {}.
        boolean allUnlocked = true;
        JSONObject result = new JSONObject();
        for (String id : ids) {
            boolean unlocked = mGames.unlock(id);
            allUnlocked &= unlocked;
            try {
                result.put(id, unlocked ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mListener.onUnlcockedAchivementSynced(allUnlocked, result.toString());
    }
}
