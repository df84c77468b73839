/*
 * Robolectric tests that start FlagActivity through its full lifecycle before each test, then call
 * its static methods by reflection. They check the results through Robolectric shadows: started
 * intents, log lines, toasts, dialogs, views in the Cocos2d-x frame layout, and values in the save
 * data. Before each test the cached sign-in account and save data are cleared, so no test inherits
 * another's sign-in and save reads start from storage. Each engine call idles the main looper
 * before it returns, so any UI work the method posted has already run when the test asserts.
 */
package com.dramerex.flag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import base.BaseActivity;
import base.VideoView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.firebase.auth.FirebaseAuth;
import com.naver.glink.android.sdk.Glink;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The game's activity as Android starts it; the engine's static calls are made by reflection, as JNI makes them. */
@RunWith(RobolectricTestRunner.class)
public class FlagActivityTest {
	/**
	 * Kept so a test can drive later lifecycle steps, such as pause and stop, on the same
	 * activity.
	 */
	private ActivityController<FlagActivity> controller;
	private FlagActivity activity;

	@Before
	public void start() throws Exception {
		// Starts each test signed out; without this, a sign-in made in one test would change what
		// the activity does at startup in the next.
		setStatic(GoogleSignIn.class, "lastSignedInAccount", null);
		// A null cache makes the next save read load what was last saved, rather than values
		// another test left in memory.
		setStatic(FlagSaveDataManager.class, "data", null);
		// setup() takes the activity through create, start and resume, so startup work has run
		// before any test body.
		controller = Robolectric.buildActivity(FlagActivity.class).setup();
		activity = controller.get();
		// Runs the tasks that startup posted to the main looper, so the first asserts already see
		// their effects.
		idle();
	}

	@After
	public void signOut() throws Exception {
		// Clears the sign-in again, so the account set in playGamesSignInLeaderboard does not leak
		// into later tests.
		setStatic(GoogleSignIn.class, "lastSignedInAccount", null);
	}

	/**
	 * Writes a static field by reflection, private ones included; the null receiver is what a
	 * static field set takes.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Walks from FlagActivity up through each superclass and invokes the first declared method
	 * whose name and argument count match, as a static call. Parameter types are not compared, so
	 * engine("purchase", 2) finds a one-argument purchase and the boxed 2 is unboxed on invoke.
	 * The looper is idled before returning, so UI work the method posted has run.
	 */
	static Object engine(String name, Object... args) throws Exception {
		for (Class<?> type = FlagActivity.class; type != null; type = type.getSuperclass())
			for (Method method : type.getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					Object result = method.invoke(null, args);
					idle();
					return result;
				}
		// Reached only when no class in the chain declares such a method.
		throw new NoSuchMethodException(name);
	}

