// Stand-in for Google Play Billing's purchase record.
package com.android.billingclient.api;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
