package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for China Mobile's billing and login SDK: no UI and no network. Each call is logged
 * under the tag "GameInterface". Login answers 0 (not logged in, no network) and billing answers
 * 2 (failed, unpaid), unless a test sets another code.
 */
public class GameInterface {

	public interface ILoginCallback {
		void onResult(int resultCode, String name, Object arg2);
	}

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	private static final String TAG = "GameInterface";

	public static int loginResult = 0;
	public static int billingResult = 2;

	public static void initializeApp(Activity activity) {
		Log.i(TAG, "initializeApp");
	}

	public static void setLoginListener(Context context, ILoginCallback callback) {
		Log.i(TAG, "setLoginListener");
		callback.onResult(loginResult, null, null);
	}

	public static void doBilling(Context context, boolean useSms, boolean isRepeated, String billingIndex,
			String cpParam, IPayCallback callback) {
		Log.i(TAG, "doBilling " + billingIndex);
		callback.onResult(billingResult, billingIndex, null);
	}
}
