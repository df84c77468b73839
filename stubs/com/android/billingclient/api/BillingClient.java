// Stand-in for Google Play Billing's client: no store is reached. A purchase flow answers
// USER_CANCELED (unpaid) unless a test's own call to setNextPurchase names the SKU it delivers.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BillingClient {
	@Retention(RetentionPolicy.SOURCE)
	public @interface BillingResponse {
		int OK = 0;
		int USER_CANCELED = 1;
		int ERROR = 6;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	private static String nextPurchase;

	/** Only a test calls this: the next purchase flow delivers this SKU as bought. */
	public static void setNextPurchase(String sku) {
		nextPurchase = sku;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public abstract void startConnection(BillingClientStateListener listener);

	public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

	public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new LocalBillingClient(listener);
		}
	}

	private static final class LocalBillingClient extends BillingClient {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final PurchasesUpdatedListener listener;

		LocalBillingClient(PurchasesUpdatedListener listener) {
			this.listener = listener;
		}

		@Override
		public void startConnection(final BillingClientStateListener stateListener) {
			// Setup always succeeds here and a disconnect is never reported, while Play Billing
			// first binds to the store service.
			handler.post(new Runnable() {
				public void run() {
					stateListener.onBillingSetupFinished(BillingResponse.OK);
				}
			});
		}

		@Override
		public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
			final List<SkuDetails> details = new ArrayList<>();
			for (String sku : params.skus)
				details.add(new SkuDetails(sku, params.type));
			handler.post(new Runnable() {
				public void run() {
					detailsListener.onSkuDetailsResponse(BillingResponse.OK, details);
				}
			});
		}

		@Override
		public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
			// No payment screen opens: a flow pays only when its SKU equals the one a test set,
			// and each flow clears that choice.
			final boolean paid = params.sku != null && params.sku.equals(nextPurchase);
			nextPurchase = null;
			handler.post(new Runnable() {
				public void run() {
					if (paid)
						listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(params.sku)));
					else
						listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
				}
			});
			return BillingResponse.OK;
		}
	}
}
