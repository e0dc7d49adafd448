/*
 * Bridges a Unity game to three carrier billing SDKs on Android. On creation, the activity adds a
 * launcher shortcut once. It then reads the SIM operator into whoTelecom and initialises only the
 * matching SDK. Unity calls sendToEclipse with a ':::'-separated command: plain commands answer
 * Unity or post a code to handler, and item codes "001" to "025" become an index into the
 * per-operator alias tables and start a purchase. Purchase results go back to
 * AndroidManager.AndroidLog as "9:::" plus the original command on success and "-1" otherwise;
 * handler turns message codes into toasts, payment calls or exit.
 */
package com.gardero.runningman.rm4399;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class RunningMan extends UnityPlayerNativeActivity {
	
	/**
	 * Alias of the item picked by the latest purchase command. Handler message 1 reads it later,
	 * so it must be set before that message is posted.
	 */
	String payAlias ="";
	String payName ="";
	/**
	 * Holds the whole raw command from Unity and is echoed after "9:::" on success. Each new
	 * sendToEclipse call overwrites it, so a late callback reports whatever command came last.
	 */
	String payType ="";
	/**
	 * Holds "YidongJD", "Liantong" or "Dianxin", or stays empty when the operator is not matched.
	 * It picks the SDK for init, for purchase in sendToEclipse, and for handler message 1.
	 */
	String whoTelecom="";
	Boolean bFindTelecom = false;
	private String notSupportPhone = "尊敬的用户，抱歉不支持此运营商";

	Activity thisActivity;

	SharedPreferences _pref;
    
	/**
	 * Aliases for the "Dianxin" path, indexed by payIdx 0 to 24. DXCharaseName holds the
	 * description at the same index, so both arrays must keep 25 entries in matching order.
	 */
	private String[] DXCharase = {
		"5067792", 
		"5067793", 
		"5067794", 
		"5067795", 
		"5067796", 
		"5067797", 
		"5067798", 
		"5067799", 
		"5067800", 
		"5067801", 
		"5067802", 
		"5067803", 
		"5067804", 
		"5067805", 
		"5067806", 
		"5067807",
		"5067808",
		"5067809",
		"5067810",
		"5067811",
		"5067812",
		"5067813",
		"5067814",
		"5067815",
		"5067816",
		};
	private String[] DXCharaseName = {
		"20颗宝石",
		"60颗宝石", 
		"150颗宝石", 
		"250颗宝石", 
		"400颗宝石", 
		"Haroro", 
		"背叛光洙", 
		"Gary", 
		"能力者", 
		"刘鲁斯•威利斯", 
		"ACE", 
		"快速复活", 
		"一键满级", 
		"开始猛冲", 
		"最后冲刺", 
		"双倍经验", 
		"双倍金币", 
		"永久双倍金币", 
		"永久双倍经验", 
		"RM接力", 
		"安全头盔", 
		"Fever升级", 
		"每日礼包", 
		"人气礼包", 
		"超值礼包", 
		};
	/**
	 * Item code equals index plus one, zero-padded: index 0 is "001" and index 24 is "025".
	 */
	private String[] JDCharase = {
		"001", 
		"002", 
		"003", 
		"004", 
		"005", 
		"006", 
		"007", 
		"008", 
		"009", 
		"010", 
		"011", 
		"012", 
		"013", 
		"014", 
		"015", 
		"016",
		"017",
		"018",
		"019",
		"020",
		"021",
		"022",
		"023",
		"024",
		"025",
		};
	
	/**
	 * Same code-per-index layout as JDCharase, used only when whoTelecom is "Liantong".
	 */
	private String[] LTCharase = {
		"001", 
		"002", 
		"003", 
		"004", 
		"005", 
		"006", 
		"007", 
		"008", 
		"009", 
		"010", 
		"011", 
		"012", 
		"013", 
		"014", 
		"015", 
		"016",
		"017",
		"018",
		"019",
		"020",
		"021",
		"022",
		"023",
		"024",
		"025",
		};
    

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The flag is written only inside addShortcut after the broadcast, so the shortcut request
        // is sent once while these preferences persist.
        _pref = getSharedPreferences("com_gardero_windrunner_gomarket_shortcutkey", Context.MODE_PRIVATE);        
        boolean isShortcut = _pref.getBoolean("isShortcut", false);
        if(isShortcut == false) {
        	addShortcut(this);
        }
        
        thisActivity = this;
        // Reset before detection so that only a match inside getOperatorName can enable SDK
        // initialisation.
        bFindTelecom = false;
        getOperatorName();
        // getOperatorName sets bFindTelecom and whoTelecom, so it must run first; an SDK is
        // initialised only for a recognised operator.
        if(bFindTelecom == true) {
        	InitIAPModule();
        }
    }
    
    
    /**
     * Builds a launcher intent for this activity and broadcasts the INSTALL_SHORTCUT action with
     * the app name and icon. The extra "duplicate" false asks the launcher not to add a second
     * copy. commit writes the flag synchronously, before onCreate goes on.
     */
    private void addShortcut(Context context) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.setClassName(context, getClass().getName());
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.app_icon));
        
        intent.putExtra("duplicate", false);  
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        sendBroadcast(intent);
        
        SharedPreferences.Editor editor = _pref.edit();             
        editor.putBoolean("isShortcut", true);
        editor.commit();
    }
    
	/**
	 * Only the SDK matching whoTelecom is initialised; an empty value initialises none.
	 */
	private void InitIAPModule()
    {

    	if (whoTelecom.equals("Dianxin")) // DianXin Code
    	{
    		EgamePay.init(this);
    	}
    	else if(whoTelecom.equals("Liantong")) // LianTong Code
    	{
    		Utils.getInstances().initSDK(this, 0);
    	}
    	else  if(whoTelecom.equals("YidongJD")) // YiDongJD Code
    	{
    		GameInterface.initializeApp(this);
    		// Result codes 1 and 2 toast a login success, 11 and 22 a failure, and 0 a cancel or
    		// no network; other codes show nothing.
    		GameInterface.setLoginListener(thisActivity, new GameInterface.ILoginCallback() {
                
                @Override
                public void onResult(int resultCode, String name, Object arg2)
                {
                    System.out.println("Login.Result=" + name);
                    			if (resultCode == 2  || resultCode == 1) {
                    				Toast.makeText(thisActivity, "用户显式登录成功", Toast.LENGTH_SHORT).show();
                			}
                    			if (resultCode == 22  || resultCode == 11) {
                    				Toast.makeText(thisActivity, "用户显式登录失败", Toast.LENGTH_SHORT).show();
                			}
                			if (resultCode == 0) {
                    				Toast.makeText(thisActivity, "用户取消登录，或无网络状态，未触发登录", Toast.LENGTH_SHORT).show();
                			}
                }
        });

    	}
    	
    }
	
	/**
	 * Matches the SIM operator code against three fixed groups; an unlisted code leaves whoTelecom
	 * empty and bFindTelecom false. A null code posts 9999, which shows the "need a SIM card"
	 * toast, and also leaves both fields unset.
	 */
	private void getOperatorName() {
		   TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	         
		   String operator = tm.getSimOperator();
		   if (operator != null)
		   {
				if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
					//中国移动
					whoTelecom="YidongJD";
					bFindTelecom = true;
				}
				else if (operator.equals("46001") || operator.equals("46006")) {
					//中国联通
					whoTelecom="Liantong";
					bFindTelecom = true;
				}
				else if (operator.equals("46003") || operator.equals("46005")) {
					//中国电信
					whoTelecom="Dianxin";
					bFindTelecom = true;
				}
			} else
			{
				handler.sendEmptyMessage(9999);
			}
	}
	

	
    /**
     * Only result[0] is compared, so any text after the first ':::' is ignored here but kept in
     * payType. Non-purchase commands reply at once or post a handler code; item codes fall through
     * to the payIdx lookup below.
     */
    public void sendToEclipse(String num){
    	String[] result = num.split(":::");
    	payType = num;
    	int payIdx = -1;
    	if(result[0].equals("notcompletedtutorial"))
    	{
    		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
    		handler.sendEmptyMessage(1114);
    	}
    	else if(result[0].equals("notenoughgem"))
    	{
    		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
    		handler.sendEmptyMessage(3001);
    	}
    	else if(result[0].equals("whoareyou"))
    	{
    		// Reply format is the command name, the literal "4399" and whoTelecom, e.g.
    		// "whoareyou:::4399:::Liantong"; with no matched operator the last part is empty.
    		String msgsnd = "whoareyou" + ":::" + "4399" + ":::" + whoTelecom;
    		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog",msgsnd);
    	}
    	else if(result[0].equals("moregame"))
    	{
    		handler.sendEmptyMessage(1112);
    		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
    	}
    	else if(result[0].equals("soundcheck")) {
    		// Sends the raw command with ":::-1" appended, then a separate "-1".
    		String msg = payType +":::"+ "-1";
    		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog", msg);
    		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
    	}
    	else
    	{
	    	if(result[0].equals("gameexit"))
	    	{
	    		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
	    		handler.sendEmptyMessage(1113);
	    	}
	    	
	    	else if(result[0].equals("friendlist"))
	    	{
	    		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
	    		// Returns early so friendlist never reaches the payIdx check below and sends a
	    		// second "-1".
	    		return;
	    	}
	    	
	    	else if(result[0].equals("001"))
			{
				payIdx = 0;
			}
	    	else if(result[0].equals("002"))
			{
				payIdx = 1;
			}
	    	else if(result[0].equals("003"))
	    	{
	    		payIdx = 2;
	    	}
	    	else if(result[0].equals("004"))
	    	{
	    		payIdx = 3;
	    	}
	    	else if(result[0].equals("005"))
			{
				payIdx = 4;
			}
	    	else if(result[0].equals("006"))
	    	{
	    		payIdx = 5;
	    	}
	    	else if(result[0].equals("007"))
	    	{
	    		payIdx = 6;
	    	}
	    	else if(result[0].equals("008"))
			{
				payIdx = 7;
			}
	    	else if(result[0].equals("009"))
	    	{
	    		payIdx = 8;
	    	}
	    	else if(result[0].equals("010"))
	    	{
	    		payIdx = 9;
	    	}
	    	else if(result[0].equals("011"))
			{
				payIdx = 10;
			}
	    	else if(result[0].equals("012"))
	    	{
	    		payIdx = 11;
	    	}
	    	else if(result[0].equals("013"))
	    	{
	    		payIdx = 12;
	    	}
	    	else if(result[0].equals("014"))
			{
				payIdx = 13;
			}
	    	else if(result[0].equals("015"))
	    	{
	    		payIdx = 14;
	    	}
	    	else if(result[0].equals("016"))
	    	{
	    		payIdx = 15;
	    	}
	    	else if(result[0].equals("017"))
			{
				payIdx = 16;
			}
	    	else if(result[0].equals("018"))
	    	{
	    		payIdx = 17;
	    	}
	    	else if(result[0].equals("019"))
	    	{
	    		payIdx = 18;
	    	}
	    	else if(result[0].equals("020"))
			{
				payIdx = 19;
			}
	    	else if(result[0].equals("021"))
	    	{
	    		payIdx = 20;
	    	}
	    	else if(result[0].equals("022"))
	    	{
	    		payIdx = 21;
	    	}
	    	else if(result[0].equals("023"))
			{
				payIdx = 22;
			}
	    	else if(result[0].equals("024"))
	    	{
	    		payIdx = 23;
	    	}
	    	else if(result[0].equals("025"))
	    	{
	    		payIdx = 24;
	    	}

	    	// Example: "005" gives payIdx 4. On "Dianxin" that sets payAlias "5067796" and payName
	    	// "400颗宝石" and posts message 1. Any command not matched above leaves -1 and Unity
	    	// receives "-1".
	    	if(payIdx >= 0 && payIdx <= 24)
	    	{
	    		// The "Liantong" and "Dianxin" purchases run from handler message 1, on the thread
	    		// that created handler. "YidongJD" calls its SDK directly from this thread.
	    		if (whoTelecom.equals("Liantong")) // LianTong Code
				{
	    			payAlias = LTCharase[payIdx];
	    			handler.sendEmptyMessage(1);
				}
	    		else if (whoTelecom.equals("Dianxin")) // DianXin Code
	    		{
	    			payAlias = DXCharase[payIdx];
	    			payName = DXCharaseName[payIdx];
					handler.sendEmptyMessage(1);
	    		}
	    		else  if(whoTelecom.equals("YidongJD")) // YiDongJD Code
	    		{
	    			payAlias = JDCharase[payIdx];
	                // Its outcome arrives in payCallback, which reports to Unity and shows a
	                // toast.
	                GameInterface.doBilling(thisActivity, true, true, payAlias, null, payCallback);
	    		}
				else
	    		{
	    			// Reached only when whoTelecom is empty: Unity gets "-1" and message 1111
	    			// shows the unsupported-operator toast.
	    			UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
	     			handler.sendEmptyMessage(1111);
	     		}
	    	}
	    	else
	    	{
	    		UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
	    	}
    	}
	}
    
    /**
     * resultCode 1 is success and 2 is failure; any other code is treated as a cancel. Each case
     * toasts a text that includes billingIndex.
     */
    final GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {

        @Override
        public void onResult(int resultCode, String billingIndex,Object obj) {
            String result;
            switch (resultCode) {
            case 1:
                 result = "购买道具：[" + billingIndex + "] 成功";
                 String msg = "9" +":::"+ payType;
                 UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog", msg);
            	break;
            case 2:
                result = "购买道具：[" + billingIndex + "] 失败";
                UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
            	break;
            default:
                result = "购买道具：[" + billingIndex + "] 取消";
                UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
            	break;
            }
    		Toast.makeText(RunningMan.this, result, Toast.LENGTH_SHORT).show();
        }
    };

    
    /**
     * The listener reports paySuccess as "9:::" plus payType, and payFailed or payCancel as "-1".
     * The map arguments are not read.
     */
    private void Pay(HashMap<String, String> payParams) {                  

		EgamePay.pay(thisActivity, payParams, new EgamePayListener() {   
			

			@SuppressWarnings("rawtypes")
			@Override
			public void paySuccess(Map arg0) {
				String msg = "9" +":::"+ payType;
	            UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog", msg);
			}

			@SuppressWarnings("rawtypes")
			@Override
			public void payFailed(Map arg0, int arg1) {
				UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
			}

			@SuppressWarnings("rawtypes")
			@Override
			public void payCancel(Map arg0) {
				UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
			}
		});
    }
    

	/**
	 * Reached through handler message 1113, which the "gameexit" command posts.
	 */
	public void exitGame()
	{
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
 
		
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	

	
	/**
	 * Flag 9 counts as success. Flags 15, 2, 3 and 6 repost the same code to handler for a toast
	 * and send "-1", and any other flag only sends "-1".
	 */
	public class PayResultListener implements Utils.UnipayPayResultListener {
		

		@Override
		public void PayResult(String paycode, int flag, String error) {			
			if (flag == 9) {
				handler.sendEmptyMessage(9);
	            String msg = "9" +":::"+ payType;
	            UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog", msg);
			} else if (flag == 15) {
				handler.sendEmptyMessage(15);
				UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
			} else if (flag == 2) {
				handler.sendEmptyMessage(2);
				UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
			} else if(flag == 3){
				handler.sendEmptyMessage(3);
				UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
			} else if(flag == 6){
				handler.sendEmptyMessage(6);
				UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
			} else {
				UnityPlayer.UnitySendMessage("AndroidManager","AndroidLog","-1");
			}
		}

	}
	
	/**
	 * Built with the no-argument constructor, so messages run on the thread that constructed the
	 * activity. Codes are internal: 1 starts a "Liantong" or "Dianxin" payment, 1113 exits, the
	 * listed others toast, and unlisted codes are ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			 switch (msg.what) {    //获取消息
			case 1:
				// Message 1 does nothing when whoTelecom is neither of these two.
				if (whoTelecom.equals("Liantong")) // LianTong Code
				{
                
                	Utils.getInstances().pay(RunningMan.this, payAlias, new PayResultListener());
				}
				else if (whoTelecom.equals("Dianxin")) // DianXin Code
				{
					// payName was set from DXCharaseName at the same index as payAlias in
					// sendToEclipse.
					HashMap<String, String> payParams = new HashMap<String, String>();
					payParams.put("toolsAlias",payAlias);
					payParams.put("toolsDesc", payName);
					
					Pay(payParams);
				}
		        break;
			case 2:
				Toast.makeText(RunningMan.this, "支付失败", Toast.LENGTH_SHORT).show();
		        break;
			case 3:
				Toast.makeText(RunningMan.this, "支付取消", Toast.LENGTH_SHORT).show();
		        break;
			case 6:
				Toast.makeText(RunningMan.this, "OTHERPAY", Toast.LENGTH_SHORT).show();
		        break;
			case 9:
				Toast.makeText(RunningMan.this, "支付成功", Toast.LENGTH_SHORT).show();
		        break;
			case 15:
				Toast.makeText(RunningMan.this, "SUCCESS_3RDPAY", Toast.LENGTH_SHORT).show();
		        break;
			case 1111:
				Toast.makeText(RunningMan.this, notSupportPhone, Toast.LENGTH_SHORT).show();
		        break;  
			case 1113:
				exitGame();
		        break;  
			case 1114:
				Toast.makeText(RunningMan.this, "请先完成教程，谢谢", Toast.LENGTH_SHORT).show();
		        break;  
			case 3001:
				Toast.makeText(RunningMan.this, "钻石不足，请点击购买", Toast.LENGTH_SHORT).show();
		        break;
			case 9999:
				Toast.makeText(RunningMan.this, "先要有SIM卡才能支付哦!", Toast.LENGTH_SHORT).show();
		        break;   
			default:
		        break;
			 }
		}

	};
	
}
