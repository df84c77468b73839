// Stand-in for a Tapjoy placement: a request makes its content ready at once; showing it logs it,
// uses it up and dismisses it, calling the listener as the SDK does.
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
	private final String name;
	private final TJPlacementListener listener;
	private boolean contentReady;

	TJPlacement(String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	public void requestContent() {
		if (!Tapjoy.isConnected()) {
			listener.onRequestFailure(this, new TJError("not connected"));
			return;
		}
		listener.onRequestSuccess(this);
		contentReady = true;
		listener.onContentReady(this);
	}

	public boolean isContentReady() {
		return contentReady;
	}

	public void showContent() {
		if (!contentReady)
			return;
		contentReady = false;
		listener.onContentShow(this);
		Log.i("Tapjoy", "showContent " + name);
		listener.onContentDismiss(this);
	}
}
