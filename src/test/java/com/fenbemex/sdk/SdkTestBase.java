package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Starts the stand-in server and plays the app: an activity on a phone with connected Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	/**
	 * The host activity: whatever the SDK starts is read from its shadow.
	 */
	protected Activity app;
	/**
	 * How many requests the server had recorded before this test; received() skips those, so each
	 * test sees only its own.
	 */
	private int seen;

	@Before
	public void setUpDevice() throws Exception {
		AdServer.start();
		// Counted before Init, so the IP lookup and video caching count as this test's requests.
		seen = AdServer.requests().size();
		app = Robolectric.buildActivity(Activity.class).setup().get();
		wifi(NetworkInfo.State.CONNECTED);
	}

	/** Lets the background work of this test end before the next one starts. */
	@After
	public void drainBackgroundWork() {
		// Tasks still running would write statics and preferences while the next test runs; this
		// waits until the pool has no active or queued work.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Leaves the device one network: Wi-Fi named "WIFI" as a phone names it, in the given state. */
	protected void wifi(NetworkInfo.State state) {
		// Robolectric's default networks live in a static map; clearing it leaves Wi-Fi as the
		// only network.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		// Sets the type name the SDK reports, which InitTest checks as "WIFI" in the conn field.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		Map<Integer, NetworkInfo> byType = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkTypeToNetworkInfo");
		byType.clear();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	/** Init as an app calls it, then waits for its background work (the video it caches). */
	protected void init(String pubId) {
		FenbeMex.Init(app, pubId);
		// Init returns before its background work; a non-empty FileVideo marks the video as
		// cached.
		waitFor(() -> !app.getSharedPreferences("com.fenbemex.sdk", 0).getString("FileVideo", "").isEmpty());
	}

	protected void init() {
		init("pub-1");
	}

	/** Waits until the last ad request's task has ended, its answer handled. */
	protected static void waitForRequest() {
		// startReq is read once; a later call that replaces it is not waited for. Throws if no
		// request was ever started.
		AsyncTask<?, ?, ?> request = FenbeMex.startReq;
		waitFor(() -> request.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** The next activity that the SDK asked Android to start. */
	protected Intent nextActivity() {
		// Peek until something appears, then take it, so the intent is consumed only once it
		// exists.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Plays Android's part: starts the interstitial viewer and waits until it shows the ad or closes. */
	protected ActivityController<ViewerPinInterstitial> openInterstitial(Intent start) {
		assertEquals(ViewerPinInterstitial.class.getName(), start.getComponent().getClassName());
		// setup runs create, start and resume; images load in the background, so this waits for
		// the ad view or for finishing.
		ActivityController<ViewerPinInterstitial> c = Robolectric.buildActivity(ViewerPinInterstitial.class, start).setup();
		waitFor(() -> ReflectionHelpers.getField(c.get(), "interstitial") != null || c.get().isFinishing());
		return c;
	}

	/** Plays Android's part: starts the twin viewer and waits until it shows both ads or closes. */
	protected ActivityController<ViewerPinTwin> openTwin(Intent start) {
		assertEquals(ViewerPinTwin.class.getName(), start.getComponent().getClassName());
		ActivityController<ViewerPinTwin> c = Robolectric.buildActivity(ViewerPinTwin.class, start).setup();
		waitFor(() -> ReflectionHelpers.getField(c.get(), "interstitial2") != null || c.get().isFinishing());
		return c;
	}

	/** Starts the video viewer as Android does (it asks for landscape, so it is started again turned); waits till it plays or closes. */
	protected ViewerPinVideo openVideo(Intent start) {
		assertEquals(ViewerPinVideo.class.getName(), start.getComponent().getClassName());
		// In portrait the first viewer only asks for landscape; Android would then recreate it, so
		// the screen is turned and a second viewer is built.
		if (app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ViewerPinVideo first = Robolectric.buildActivity(ViewerPinVideo.class, start).setup().get();
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, first.getRequestedOrientation());
			// The qualifier stays for the rest of the test.
			RuntimeEnvironment.setQualifiers("+land");
		}
		ViewerPinVideo v = Robolectric.buildActivity(ViewerPinVideo.class, start).setup().get();
		waitFor(() -> ReflectionHelpers.getField(v, "mVideoView") != null || v.isFinishing());
		return v;
	}

	/** Calls ShowPinNote and plays Android's part: starts the service that the SDK asked for. */
	protected ServiceController<PinNote> showNote(String position) {
		FenbeMex.ShowPinNote(position);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(PinNote.class.getName(), start.getComponent().getClassName());
		// Only onCreate is run.
		return Robolectric.buildService(PinNote.class, start).create();
	}

	/** The overlay windows: the views added to the window manager as TYPE_PHONE. */
	protected List<View> overlays() {
		List<View> found = new ArrayList<>();
		// Only TYPE_PHONE windows count, which leaves out the activity's own window.
		for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) found.add(view);
		}
		return found;
	}

	/** The requests of this test whose path ends with the given name. */
	protected List<AdServer.Request> received(String name) {
		List<AdServer.Request> found = new ArrayList<>();
		List<AdServer.Request> all = AdServer.requests();
		// Starts at seen, so requests from earlier tests are ignored.
		for (int i = seen; i < all.size(); i++) {
			if (all.get(i).path.endsWith(name)) found.add(all.get(i));
		}
		return found;
	}

	/** Runs the step with the stand-in answering from this catalogue (offers.tsv's columns). */
	protected static void withOffers(String tsv, Runnable step) throws IOException {
		// The server reads the catalogue path from this property; clearing it and deleting the
		// file in finally gives the next step the default catalogue.
		File offers = File.createTempFile("offers", ".tsv");
		Files.write(offers.toPath(), tsv.getBytes(StandardCharsets.UTF_8));
		System.setProperty("adserver.offers", offers.getPath());
		try {
			step.run();
		} finally {
			System.clearProperty("adserver.offers");
			Files.delete(offers.toPath());
		}
	}

	/** Runs the step on a phone without these cached images, whose art the stand-in answers 404 for. */
	protected void withoutImages(String cached, String art, Runnable step) {
		// The named files are deleted from the phone, and the server answers 404 for the
		// comma-separated art names.
		for (String name : cached.split(",")) app.deleteFile(name);
		System.setProperty("adserver.missing", art);
		try {
			step.run();
		} finally {
			System.clearProperty("adserver.missing");
		}
	}

	/** The AsyncTasks that the step starts, held unrun, as a busy phone may leave them a while. */
	protected static List<Runnable> held(Runnable step) {
		List<Runnable> held = new ArrayList<>();
		// Every execute the step makes is caught in the list; null restores normal execution
		// afterwards.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			step.run();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		return held;
	}

	/** Idles the main looper, as Android runs it, until the condition holds (at most 20 s). */
	protected static void waitFor(BooleanSupplier condition) {
		// 20000 ms limit; each turn idles the main looper so posted results run, then sleeps 20 ms
		// so background threads can move on.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}
}