	static void idle() {
		// Runs every task now queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drains the shadow's queue of started intents. Tests also call it just to discard earlier
	 * intents, so that the next getNextStartedActivity sees only what the following call starts.
	 */
	private List<Intent> startedActivities() {
		List<Intent> intents = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
			intents.add(intent);
		return intents;
	}

	/**
	 * True if any log entry under the tag contains the text as a substring.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	/**
	 * Depth-first search in child order: a nested group is searched before its later siblings, and
	 * null comes back when no view of the type exists.
	 */
	private <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof ViewGroup) {
				T found = find((ViewGroup)child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Reads the private frame layout of Cocos2dxActivity, where the tests look for the GL view,
	 * the ad banner and the video view.
	 */
	private FrameLayout frame() throws Exception {
		Field field = org.cocos2dx.lib.Cocos2dxActivity.class.getDeclaredField("mFrameLayout");
		field.setAccessible(true);
		return (FrameLayout)field.get(activity);
	}

	@Test
	public void gameScreenStartsWithEveryService() throws Exception {
		FrameLayout frame = frame();
		Cocos2dxGLSurfaceView glView = find(frame, Cocos2dxGLSurfaceView.class);
		// Reads the private config chooser of GLSurfaceView to check that the GL view asks for an
		// 8-bit stencil buffer.
		Field chooserField = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
		chooserField.setAccessible(true);
		Object chooser = chooserField.get(glView);
		Field stencil = chooser.getClass().getDeclaredField("mStencilSize");
		stencil.setAccessible(true);
		assertEquals(8, stencil.getInt(chooser));
		// The banner exists from the start but stays hidden until the engine shows it.
		assertEquals(View.GONE, find(frame, com.google.android.gms.ads.AdView.class).getVisibility());
		assertTrue((Boolean)engine("isReadyUnityAd", "video"));
		assertTrue((Boolean)engine("isReadyAdmobInterstitial"));
		assertTrue((Boolean)engine("isReadyTapjoy"));
		assertTrue(logged("FirebaseAnalytics", "app_open Bundle[{level=1}]"));
		// Collects the actions of all intents started during startup; both Google sign-in and
		// Glink's home screen must be among them.
		List<String> started = new ArrayList<>();
		for (Intent intent : startedActivities())
			started.add(intent.getAction());
		assertTrue(started.contains(GoogleSignInClient.ACTION_SIGN_IN));
		assertTrue(started.contains(Glink.ACTION_HOME));
		assertTrue(logged("Tapjoy", "onActivityStart"));
		// Pausing and stopping the activity must reach Tapjoy as a stop.
		controller.pause().stop();
		assertTrue(logged("Tapjoy", "onActivityStop"));
	}

	@Test
	public void savedDataIsReadBackAtTheNextStart() throws Exception {
		// Defaults of a fresh save: level 1, five flags and firstRun true.
		assertEquals(1, BaseActivity.getInt("level"));
		assertEquals(5, BaseActivity.getInt("flagCount"));
		assertTrue(BaseActivity.getBoolean("firstRun"));
		BaseActivity.setInt("level", 7);
		// 1L << 40 is 1099511627776, beyond int range, so it reads back intact only if it was
		// stored as a long.
		BaseActivity.setLong("bestTime", 1L << 40);
		BaseActivity.setString("name", "player");
		BaseActivity.setBoolean("firstRun", false);
		BaseActivity.save();

		// Dropping the cache makes the reads below come from what save() wrote.
		setStatic(FlagSaveDataManager.class, "data", null);
		assertEquals(7, BaseActivity.getInt("level"));
		assertEquals(1L << 40, BaseActivity.getLong("bestTime"));
		assertEquals("player", BaseActivity.getString("name"));
		assertFalse(BaseActivity.getBoolean("firstRun"));
		// A key never written reads as 0, 0L, null or false, depending on the getter.
		assertEquals(0, BaseActivity.getInt("missing"));
		assertEquals(0L, BaseActivity.getLong("missing"));
		assertNull(BaseActivity.getString("missing"));
		assertFalse(BaseActivity.getBoolean("missing"));
	}

	@Test
	public void boughtGoldIsAddedAndSaved() throws Exception {
		// With extra_gold_2500 as the next purchase, engine purchase 2 must add 2500 gold, set
		// purchaseEnd and report the product to Tapjoy; the reload below shows the gold was saved.
		BillingClient.setNextPurchase("extra_gold_2500");
		engine("purchase", 2);
		assertEquals(2500, BaseActivity.getInt("gold"));
		assertTrue(BaseActivity.getBoolean("purchaseEnd"));
		assertTrue(logged("Tapjoy", "trackPurchase SkuDetails: {\"productId\":\"extra_gold_2500\""));
		setStatic(FlagSaveDataManager.class, "data", null);
		assertEquals(2500, BaseActivity.getInt("gold"));
	}

	@Test
	public void cancelledPurchaseAddsNoGold() throws Exception {
		// With no purchase arranged, the flow still ends with purchaseEnd set, and kept after a
		// reload, but adds no gold and tracks nothing.
		engine("purchase", 1);
		assertEquals(0, BaseActivity.getInt("gold"));
		assertTrue(BaseActivity.getBoolean("purchaseEnd"));
		assertFalse(logged("Tapjoy", "trackPurchase"));
		setStatic(FlagSaveDataManager.class, "data", null);
		assertTrue(BaseActivity.getBoolean("purchaseEnd"));
	}

	@Test
	public void adsShowAndReload() throws Exception {
		View banner = find(frame(), com.google.android.gms.ads.AdView.class);
		// The banner toggles between VISIBLE and enabled, and GONE.
		engine("setVisibleAdmobBanner", true);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.isEnabled());
		engine("setVisibleAdmobBanner", false);
		assertEquals(View.GONE, banner.getVisibility());

		engine("showUnityAd", "video");
		assertTrue(logged("UnityAds", "show video"));
		engine("showAdmobInterstitial");
		assertTrue(logged("InterstitialAd", "show"));
		// Ready again straight after showing, so the interstitial is loaded again after each show;
		// the same holds for Tapjoy below.
		assertTrue((Boolean)engine("isReadyAdmobInterstitial"));
		engine("showTapjoy");
		assertTrue(logged("Tapjoy", "showContent Video"));
		assertTrue((Boolean)engine("isReadyTapjoy"));
	}

	@Test
	public void playGamesSignInLeaderboard() throws Exception {
		// Without a signed-in account, postScore only logs and submits nothing.
		engine("postScore", 10);
		assertTrue(logged("FLAG", "google account is null"));
		assertFalse(logged("LeaderboardsClient", "submitScore"));

		// A cancelled result for request code 19995 logs the failure status and leaves Firebase
		// with no user.
		activity.onActivityResult(19995, Activity.RESULT_CANCELED, null);
		assertTrue(logged("FLAG", "Login Failed: 12501"));
		assertNull(FirebaseAuth.getInstance().getCurrentUser());

		// A successful result carrying an id and an auth code signs in to Firebase, and later
		// scores are submitted as player g1.
		activity.onActivityResult(19995, Activity.RESULT_OK, new Intent()
				.putExtra(GoogleSignInApi.EXTRA_ID, "g1").putExtra(GoogleSignInApi.EXTRA_AUTH_CODE, "code"));
		assertTrue(logged("FLAG", "signInWithCredential:success"));
		assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

		engine("postScore", 42);
		assertTrue(logged("LeaderboardsClient", "submitScore YOUR_LEADERBOARD_ID 42 by g1"));
		startedActivities();
		engine("showLeaderboard");
		Intent leaderboard = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, leaderboard.getAction());

		// The sign-in is still held in static state, so a second activity started here signs in
		// silently.
		Robolectric.buildActivity(FlagActivity.class).setup();
		assertTrue(logged("FLAG", "signInSilently: true"));
	}

