/*
 * Checks that the banner request carries the device's figures and the init values, and that demo
 * mode asks for a chosen test offer and then shows that offer's image.
 */
package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;

import adserver.AdServer;

import android.util.DisplayMetrics;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BannerDemoTest extends SdkTestBase {

	@Test
	public void bannerRequestCarriesTheDevicesFigures() {
		init();
		FenbeMex.ShowPinBanner();
		waitForRequest();
		AdServer.Request req = received("/sendreq.aspx").get(0);
		assertEquals("Banner", req.fields.get("adtype"));
		assertEquals("pub-1", req.fields.get("pubid"));
		assertEquals("com.fenbemex.sdk", req.fields.get("pckg"));
		DisplayMetrics screen = app.getResources().getDisplayMetrics();
		assertEquals("" + screen.widthPixels, req.fields.get("dimx"));
		assertEquals("" + screen.heightPixels, req.fields.get("dimy"));
		// MEDIUM matches the default density of the emulated screen.
		assertEquals("MEDIUM", req.fields.get("dpi"));
		assertEquals("Android", req.fields.get("platform"));
		assertEquals("" + android.os.Build.VERSION.SDK_INT, req.fields.get("osver"));
		assertEquals("1.3.9", req.fields.get("sdkver"));
		// The reqid from the answer is kept on FenbeMex for later click reports.
		assertEquals(req.answer.get("reqid"), FenbeMex.Rx_ReqId);
	}

	@Test
	public void demoAsksForTheTestOfferAndShowsIt() {
		init();
		// Demo and Rx_Offer are static, so Demo is reset in finally and later tests are not left
		// in demo mode.
		FenbeMex.Demo = true;
		FenbeMex.Rx_Offer = "102";
		try {
			FenbeMex.ShowPinInterstitial();
			ViewerPinInterstitial v = openInterstitial(nextActivity()).get();
			assertEquals("102", received("/sendreq.aspx").get(0).fields.get("testoffer"));
			assertEquals("102", ViewerPinInterstitial.RxOfferId);
			// The demo image is cached under the ip prefix with the offer id and the .gif
			// extension.
			assertEquals(app.getFileStreamPath("ip102.gif").getPath(), ReflectionHelpers.getField(v, "flname"));
		} finally {
			FenbeMex.Demo = false;
		}
	}
}
