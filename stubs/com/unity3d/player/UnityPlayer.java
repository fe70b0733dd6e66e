/*
 * Stand-in for the Unity engine's player view. The real engine cannot be had here: this view draws
 * nothing, takes every input event, and logs each message the app sends to the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	private final Bundle settings = new Bundle();

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public Bundle getSettings() { return settings; }

	public View getView() { return this; }

	public void resume() {}

	public void pause() {}

	public void quit() {}

	public void windowFocusChanged(boolean hasFocus) {}

	public void configurationChanged(Configuration newConfig) {}

	/**
	 * Ignores each event yet reports it handled; Unity passes it to the engine.
	 */
	public boolean injectEvent(KeyEvent event) { return true; }

	public boolean injectEvent(MotionEvent event) { return true; }

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return true; }

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return true; }

	/** Logs what the game would receive: one line with the object, the method and the message. */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + " " + method + " " + message);
	}
}