	@Test
	public void naverCafeOpensHome() throws Exception {
		// Discards earlier intents, so the next intent read is the one showNaverCafe starts.
		startedActivities();
		engine("showNaverCafe");
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Glink.ACTION_HOME, home.getAction());
		assertEquals(1013750, home.getIntExtra("cafeId", 0));
	}

	private VideoView createdOnTheEngineThread() throws Exception {
		// A one-element array lets the anonymous Runnable hand back its result, because captured
		// locals must be effectively final.
		final VideoView[] created = new VideoView[1];
		Thread engineThread = new Thread(new Runnable() {
			public void run() {
				created[0] = BaseActivity.getInstance().createVideoView();
			}
		});
		engineThread.start();
		Thread.sleep(100); // the UI thread is busy for a moment
		long end = SystemClock.uptimeMillis() + 5000;
		// The main looper runs posted tasks only when the test idles it. This loop idles it every
		// 5 ms until the engine thread ends or 5 s of uptime pass; on a timeout, created[0] may
		// still be null.
		while (engineThread.isAlive() && SystemClock.uptimeMillis() < end) {
			idle();
			Thread.sleep(5);
		}
		return created[0];
	}

	@Test
	public void videoPlaysAndEndsInTheEngine() throws Exception {
		VideoView video = createdOnTheEngineThread();
		assertNotNull(video);
		// The new view was added into the frame layout and fills its width.
		assertSame(video, find(frame(), VideoView.class));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);

		// A bare name is played as a raw resource of the app package, while the full URL below is
		// used as given.
		activity.playVideoView(video, "intro");
		idle();
		assertEquals("android.resource://com.dramerex.flag.india/raw/intro", shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
		// A touch on the view stops playback.
		video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertFalse(video.isPlaying());
		activity.playVideoView(video, "https://example.invalid/v.mp4");
		idle();
		assertEquals("https://example.invalid/v.mp4", shadowOf(video).getVideoURIString());
		shadowOf(video).getOnCompletionListener().onCompletion(null);

		// After removal, no video view is left in the frame.
		activity.removeVideoView(video);
		idle();
		assertNull(find(frame(), VideoView.class));

		// the next video gets a view of its own
		VideoView next = createdOnTheEngineThread();
		assertNotSame(video, next);
		assertSame(next, find(frame(), VideoView.class));
	}

	@Test
	public void engineHelpers() throws Exception {
		startedActivities();
		// openUrl starts an ACTION_VIEW intent whose data is the URL.
		engine("openUrl", "https://example.invalid/");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.invalid/", view.getDataString());

		engine("vibrate", 30);
		assertEquals(30, shadowOf((android.os.Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE))
				.getMilliseconds());

		engine("makeToast", "");
		// The cast makes varargs pass one null argument; a bare null would be taken as the array
		// itself, and args.length would then throw.
		engine("makeToast", (Object)null);
		// Neither empty nor null text shows a toast.
		assertEquals(0, ShadowToast.shownToastCount());
		engine("makeToast", "hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		// Country and language come from the default locale at call time.
		Locale.setDefault(Locale.KOREA);
		assertEquals("KR", engine("getCountry"));
		assertEquals("ko", engine("getLanguage"));

		engine("exitProgram");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backPressAsksBeforeExit() {
		// Back press shows a confirmation dialog instead of finishing; the negative button
		// dismisses it and leaves the activity running.
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit program?", shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void notificationReceiverIsRegistered() throws Exception {
		ActivityInfo[] receivers = activity.getPackageManager()
				.getPackageInfo(activity.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
		// The first receiver in the manifest must be FlagNotification; the test also passes only
		// if onReceive with an empty intent does not throw.
		assertEquals(FlagNotification.class.getName(), receivers[0].name);
		new FlagNotification().onReceive(activity, new Intent());
	}
}
