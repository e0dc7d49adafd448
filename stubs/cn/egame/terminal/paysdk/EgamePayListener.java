package cn.egame.terminal.paysdk;

import java.util.Map;

/** Stand-in for China Telecom's payment result listener. */
@SuppressWarnings("rawtypes")
public interface EgamePayListener {

	void paySuccess(Map params);

	void payFailed(Map params, int errorCode);

	void payCancel(Map params);
}
