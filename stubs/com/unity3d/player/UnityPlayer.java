package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player: a plain view that renders nothing. Creating it makes its
 * activity the current one, and each message sent to Unity is logged under the tag
 * "gameObject.method", in order, for the tests and the example to read.
 */
public class UnityPlayer extends FrameLayout {

	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(gameObject + "." + method, message);
	}
}
