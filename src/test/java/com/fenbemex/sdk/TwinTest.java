/*
 * Checks ViewerPinTwin. Two requests bring two different offers, shown stacked in portrait and
 * side by side in landscape, and a tap on the second ad uses the second answer's link and id.
 * Rotating before the images load still ends side by side. Missing art closes the viewer, and an
 * error on the second answer opens nothing.
 */
package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class TwinTest extends SdkTestBase {

	@Test
	public void twoAdsShowStackedThenSideBySideAndTheSecondReportsItsOwnId() {
		init();
		FenbeMex.ShowPinTwin();
		Intent start = nextActivity();
		assertEquals(ViewerPinTwin.class.getName(), start.getComponent().getClassName());
		// One ShowPinTwin sends two ad requests, and their offers must differ.
		List<AdServer.Request> reqs = received("/sendreq.aspx");
		assertEquals(2, reqs.size());
		assertNotEquals(reqs.get(0).answer.get("offer"), reqs.get(1).answer.get("offer"));

		ActivityController<ViewerPinTwin> c = openTwin(start);
		ViewerPinTwin v = c.get();
		View first = ReflectionHelpers.getField(v, "interstitial");
		View second = ReflectionHelpers.getField(v, "interstitial2");
		assertTrue(first.isShown() && second.isShown());
		// Portrait stacks the two ads vertically.
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) ReflectionHelpers.getField(v, "adsLayout")).getOrientation());

		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) ReflectionHelpers.getField(v, "adsLayout")).getOrientation());
		// The second ad view is read again after the configuration change before it is checked and
		// tapped.
		second = ReflectionHelpers.getField(v, "interstitial2");
		assertTrue(second.isShown());

		second.performClick();
		// The second ad's tap must use the second answer's lnktrk and reqid, not the first's.
		assertEquals(reqs.get(1).answer.get("lnktrk"), shadowOf(v).getNextStartedActivity().getDataString());
		waitFor(() -> AdServer.clicks().contains(reqs.get(1).answer.get("reqid")));
		assertTrue(v.isFinishing());
	}

	@Test
	public void turnedWhileLoadingShowsBothAdsSideBySide() {
		init();
		FenbeMex.ShowPinTwin();
		ActivityController<ViewerPinTwin> c = Robolectric.buildActivity(ViewerPinTwin.class, nextActivity());
		// The image-loading tasks that setup starts are held unrun, the screen is turned, and only
		// then do they run, so loading finishes after the rotation.
		List<Runnable> loading = held(c::setup);
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		loading.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		waitFor(() -> ReflectionHelpers.getField(c.get(), "interstitial2") != null);
		assertTrue(ReflectionHelpers.<View>getField(c.get(), "interstitial2").isShown());
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) ReflectionHelpers.getField(c.get(), "adsLayout")).getOrientation());
	}

	@Test
	public void missingImageOrIconClosesTheViewer() {
		init();
		// 404 for both landscape images closes the viewer.
		withoutImages("", "il101.png,il102.gif", () -> {
			FenbeMex.ShowPinTwin();
			assertTrue(openTwin(nextActivity()).get().isFinishing());
		});
		// A deleted cached close image plus a 404 for the close icon closes it before the second
		// ad view is set.
		withoutImages("btclose.png", "icon_close.png", () -> {
			FenbeMex.ShowPinTwin();
			ViewerPinTwin v = openTwin(nextActivity()).get();
			assertTrue(v.isFinishing());
			assertNull(ReflectionHelpers.getField(v, "interstitial2"));
		});
	}

	@Test
	public void failedSecondAnswerOpensNoViewer() throws Exception {
		init();
		// Only the first request is held; running it answers from the default catalogue. Idling
		// the looper inside waitFor then lets its result start the second task, startReq2.
		List<Runnable> first = held(FenbeMex::ShowPinTwin);
		first.get(0).run(); // answered from the catalogue
		AsyncTask<?, ?, ?> before = FenbeMex.startReq2;
		// The second request runs with an empty catalogue, so the wait needs a new startReq2 that
		// has finished; its error answer must open no viewer.
		withOffers("", () -> waitFor(() -> {
			AsyncTask<?, ?, ?> second = FenbeMex.startReq2;
			return second != before && second.getStatus() == AsyncTask.Status.FINISHED;
		}));
		assertEquals("1", received("/sendreq.aspx").get(1).answer.get("error"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
