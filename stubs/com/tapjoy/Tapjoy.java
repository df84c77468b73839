// Stand-in for the Tapjoy SDK: no network; connect succeeds at once, and a purchase report or an
// activity start and stop is logged under the tag "Tapjoy".
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
	private static boolean connected;

	public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
		connected = true;
		listener.onConnectSuccess();
		return true;
	}

	public static boolean isConnected() {
		return connected;
	}

	public static void setActivity(Activity activity) {
	}

	public static void onActivityStart(Activity activity) {
		Log.i("Tapjoy", "onActivityStart " + activity.getLocalClassName());
	}

	public static void onActivityStop(Activity activity) {
		Log.i("Tapjoy", "onActivityStop " + activity.getLocalClassName());
	}

	public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
		return new TJPlacement(name, listener);
	}

	public static void trackPurchase(String skuDetails, String purchaseData) {
		Log.i("Tapjoy", "trackPurchase " + skuDetails);
	}
}
