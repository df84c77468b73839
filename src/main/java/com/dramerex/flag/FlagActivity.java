/*
 * Hosts the Cocos2d-x game view, backed by the native library cocos2dcpp, and wires it to Unity
 * Ads, AdMob, Tapjoy, Play Billing, Google Play Games sign-in and leaderboard, Firebase Auth and
 * Analytics, and Naver Glink. onCreate must run first. It sets the static self that the static
 * helpers dereference, and it builds the ad, billing and auth objects they use. The static helpers
 * move onto the UI thread through runOnUiThread or the inherited handler before they touch an SDK.
 * A purchase runs from purchase to purchaseIn to the billing listener, which credits gold through
 * purchaseSuccess and saves the shared FlagSaveData.
 */
package com.dramerex.flag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import base.BaseActivity;
import base.BaseSaveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dramerex.flag.india.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.naver.glink.android.sdk.Glink;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class FlagActivity extends BaseActivity implements IUnityAdsListener, TJConnectListener, TJPlacementListener {
	/**
	 * Assigned in onCreate. Every static helper reaches instance state through it, so calling one
	 * before onCreate dereferences null.
	 */
	private static FlagActivity self;
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	static {
		// Runs at class initialization, so the native game code is loaded before any FlagActivity
		// instance exists.
		System.loadLibrary("cocos2dcpp");
	}

	private InterstitialAd mInterstitialAd;
	private FirebaseAnalytics mFirebaseAnalytics;

    GoogleSignInClient mGoogleSignInClient;

	private FirebaseAuth mAuth;

	private boolean isSignedIn() {
		return GoogleSignIn.getLastSignedInAccount(this) != null;
	}

	/**
	 * Request codes for startActivityForResult. onActivityResult only handles RC_SIGN_IN; the
	 * leaderboard screen's result is received and ignored.
	 */
	private static final int RC_LEADERBOARD_UI = 19994;
    private static final int RC_SIGN_IN = 19995;

	/**
	 * Null until Tapjoy connects. isReadyTapjoy and showTapjoy dereference it, so they rely on
	 * onConnectSuccess having already run.
	 */
	private TJPlacement tapjoyPlacement;
	private AdView mBannerAd;

	public void onConnectSuccess() {
		Log.d("TEST", "onConnectSuccess");
		// The video placement is fetched and requested right after connecting, so content starts
		// loading before the game asks to show it.
		tapjoyPlacement = Tapjoy.getPlacement("Video", this);

		if (Tapjoy.isConnected()) {
			Log.d("TEST","START REQUEST TAPJOY");
			tapjoyPlacement.requestContent();
		} else {
			Log.d("TEST", "Tapjoy SDK must finish connecting before requesting content.");
		}
	}

	public void onConnectFailure() {
		Log.d("TEST", "onConnectFailure");
	}

	@Override
	public void onContentDismiss(TJPlacement tjPlacement) {
		Log.d("TEST", "onContentDismiss: " + tjPlacement.getName());
		// Requests the next video as soon as one is closed, so a placement is loading again for
		// the following show.
		tjPlacement.requestContent();
	}

	@Override
	public void onContentReady(TJPlacement tjPlacement) {
		Log.d("TEST", "onContentReady: " + tjPlacement.getName());
	}

	@Override
	public void onContentShow(TJPlacement tjPlacement) {

	}

	@Override
	public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

	}

	@Override
	public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
		Log.d("TEST", "onRequestFailure: " + tjError.message);
	}

	@Override
	public void onRequestSuccess(TJPlacement tjPlacement) {
		Log.d("TEST", "onRequestSuccess: " + tjPlacement.getName());
		// Keeps the placement whose request succeeded; this is the object isReadyTapjoy and
		// showTapjoy query.
		tapjoyPlacement = tjPlacement;
	}

	@Override
	public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        self = this;
		UnityAds.initialize (this, "YOUR_UNITY_GAME_ID", this);
		/*** ADMOB STUFF ***/
		MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
		mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID_1").build());
		// Reloading on close keeps one interstitial in the pipeline, so isReadyAdmobInterstitial
		// can become true again once the new load completes.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID_1").build());
			}
		});
		mBannerAd = new AdView(this);
		mBannerAd.setAdSize(AdSize.SMART_BANNER);
		mBannerAd.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
		// The banner gets its own RelativeLayout added over the game frame, with rules that align
		// it to the bottom and center it.
		RelativeLayout layout = new RelativeLayout(this);
		mFrameLayout.addView(layout);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addTestDevice("YOUR_TEST_DEVICE_ID_2");
		builder.addTestDevice("YOUR_TEST_DEVICE_ID_1");
		mBannerAd.loadAd(builder.build());
		layout.addView(mBannerAd, params1);
		// The banner loads now but stays hidden and disabled until setVisibleAdmobBanner(true)
		// shows it.
		mBannerAd.setVisibility(View.GONE);
		mBannerAd.setEnabled(false);
		/*** ADMOB STUFF ***/

		Tapjoy.connect(this, "YOUR_TAPJOY_SDK_KEY", new Hashtable(), this);
        Tapjoy.setActivity(this);

        // Starts the sign-in chain: a silent attempt first, the interactive screen only if that
        // yields no account, then Firebase auth from onActivityResult.
        signInSilently();

        // init naver glink
        Glink.initGlobal(this, "YOUR_GLINK_CLIENT_ID", 1013750, 1031478);
        Glink.startHome(activity);

        // Results of flows launched by purchaseIn arrive in this listener with a response code and
        // the purchases made.
        mBillingClient = BillingClient.newBuilder(activity).setListener (new PurchasesUpdatedListener () {

            @Override
            public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
                Log.d("FLAG", "mBillingClient: " + resultCode);

                if (resultCode == BillingClient.BillingResponse.OK && purchases != null) {

                	for (Purchase purchase : purchases)
					{
						// The loop starts at 1 because PRODUCT_ID[0] is null. A match at i credits
						// GOLD[i]; for example, SKU extra_gold_2500 matches i = 2 and adds 2500
						// gold.
						for (int i = 1; i < PRODUCT_ID.length; i ++) {
							if (PRODUCT_ID[i].equals(purchase.getSku())) {
								purchaseSuccess(i);
								sendPurchaseSuccessToTapjoy(purchase);
							}
						}
                	}
                } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
                    // Cancellation and every other error take the same path: purchaseEnd is set
                    // and no gold is added.
                    purchaseFailed();
                } else {
                    purchaseFailed();
                }
            }
        }).build();

        // The connection must be up before purchaseIn can launch a flow; startBillingConnection
        // reconnects by itself after a drop.
        startBillingConnection();

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		// getSaveData loads or creates the shared save object, so the level logged with APP_OPEN
		// is the saved one, or 1 for a fresh save.
		int level = getSaveData().getInt("level");
		bundle.putString("level", Integer.toString(level));
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

		mAuth = FirebaseAuth.getInstance();
	}

    /**
     * Queries details for just the purchased SKU, asynchronously, and reports each returned
     * detail's string form to Tapjoy as a purchase.
     */
    private void sendPurchaseSuccessToTapjoy(Purchase purchase) {
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();

        skuList.add(purchase.getSku());
        skuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                for (SkuDetails skuDetails : skuDetailsList) {
                    Tapjoy.trackPurchase(skuDetails.toString(), null);
                }
            }
        });
    }

    private void startBillingConnection() {
        // The setup result is ignored and only disconnection is handled, by calling this method
        // again, so nothing records whether billing is ready.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponse) {

            }

            @Override
            public void onBillingServiceDisconnected() {
                startBillingConnection();
            }
        });
    }

    /**
     * Both sign-in paths request a server auth code because firebaseAuthWithPlayGames turns it
     * into the Play Games credential. When the silent attempt succeeds with an account, nothing
     * further runs here. A failure or a null account falls back to the interactive screen.
     */
    private void signInSilently() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(getString(R.string.default_web_client_id))
                .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
        signInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        Log.d("FLAG", "signInSilently: " + task.isSuccessful());
                        if (task.isSuccessful()) {
                            GoogleSignInAccount signedInAccount = task.getResult();
                            Log.d("FLAG", "signedInAccount: " + signedInAccount);
                            if (signedInAccount == null) {
                                startSignInIntent();
                            }
                        } else {
                            startSignInIntent();
                        }
                    }
                });
    }

    /**
     * The chosen account returns through onActivityResult under RC_SIGN_IN.
     */
    private void startSignInIntent() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(getString(R.string.default_web_client_id))
                .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
        Intent intent = signInClient.getSignInIntent();
        startActivityForResult(intent, RC_SIGN_IN);
    }

    /**
     * Shows the placement only if Unity reports it ready at the moment the UI thread runs this;
     * otherwise the call does nothing and is not retried.
     */
    protected static void showUnityAd(final String placementId) {
		FlagActivity.self.runOnUiThread (new Runnable() {

			@Override
			public void run() {
				if (UnityAds.isReady (placementId)) {
					UnityAds.show (FlagActivity.self, placementId);
				}
			}
		});


	}

	private static boolean isReadyUnityAd(final String placementId) {
		return UnityAds.isReady (placementId);
	}

	/**
	 * Visibility and enabled state change together on the UI thread; if the banner was never
	 * created, the call is ignored.
	 */
	private static void setVisibleAdmobBanner(final boolean visible) {
		FlagActivity.self.runOnUiThread (new Runnable() {

			@Override
			public void run() {
				if (FlagActivity.self.mBannerAd != null) {
					if (visible) {
						FlagActivity.self.mBannerAd.setVisibility(View.VISIBLE);
						FlagActivity.self.mBannerAd.setEnabled(true);
					} else {
						FlagActivity.self.mBannerAd.setVisibility(View.GONE);
						FlagActivity.self.mBannerAd.setEnabled(false);
					}
				}
			}
		});
	}

	/**
	 * Reads the load state on the calling thread, while showAdmobInterstitial checks it again on
	 * the UI thread before showing.
	 */
	private static boolean isReadyAdmobInterstitial() {
		return FlagActivity.self.mInterstitialAd.isLoaded();
	}

	/**
	 * A call made while the ad is still loading is dropped, not queued.
	 */
	private static void showAdmobInterstitial() {
		FlagActivity.self.runOnUiThread (new Runnable() {

			@Override
			public void run() {
				if (FlagActivity.self.mInterstitialAd.isLoaded()) {
					FlagActivity.self.mInterstitialAd.show();
				}
			}
		});
	}

	private static boolean isReadyTapjoy() {
		Log.d("TEST", "isReadyTapjoy: " + self.tapjoyPlacement.isContentReady());
		return self.tapjoyPlacement.isContentReady();
	}

	private static void showTapjoy() {
		FlagActivity.self.runOnUiThread (new Runnable() {

			@Override
			public void run() {
				Log.d("TEST", "showTapjoy: " + self.tapjoyPlacement.isContentReady());
				if (FlagActivity.self.tapjoyPlacement.isContentReady())
					FlagActivity.self.tapjoyPlacement.showContent();
			}
		});
	}

	protected void onStart() {
		super.onStart();
		Tapjoy.onActivityStart(this);
		mAuth.getCurrentUser();
	}

	protected void onStop() {
		Tapjoy.onActivityStop(this);
		super.onStop();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * The arguments are red, green, blue, alpha, depth and stencil bit sizes: RGB565 with no
	 * alpha, a 16-bit depth buffer and the 8-bit stencil buffer the game needs.
	 */
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// FlagActivity should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public BaseSaveData getSaveData() {
		// Returns the process-wide FlagSaveData cached by FlagSaveDataManager. Passing false means
		// a save created fresh here gets no tester gold.
		return FlagSaveDataManager.loadData(this, false);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // The signed in account is stored in the result.
            firebaseAuthWithPlayGames(result.getSignInAccount());
        } else {
            // When the status has no message, the numeric status code is used instead; for
            // example, code 7 logs "Login Failed: 7".
            String message = result.getStatus().getStatusMessage();
            if (message == null || message.isEmpty()) {
                message = "Login Failed: " + result.getStatus().getStatusCode();
            }
            Log.d("FLAG", message);
        }
    }

    private void firebaseAuthWithPlayGames(GoogleSignInAccount acct) {
        Log.d("FLAG", "firebaseAuthWithPlayGames:" + acct.getId());

        // Relies on the server auth code requested in the sign-in options built by signInSilently
        // and startSignInIntent.
        AuthCredential credential = PlayGamesAuthProvider.getCredential(acct.getServerAuthCode());

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success
                            Log.d("FLAG", "signInWithCredential:success");
                            mAuth.getCurrentUser();
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("FLAG", "signInWithCredential:failure", task.getException());
                            Toast.makeText(FlagActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// *****************************  google leaderboard  *******************************

	private static void postScore(final int score) {
        Log.d("FLAG", "postScore: " + score);
        // Runs on the handler. With no signed-in Google account, the score is logged and dropped,
        // not kept for later.
        handler.post(new Runnable() {
            public void run() {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                if (account == null) {
                	Log.d("FLAG", "google account is null");
                	return;
				}

				LeaderboardsClient client = Games.getLeaderboardsClient(activity, account);
				if (client != null) {
					// Submit the score to the leaderboard
					client.submitScore("YOUR_LEADERBOARD_ID", score);
				}
            }
        });
	}

	private static void showNaverCafe() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Glink.startHome(activity);
			}
		});
	}

    /**
     * Opens the leaderboard screen for the same id that postScore submits to, but only when a
     * Google account has signed in.
     */
    private static void showLeaderboard() {
    	Log.d("FLAG", "showLeaderboard");

        handler.post(new Runnable() {

            public void run() {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                if (account == null) {
					Log.d("FLAG", "google account is null");
                	return;
                }

                LeaderboardsClient client = Games.getLeaderboardsClient(activity, account);
                if (client != null) {
                    client.getLeaderboardIntent("YOUR_LEADERBOARD_ID").addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                        }
                    });
				} else {
					Log.d("FLAG", "Leaderboard is null");
				}
            }
        });
    }

    private void alert(String message) {
        new android.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }
	/**
	 * GOLD and PRODUCT_ID are parallel arrays keyed by purchase index: PRODUCT_ID[i] is the SKU
	 * launched and GOLD[i] the gold credited. Slot 0 holds null and 0, and the purchase listener
	 * never matches it.
	 */
	protected final int[] GOLD = {0, 1000, 2500, 22000};
    private BillingClient mBillingClient;

    private final String[] PRODUCT_ID = {null, "extra_gold_1000", "extra_gold_2500", "extra.gold_22000"};

    /**
     * Moves onto the handler and casts the inherited activity to FlagActivity. An exception, such
     * as an index outside PRODUCT_ID, is printed and swallowed, so no flow starts and purchaseEnd
     * is not set.
     */
    protected static void purchase(final int index) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    ((FlagActivity) activity).purchaseIn(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

	public void saveIn() {
		FlagSaveDataManager.saveData(this);
	}

    protected void purchaseIn(int index) {
        Log.d("FLAG", "purchaseIn");
        // Only starts the flow; the outcome goes to the PurchasesUpdatedListener built in
        // onCreate.
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(PRODUCT_ID[index]).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.launchBillingFlow(activity, params);
    }

    protected void purchaseSuccess(int index) {
        FlagSaveData data = (FlagSaveData) getSaveData();

        if (1 <= index && index <= 4) {
            // Gold is added to the cached save object; for example, a balance of 500 with index 3
            // becomes 22500.
            int gold = data.getInt("gold");
            gold += GOLD[index];

            data.setInt("gold", gold);
        }
        // Success and failure both set purchaseEnd, so the flag means a flow finished, not that it
        // was paid.
        setBoolean("purchaseEnd", true);
        save();
    }

    private void purchaseFailed() {
        setBoolean("purchaseEnd", true);
        save();
    }

    @Override
    public void onBackPressed() {

    	Log.d("TEST", "onBackPressed");
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage("Exit program?");

        // Confirming moves the task back, then kills the process, so normal activity teardown such
        // as onStop and onDestroy does not run.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

    }

    @Override
    public void onUnityAdsReady(String s) {

    }

	@Override
	public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {

	}

	@Override
	public void onUnityAdsStart(String placementId) {

	}
}
