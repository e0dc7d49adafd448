package com.unicom.dcLoader;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for China Unicom's billing SDK: no UI and no network. Each call is logged under the tag
 * "Utils". A payment answers flag 2 (failed, unpaid), unless a test sets another flag.
 */
public class Utils {

	public interface UnipayPayResultListener {
		void PayResult(String paycode, int flag, String error);
	}

	private static final String TAG = "Utils";
	private static final Utils instance = new Utils();

	public static int payFlag = 2;

	public static Utils getInstances() {
		return instance;
	}

	public void initSDK(Context context, int mode) {
		Log.i(TAG, "initSDK");
	}

	public void pay(Context context, String paycode, UnipayPayResultListener listener) {
		Log.i(TAG, "pay " + paycode);
		listener.PayResult(paycode, payFlag, null);
	}
}
