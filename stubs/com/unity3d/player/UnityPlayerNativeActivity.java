/*
 * Stand-in for the Unity engine's activity: a plain activity that shows a UnityPlayer.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts no engine, unlike Unity's.
		setContentView(new UnityPlayer(this));
	}
}
