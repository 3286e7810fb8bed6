/*
 * Checks ViewerPinVideo. It plays the cached video of the cached offer, with a bar of description,
 * download text and rating only for VideoBar offers. When the video ends it shows the image and
 * caches the next offer. A touch opens the shown offer's link even after the next is cached. With
 * no cached video a call only caches, and missing art closes the viewer. An image fetched over
 * https is fetched securely.
 */
package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class VideoTest extends SdkTestBase {

	/**
	 * Depth-first walk that adds the view and then every descendant.
	 */
	private static void collect(View view, List<View> into) {
		into.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
		}
	}

	@Test
	public void videoPlaysCachedOfferBarOrNoBarThenShowsImage() {
		init();
		SharedPreferences prefs = app.getSharedPreferences("com.fenbemex.sdk", 0);
		List<String> types = new ArrayList<>();
		// Each pass shows the offer cached by the previous pass, so two passes cover both video
		// offers in the catalogue.
		for (int shown = 0; shown < 2; shown++) { // the catalogue's two video offers, one after the other
			String cached = prefs.getString("Rx_Offer", "");
			String file = prefs.getString("FileVideo", "");
			FenbeMex.ShowPinVideo();
			ViewerPinVideo v = openVideo(nextActivity());
			AdServer.Request req = received("/sendreq.aspx").get(shown);
			assertEquals("Video", req.fields.get("adtype"));
			// The request names the offer whose video is already cached, and the player plays that
			// cached file.
			assertEquals(cached, req.fields.get("videooffer"));
			VideoView video = ReflectionHelpers.getField(v, "mVideoView");
			assertEquals(file, shadowOf(video).getVideoPath());
			assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

			List<View> views = new ArrayList<>();
			collect(v.getWindow().getDecorView(), views);
			List<String> texts = new ArrayList<>();
			float rating = -1;
			for (View each : views) {
				if (each instanceof TextView) texts.add(((TextView) each).getText().toString());
				if (each instanceof RatingBar) rating = ((RatingBar) each).getRating();
			}
			types.add(req.answer.get("lnktype"));
			// Only VideoBar shows text and a rating; any other type shows neither, so texts stays
			// empty and rating keeps its -1 start value.
			if (req.answer.get("lnktype").equals("VideoBar")) {
				assertTrue(texts.contains(req.answer.get("gendescr")) && texts.contains(req.answer.get("download")));
				assertEquals(Float.parseFloat(req.answer.get("rate")), rating, 0.01f);
			} else {
				assertTrue("no bar", texts.isEmpty() && rating == -1);
			}
			// Calling the completion listener directly ends the video: the player hides and the
			// static image view shows.
			shadowOf(video).getOnCompletionListener().onCompletion(null);
			waitFor(() -> video.getVisibility() == View.GONE);
			assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getStaticField(ViewerPinVideo.class, "interstitial")).getVisibility());
			// After showing an offer the SDK caches a different one, which the next pass then
			// plays.
			waitFor(() -> !prefs.getString("Rx_Offer", "").equals(req.answer.get("offer")));
			v.finish();
			// viewstate is cleared by hand because finish here does not run onDestroy.
			ViewerPinVideo.viewstate = false; // as onDestroy does when Android ends it
		}
		assertTrue(types.contains("VideoBar") && types.contains("Uploaded"));
	}

	@Test
	public void touchOpensTheOfferShownAfterTheNextIsCached() {
		init();
		SharedPreferences prefs = app.getSharedPreferences("com.fenbemex.sdk", 0);
		FenbeMex.ShowPinVideo();
		ViewerPinVideo v = openVideo(nextActivity());
		AdServer.Request req = received("/sendreq.aspx").get(0);
		// The touch comes after the next offer is cached, yet it must still open the shown offer's
		// link and report its reqid.
		waitFor(() -> !prefs.getString("Rx_Offer", "").equals(req.answer.get("offer")));
		VideoView video = ReflectionHelpers.getField(v, "mVideoView");
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(req.answer.get("lnktrk"), shadowOf(v).getNextStartedActivity().getDataString());
		waitFor(() -> AdServer.clicks().contains(req.answer.get("reqid")));
	}

	@Test
	public void withNoCacheYetItOnlyCaches() {
		init();
		SharedPreferences prefs = app.getSharedPreferences("com.fenbemex.sdk", 0);
		// With no cached video file the call only caches one: no ad request and no viewer.
		prefs.edit().remove("FileVideo").commit();
		FenbeMex.ShowPinVideo();
		waitFor(() -> !prefs.getString("FileVideo", "").isEmpty());
		assertTrue(received("/sendreq.aspx").isEmpty());
		assertTrue(shadowOf(app).getNextStartedActivity() == null);
	}

	@Test
	public void missingImageOrIconClosesTheViewer() {
		init();
		// Each pair is the cached files to delete and the art to answer 404: first both landscape
		// images, then the close image and icon.
		for (String[] missing : new String[][] {{"il201.png,il202.png", "il201.png,il202.png"}, {"btclose.png", "ad_icon_close.png"}}) {
			withoutImages(missing[0], missing[1], () -> {
				FenbeMex.ShowPinVideo();
				ViewerPinVideo v = openVideo(nextActivity());
				assertTrue(v.isFinishing());
				assertNull(ReflectionHelpers.getField(v, "mVideoView"));
				ViewerPinVideo.viewstate = false; // as onDestroy does when Android ends it
			});
		}
	}

	@Test
	public void imageFetchedOverHttpsStaysHttps() {
		init();
		FenbeMex.ShowPinVideo();
		Intent start = nextActivity();
		// The cached image for the shown offer is deleted and its link set to an https address, so
		// opening the viewer fetches it again; that fetch must arrive over a secure connection.
		String image = "il" + ViewerPinVideo.RxOfferId + "." + FenbeMex.Ad_Ext;
		app.deleteFile(image);
		ViewerPinVideo.RxLnkImg = "https://servicedb.mediahub.example/imgsjar/" + image;
		openVideo(start);
		List<AdServer.Request> fetched = received("/" + image);
		assertTrue(fetched.get(fetched.size() - 1).secure);
	}
}
