/*
 * Checks ViewerPinInterstitial. It shows pin, info and ad, with the close button shown only later,
 * and blocks a second request while open. A tap opens the tracking link and reports the click. It
 * also checks that the generic call uses the same viewer, that rotation loads the landscape image
 * and that missing art closes the viewer.
 */
package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class InterstitialTest extends SdkTestBase {

	private static View view(Object viewer, String name) {
		return ReflectionHelpers.getField(viewer, name);
	}

	@Test
	public void interstitialShowsAdClosesLateAndReportsTap() {
		init();
		FenbeMex.ShowPinInterstitial();
		ViewerPinInterstitial v = openInterstitial(nextActivity()).get();
		AdServer.Request req = received("/sendreq.aspx").get(0);
		assertEquals("Interstitial", req.fields.get("adtype"));
		assertTrue(view(v, "pin").isShown() && view(v, "info").isShown() && view(v, "interstitial").isShown());
		// The close button starts GONE; the wait further down shows it turning VISIBLE later.
		assertEquals(View.GONE, view(v, "closeButton").getVisibility());

		Object before = FenbeMex.startReq;
		FenbeMex.ShowPinInterstitial();
		assertSame("no second request while open", before, FenbeMex.startReq);

		// waitFor idles the main looper, which lets the delayed reveal of the close button run.
		waitFor(() -> view(v, "closeButton").getVisibility() == View.VISIBLE);
		view(v, "interstitial").performClick();
		Intent browser = shadowOf(v).getNextStartedActivity();
		// The tap opens the answer's lnktrk link, finishes the viewer, and the click report
		// carries the answer's reqid.
		assertEquals(req.answer.get("lnktrk"), browser.getDataString());
		assertTrue(v.isFinishing());
		waitFor(() -> AdServer.clicks().contains(req.answer.get("reqid")));
	}

	@Test
	public void closeButtonFinishes() {
		init();
		FenbeMex.ShowPinInterstitial();
		ViewerPinInterstitial v = openInterstitial(nextActivity()).get();
		view(v, "closeButton").performClick();
		assertTrue(v.isFinishing());
		// viewstate false after closing is what lets the next interstitial open.
		assertEquals(false, ViewerPinInterstitial.viewstate);
	}

	@Test
	public void genericOpensTheSameViewer() {
		init();
		FenbeMex.ShowPinGeneric();
		assertNotNull(openInterstitial(nextActivity()).get());
		assertEquals("Generic", received("/sendreq.aspx").get(0).fields.get("adtype"));
	}

	@Test
	public void rotationShowsTheLandscapeImage() {
		init();
		FenbeMex.ShowPinInterstitial();
		ActivityController<ViewerPinInterstitial> c = openInterstitial(nextActivity());
		View portrait = view(c.get(), "interstitial");
		// Switching to landscape and applying the change recreates the viewer, which shows a
		// spinner until the landscape image is loaded into a new view object.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertTrue("spinner while the new image loads", view(c.get(), "progressBar").isShown());
		waitFor(() -> view(c.get(), "interstitial") != portrait && view(c.get(), "interstitial").isShown());
		ViewerPinInterstitial v = c.get();
		assertTrue(view(v, "pin").isShown() && view(v, "info").isShown());
		assertNotNull(view(v, "closeButton").getParent());
		// The landscape image is named il plus the offer id.
		assertTrue(ReflectionHelpers.<String>getField(v, "flname").contains("/il" + ViewerPinInterstitial.RxOfferId + "."));
	}

	@Test
	public void missingImageOrIconClosesTheViewer() {
		init();
		// With every portrait and landscape image answered 404 the viewer finishes before showing
		// an ad; the controller then runs the rest of the lifecycle.
		withoutImages("", "ip101.png,il101.png,ip102.gif,il102.gif", () -> {
			FenbeMex.ShowPinInterstitial();
			ActivityController<ViewerPinInterstitial> c = openInterstitial(nextActivity());
			assertTrue(c.get().isFinishing());
			c.pause().stop().destroy(); // as Android ends it
		});
		// A deleted cached close image plus a 404 for the close icon also finishes the viewer, and
		// the ad view is never set.
		withoutImages("btclose.png", "icon_close.png", () -> {
			FenbeMex.ShowPinInterstitial();
			ViewerPinInterstitial v = openInterstitial(nextActivity()).get();
			assertTrue(v.isFinishing());
			assertEquals(null, view(v, "interstitial"));
		});
	}
}
