// Stand-in for Google Play Billing's connection listener.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(int billingResponse);

	void onBillingServiceDisconnected();
}
