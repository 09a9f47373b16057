/*
 * Drives the HuaXia activity under Robolectric, starting it through the manifest's launcher intent
 * and checking what it does on screen, on disk and through GameInterface. ShadowHuaXia replaces
 * the activity's native callbacks with recorders, so a test can assert exactly what the Java side
 * handed to the game. The recorded calls and GameInterface's public fields, which decide the
 * sign-in, payment and music answers, are static and shared by every test. They are reset before
 * each test. Dialog buttons are clicked and then the main looper is idled, so work posted by the
 * handlers has run before the assertions.
 */
package com.obledor.huaxia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.cmgame.billing.api.GameInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HuaXiaTest.ShadowHuaXia.class)
public class HuaXiaTest {
	/** Plays the native game's part: records what the Java side hands it. */
	@Implements(HuaXia.class)
	public static class ShadowHuaXia extends ShadowActivity {
		/**
		 * Keeps arrival order, so the payment test can compare the whole sequence of results at
		 * once.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		public static void nativeOrderResult(String orderId, int result, String message) {
			// Joins the three values with single spaces; for example, order-2 with result 0
			// becomes "order-2 0 " followed by the message.
			calls.add(orderId + " " + result + " " + message);
		}

		@Implementation
		public static void nativeCmccLogin(String userId) {
			calls.add("login " + userId);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void reset() {
		ShadowHuaXia.calls.clear();
		// Restores the values GameInterface declares, so a field one test changes does not leak
		// into the next.
		GameInterface.loginResult = 0;
		GameInterface.loginAccount = null;
		GameInterface.payResult = 2;
		GameInterface.musicEnabled = true;
	}

	/** Starts the game as Android does: the manifest's launcher entry, then its activity. */
	private static HuaXia start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher comes from the package manager rather than being named here, so the test
		// also checks that the manifest launches HuaXia; any other launcher makes the cast below
		// throw ClassCastException.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume, which is when the network
		// check and sign-in run.
		return (HuaXia) Robolectric.buildActivity(launcher, launch).setup().get();
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs anything the click handler posted to the main thread before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheLuaSurfaceUnderCmgameApplication() throws Exception {
		HuaXia activity = start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof CmgameApplication);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof LuaGLSurfaceView);
		// InitJNI must hand back the very activity that was just started, not a copy or an older
		// one.
		assertSame(activity, HuaXia.InitJNI());
	}

	@Test
	public void noConnectionPromptsForTheWirelessSettings() throws Exception {
		// With no networks and a null active network, the activity finds no connection and shows
		// the prompt.
		shadowOf(connectivity()).clearAllNetworks();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		HuaXia activity = start();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络设置提示", shadowOf(prompt).getTitle());
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		int sdk = Build.VERSION.SDK_INT;
		// Setting SDK_INT to 10 sends the same prompt's positive button down its older path, which
		// opens the settings screen by component class instead of by action.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		try {
			click(prompt, DialogInterface.BUTTON_POSITIVE);
		} finally {
			// Restored in finally so that a failed click cannot leave later tests running at a
			// faked SDK level.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals("com.android.settings.WirelessSettings",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prompt.isShowing());
	}

	@Test
	public void wifiGivesNoPrompt() throws Exception {
		// A connected Wi-Fi network counts as a connection, so start() must show no dialog at all.
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		start();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void moreGamesOpensTheSdkOnABackgroundThread() throws Exception {
		start().openUrl();
		// Polls for up to 500 × 10 ms, about five seconds, because the log entry appears only
		// after openUrl has returned.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("GameInterface").isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals("viewMoreGames", ShadowLog.getLogsForTag("GameInterface").get(0).msg);
	}

	@Test
	public void musicFollowsTheSdkSetting() throws Exception {
		start();
		assertTrue(HuaXia.isMusicEnabled());
		// Changing the setting after start() must show through, so the value is read on each call
		// rather than kept.
		GameInterface.musicEnabled = false;
		assertFalse(HuaXia.isMusicEnabled());
	}

	@Test
	public void exitKillsTheProcessOnlyWhenConfirmed() throws Exception {
		start();
		HuaXia.androidExit();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Cancel leaves the process alive; only the confirming button reaches the kill checked
		// below.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		HuaXia.androidExit();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void deviceIdsAreWhatAndroidReports() throws Exception {
		HuaXia activity = start();
		// The MAC and IMEI are set after start(), so the getters must query Android each time they
		// are called.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("00:11:22:33:44:55", HuaXia.getLocalMac());
		assertEquals("356938035643809", HuaXia.getImei());
	}

	@Test
	public void foldersAnswerOneOrZero() throws Exception {
		start();
		String dir = new File(folder.getRoot(), "save").getPath();
		// Trace: the folder is missing (0), a nested path whose parent is missing fails (0),
		// creating the folder twice still gives 1, a non-empty folder cannot be removed (0), it
		// can be removed once its child is gone, and a second removal gives 0.
		assertEquals(0, HuaXia.isFolderExists(dir));
		assertEquals(0, HuaXia.createFolder(dir + "/a/b"));
		assertEquals(1, HuaXia.createFolder(dir));
		assertEquals(1, HuaXia.createFolder(dir));
		assertEquals(1, HuaXia.isFolderExists(dir));
		assertEquals(1, HuaXia.createFolder(dir + "/a"));
		assertEquals(0, HuaXia.removeFolder(dir));
		assertEquals(1, HuaXia.removeFolder(dir + "/a"));
		assertEquals(1, HuaXia.removeFolder(dir));
		assertEquals(0, HuaXia.removeFolder(dir));
		assertEquals(0, HuaXia.isFolderExists(dir));
	}

	@Test
	public void payShowsTheWaitDialogAndHandsTheResultToTheGame() throws Exception {
		start();
		// The fourth argument is the billing index and the last is the order ID that comes back to
		// the game; payResult 2 must produce result 1.
		HuaXia.cmccPay(true, true, "", "001", "", "", "", "order-1");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		((HuaXia) HuaXia.InitJNI()).dismissProgressDialog();
		assertFalse(wait.isShowing());

		// Together with the first payment, this traces GameInterface's codes 2, 1 and 3 to game
		// results 1, 0 and 2, each with its own message.
		GameInterface.payResult = 1;
		HuaXia.cmccPay(true, true, "", "002", "", "", "", "order-2");
		shadowOf(Looper.getMainLooper()).idle();
		GameInterface.payResult = 3;
		HuaXia.cmccPay(true, true, "", "003", "", "", "", "order-3");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("order-1 1 购买道具失败", "order-2 0 购买道具成功", "order-3 2 购买道具取消"),
				ShadowHuaXia.calls);
	}

	@Test
	public void signInKeepsAndHandsOnOnlyASignedInAccount() throws Exception {
		// Code 2 with an account is a sign-in: the account is kept and reported to the game
		// exactly once.
		GameInterface.loginResult = 2;
		GameInterface.loginAccount = "player";
		start();
		assertEquals("player", HuaXia.GetUserId());
		assertEquals(Arrays.asList("login player"), ShadowHuaXia.calls);

		GameInterface.loginAccount = "other";
		// Codes 22 and 0 on later starts must neither replace the kept account nor report another
		// login.
		GameInterface.loginResult = 22;
		start();
		GameInterface.loginResult = 0;
		start();
		assertEquals("player", HuaXia.GetUserId());
		assertEquals(Arrays.asList("login player"), ShadowHuaXia.calls);
	}

	@Test
	public void filesGiveBackWhatWasSaved() throws Exception {
		start();
		String file = new File(folder.getRoot(), "save.txt").getPath();
		// A file that does not exist reads as an empty string, not null.
		assertEquals("", HuaXia.getFileContent(file));
		assertEquals(1, HuaXia.saveFile(file, "old"));
		// Saving overwrites the earlier content, and both \n and \r\n line endings read back
		// unchanged.
		assertEquals(1, HuaXia.saveFile(file, "a\nb\r\n"));
		assertEquals("a\nb\r\n", HuaXia.getFileContent(file));
		// A parent directory that does not exist is not created, so the save reports 0.
		assertEquals(0, HuaXia.saveFile(folder.getRoot() + "/missing/save.txt", "x"));
		assertEquals(1, HuaXia.isFileExists(file));
		assertEquals(1, HuaXia.removeFile(file));
		assertEquals(0, HuaXia.isFileExists(file));
		assertEquals(0, HuaXia.removeFile(file));
	}
}
