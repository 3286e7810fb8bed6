/*
 * Checks the failure paths: missing Google services, no connection at call time or at run time,
 * and an error answer. Each must leave the request task unchanged or send nothing, and open no
 * viewer.
 */
package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ErrorPathTest extends SdkTestBase {

	@Test
	public void noGoogleServicesShowsToastAndSendsNoRequest() {
		init();
		// With GoogleID "0" the call must show the toast and return before creating a task.
		FenbeMex.GoogleID = "0";
		// startReq is compared by identity: an unchanged reference proves no new request task was
		// made.
		Object before = FenbeMex.startReq;
		FenbeMex.ShowPinInterstitial();
		assertEquals("Google Services not found!", ShadowToast.getTextOfLatestToast());
		assertSame(before, FenbeMex.startReq);
	}

	@Test
	public void noConnectionSendsNoRequestAndOpensNothing() {
		init();
		wifi(NetworkInfo.State.DISCONNECTED);
		Object before = FenbeMex.startReq;
		FenbeMex.ShowPinGeneric();
		FenbeMex.ShowPinTwin();
		assertSame(before, FenbeMex.startReq);

		// The connection is lost after the call, before its request runs.
		wifi(NetworkInfo.State.CONNECTED);
		// The task is captured unrun while connected, then run after Wi-Fi drops, so the check
		// happens inside the task rather than at call time.
		List<Runnable> request = held(FenbeMex::ShowPinInterstitial);
		wifi(NetworkInfo.State.DISCONNECTED);
		request.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		waitForRequest();
		assertTrue(received("/sendreq.aspx").isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void errorAnswerOpensNoViewer() throws Exception {
		init();
		// An empty catalogue makes AdServer answer with error "1"; the SDK must then start no
		// activity.
		withOffers("", () -> {
			FenbeMex.ShowPinInterstitial();
			waitForRequest();
		});
		assertEquals("1", received("/sendreq.aspx").get(0).answer.get("error"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
