// Stand-in for Unity Ads: no network; after initialize every placement is ready, and showing one
// logs it under the tag "UnityAds" and calls the listener's start and finish as the SDK does.
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public class UnityAds {
	public enum FinishState { ERROR, SKIPPED, COMPLETED }

	public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

	private static IUnityAdsListener listener;

	public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
		UnityAds.listener = listener;
	}

	public static boolean isReady(String placementId) {
		return listener != null;
	}

	public static void show(Activity activity, String placementId) {
		if (listener == null)
			return;
		listener.onUnityAdsStart(placementId);
		Log.i("UnityAds", "show " + placementId);
		listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
	}
}
