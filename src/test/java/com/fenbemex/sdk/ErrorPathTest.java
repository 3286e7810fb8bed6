package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathTest extends SdkTestBase {

	@Test
	public void noGoogleServicesShowsToastAndSendsNoRequest() {
		init();
		FenbeMex.GoogleID = "0";
		Object before = FenbeMex.startReq;
		FenbeMex.ShowPinInterstitial();
		assertEquals("Google Services not found!", ShadowToast.getTextOfLatestToast());
		assertSame(before, FenbeMex.startReq);
	}

	@Test
	public void noConnectionSendsNoRequest() {
		init();
		wifi(NetworkInfo.State.DISCONNECTED);
		Object before = FenbeMex.startReq;
		FenbeMex.ShowPinGeneric();
		FenbeMex.ShowPinTwin();
		assertSame(before, FenbeMex.startReq);
	}

	@Test
	public void errorAnswerOpensNoViewer() throws Exception {
		init();
		File empty = File.createTempFile("offers", ".tsv");
		System.setProperty("adserver.offers", empty.getPath());
		try {
			FenbeMex.ShowPinInterstitial();
			waitForRequest();
		} finally {
			System.clearProperty("adserver.offers");
			Files.delete(empty.toPath());
		}
		assertEquals("1", received("/sendreq.aspx").get(0).answer.get("error"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
