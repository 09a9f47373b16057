/*
 * Stand-in for the billing and sign-in SDK's GameInterface, which is not in this repo. It bills
 * and signs in nobody: it answers with the settings below, which only a test's own code sets.
 * By default nobody is signed in and nothing is paid.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class GameInterface {
	public static int loginResult = 0;
	public static String loginAccount;
	public static int payResult = 2;
	public static boolean musicEnabled = true;

	public interface ILoginCallback {
		void onResult(int resultCode, String validAccount, Object object);
	}

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public static void initializeApp(Activity activity) {
	}

	public static void setLoginListener(Context context, ILoginCallback callback) {
		callback.onResult(loginResult, loginAccount, null);
	}

	public static void doBilling(Context context, boolean useSms, boolean isRepeated, String billingIndex,
			String cpParam, IPayCallback callback) {
		callback.onResult(payResult, billingIndex, null);
	}

	public static void viewMoreGames(Context context) {
		Log.i("GameInterface", "viewMoreGames");
	}

	public static boolean isMusicEnabled() {
		return musicEnabled;
	}

	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onConfirmExit();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.onCancelExit();
			}
		}).create().show();
	}

	public static void exitApp() {
	}
}
