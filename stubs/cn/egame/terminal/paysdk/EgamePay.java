package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for China Telecom's billing SDK: no UI and no network. Each call is logged under the
 * tag "EgamePay". A payment answers payFailed (unpaid), unless a test sets answer to "paySuccess"
 * or "payCancel".
 */
public class EgamePay {

	private static final String TAG = "EgamePay";

	public static String answer = "payFailed";

	public static void init(Activity activity) {
		Log.i(TAG, "init");
	}

	public static void pay(Activity activity, Map<String, String> payParams, EgamePayListener listener) {
		Log.i(TAG, "pay " + payParams.get("toolsAlias") + " " + payParams.get("toolsDesc"));
		if (answer.equals("paySuccess")) {
			listener.paySuccess(payParams);
		} else if (answer.equals("payCancel")) {
			listener.payCancel(payParams);
		} else {
			listener.payFailed(payParams, -1);
		}
	}
}
