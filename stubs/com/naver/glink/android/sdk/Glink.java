// Stand-in for the Naver Cafe (Glink) SDK: no network; the cafe's home is an Intent naming the cafe.
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.Intent;

public class Glink {
	public static final String ACTION_HOME = "com.naver.glink.HOME";
	private static String clientId;
	private static int cafeId;

	public static void initGlobal(Activity activity, String clientId, int cafeId, int communityId) {
		Glink.clientId = clientId;
		Glink.cafeId = cafeId;
	}

	public static void startHome(Activity activity) {
		activity.startActivity(new Intent(ACTION_HOME).putExtra("clientId", clientId).putExtra("cafeId", cafeId));
	}
}
