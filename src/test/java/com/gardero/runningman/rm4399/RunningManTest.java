/*
 * Runs the manifest's launcher activity under Robolectric and checks how the game picks one
 * carrier SDK from the SIM operator and answers Unity's commands, judged by log entries, toasts
 * and broadcasts. launch sets the SIM operator, starts the activity, and drains the main looper.
 * send clears the log, passes one command to sendToEclipse, drains the looper again and returns
 * every message logged under AndroidManager.AndroidLog, the tag UnitySendMessage forms from game
 * object and method. The billing classes hold their answers in static fields, which tests change
 * mid-run and unpaid resets.
 */
package com.gardero.runningman.rm4399;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;

import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RunningManTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Restores each static answer to its failing default before every test: login 0, China Mobile
	 * billing 2, Unicom flag 2 and Telecom payFailed.
	 */
	@Before
	public void unpaid() {
		GameInterface.loginResult = 0;
		GameInterface.billingResult = 2;
		Utils.payFlag = 2;
		EgamePay.answer = "payFailed";
	}

	/** Starts the manifest's launcher activity with this SIM operator, as the phone's launcher does. */
	public static RunningMan launch(String sim) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The operator must be set before the activity is built, because the SDK start-up logs are
		// checked right after launch returns; null leaves the phone with no operator.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(sim);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launch intent rather than being named, so the cast
		// on the next line also checks that the manifest launches RunningMan.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		RunningMan game = (RunningMan) Robolectric.buildActivity(launcher, launch).setup().get();
		// Drains work posted during start-up so callers can assert on toasts and logs straight
		// away.
		ShadowLooper.idleMainLooper();
		return game;
	}

	private static List<String> send(RunningMan game, String command) {
		// Clearing first means the returned list holds only this command's answers, in order.
		ShadowLog.clear();
		game.sendToEclipse(command);
		ShadowLooper.idleMainLooper();
		return logged("AndroidManager.AndroidLog");
	}

	private static List<String> logged(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void startsTheApplicationThenRunningManWithUnitysPlayer() throws Exception {
		RunningMan game = launch("46001");

		assertTrue(app instanceof RunningManApplication);
		// A file appears in the process's memory maps only once it is loaded, so this checks the
		// native library was loaded at start-up.
		assertTrue(Files.readString(Path.of("/proc/self/maps")).contains("libmegjb.so"));
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		// The UnityPlayer constructor sets currentActivity, so this shows the content view was
		// built with the game as its activity.
		assertSame(game, UnityPlayer.currentActivity);
	}

	@Test
	public void firstLaunchOnlySendsTheShortcut() throws Exception {
		// Both launches share one application and its preferences; only one shortcut broadcast is
		// expected over the two, and the isShortcut flag is expected to be saved.
		launch("46001");
		launch("46001");

		List<Intent> shortcuts = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).collect(Collectors.toList());
		assertEquals(1, shortcuts.size());
		Intent shortcut = shortcuts.get(0);
		assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.app_icon), icon.resourceName);
		Intent start = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(RunningMan.class.getName(), start.getComponent().getClassName());
		// The read defaults to true, so this passes only if the extra was sent as false.
		assertFalse(shortcut.getBooleanExtra("duplicate", true));
		assertTrue(app.getSharedPreferences("com_gardero_windrunner_gomarket_shortcutkey", Context.MODE_PRIVATE).getBoolean("isShortcut", false));
	}

	@Test
	public void simOperatorPicksOneCarrierAndOnlyItsSdk() throws Exception {
		// Each row is an operator code and the expected carrier name; an empty name means no known
		// carrier. For 46002, GameInterface must log initializeApp then setLoginListener, the
		// Utils and EgamePay tags stay empty, and whoareyou answers whoareyou:::4399:::YidongJD.
		String[][] table = {
				{"46000", "YidongJD"}, {"46002", "YidongJD"}, {"46007", "YidongJD"},
				{"46001", "Liantong"}, {"46006", "Liantong"},
				{"46003", "Dianxin"}, {"46005", "Dianxin"},
				{"46009", ""}, {"", ""}};
		for (String[] row : table) {
			// All rows run in one test, so the log and the toast count are reset for each row.
			ShadowLog.clear();
			ShadowToast.reset();
			RunningMan game = launch(row[0]);

			assertEquals(row[1].equals("YidongJD") ? List.of("initializeApp", "setLoginListener") : List.of(), logged("GameInterface"));
			assertEquals(row[1].equals("Liantong") ? List.of("initSDK") : List.of(), logged("Utils"));
			assertEquals(row[1].equals("Dianxin") ? List.of("init") : List.of(), logged("EgamePay"));
			// Toasts are checked only for rows with no carrier, because China Mobile's default
			// login answer of 0 shows a toast.
			if (row[1].isEmpty()) assertEquals(0, ShadowToast.shownToastCount());
			assertEquals(List.of("whoareyou:::4399:::" + row[1]), send(game, "whoareyou"));
		}
	}

	@Test
	public void noSimToastsAndStartsNoSdk() throws Exception {
		launch(null);

		assertEquals("先要有SIM卡才能支付哦!", ShadowToast.getTextOfLatestToast());
		assertTrue(logged("GameInterface").isEmpty() && logged("Utils").isEmpty() && logged("EgamePay").isEmpty());
	}

	@Test
	public void chinaMobileLoginResultsToast() throws Exception {
		// Codes 1 and 2 expect one text, 11 and 22 a second, and 0 a third; 5 expects null, which
		// getTextOfLatestToast returns when no toast was shown after the reset.
		Object[][] table = {{1, "用户显式登录成功"}, {2, "用户显式登录成功"}, {11, "用户显式登录失败"}, {22, "用户显式登录失败"},
				{0, "用户取消登录，或无网络状态，未触发登录"}, {5, null}};
		for (Object[] row : table) {
			ShadowToast.reset();
			GameInterface.loginResult = (Integer) row[0];
			// loginResult must be set before launch, since setLoginListener reports it at once
			// during start-up.
			launch("46000");

			assertEquals(row[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void noticesAnswerMinusOneAndToast() throws Exception {
		RunningMan game = launch("46001");

		assertEquals(List.of("-1"), send(game, "notcompletedtutorial"));
		assertEquals("请先完成教程，谢谢", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("-1"), send(game, "notenoughgem"));
		assertEquals("钻石不足，请点击购买", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherCommandsAnswerMinusOne() throws Exception {
		RunningMan game = launch("46001");

		assertEquals(List.of("-1"), send(game, "moregame"));
		// soundcheck is answered twice: first the command echoed with :::-1 appended, then a plain
		// -1.
		assertEquals(List.of("soundcheck:::on:::-1", "-1"), send(game, "soundcheck:::on"));
		assertEquals(List.of("-1"), send(game, "friendlist"));
		assertEquals(List.of("-1"), send(game, "dance"));
		assertTrue(logged("Utils").isEmpty());
	}

	@Test
	public void gameExitAnswersTwiceAndCloses() throws Exception {
		RunningMan game = launch("46001");

		assertEquals(List.of("-1", "-1"), send(game, "gameexit"));
		assertTrue(game.isFinishing());
	}

	@Test
	public void chinaMobilePurchaseBillsItsCodeAndEchoesOnlySuccess() throws Exception {
		RunningMan game = launch("46000");

		// With billingResult at 2, the purchase fails. The part before ::: is billed as the index,
		// and only a success echoes 9::: plus the whole command.
		assertEquals(List.of("-1"), send(game, "003:::gems"));
		assertEquals(List.of("doBilling 003"), logged("GameInterface"));
		assertEquals("购买道具：[003] 失败", ShadowToast.getTextOfLatestToast());
		GameInterface.billingResult = 1;
		assertEquals(List.of("9:::003:::gems"), send(game, "003:::gems"));
		assertEquals("购买道具：[003] 成功", ShadowToast.getTextOfLatestToast());
		GameInterface.billingResult = 0;
		assertEquals(List.of("-1"), send(game, "003:::gems"));
		assertEquals("购买道具：[003] 取消", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unicomPurchasePaysItsCodeAndMapsEachFlag() throws Exception {
		RunningMan game = launch("46001");
		// Each row is flag, expected answer and expected toast. Only flag 9 echoes 9:::025; 7
		// expects no toast.
		Object[][] table = {{9, "9:::025", "支付成功"}, {15, "-1", "SUCCESS_3RDPAY"}, {2, "-1", "支付失败"},
				{3, "-1", "支付取消"}, {6, "-1", "OTHERPAY"}, {7, "-1", null}};
		for (Object[] row : table) {
			ShadowToast.reset();
			Utils.payFlag = (Integer) row[0];

			assertEquals(List.of(row[1]), send(game, "025"));
			// Unicom is paid with the command itself as the pay code.
			assertEquals(List.of("pay 025"), logged("Utils"));
			assertEquals(row[2], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void telecomPurchasePaysItsCodeAndNameAndEchoesOnlySuccess() throws Exception {
		RunningMan game = launch("46003");

		assertEquals(List.of("-1"), send(game, "025"));
		// Telecom receives an alias and a description for code 025, not the code itself.
		assertEquals(List.of("pay 5067816 超值礼包"), logged("EgamePay"));
		EgamePay.answer = "paySuccess";
		assertEquals(List.of("9:::025"), send(game, "025"));
		EgamePay.answer = "payCancel";
		assertEquals(List.of("-1"), send(game, "025"));
	}

	@Test
	public void purchaseWithNoKnownCarrierIsRefused() throws Exception {
		// 46009 maps to no carrier, so a purchase is refused with a toast and answered -1.
		RunningMan game = launch("46009");

		assertEquals(List.of("-1"), send(game, "003"));
		assertEquals("尊敬的用户，抱歉不支持此运营商", ShadowToast.getTextOfLatestToast());
	}
}
