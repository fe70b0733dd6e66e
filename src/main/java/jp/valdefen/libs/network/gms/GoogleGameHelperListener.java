/*
 * Callbacks that GoogleGameHelper invokes with the outcome of sign-in attempts, single unlocks and
 * batch unlocks.
 */
package jp.valdefen.libs.network.gms;

/**
 * GoogleGameHelper の結果通知
 */
public interface GoogleGameHelperListener {

    void onSignInFailed(boolean showSignIn, boolean autoLaunchSignIn);

    void onSignInSucceeded();

    void onAchivementUnlocked(String id, boolean isSucceeded);

    void onUnlcockedAchivementSynced(boolean isSucceeded, String returnCode);
}
