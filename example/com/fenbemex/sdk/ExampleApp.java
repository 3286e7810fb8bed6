/*
 * Calls each SDK entry point in turn against AdServer and prints one line per call: which viewer
 * or overlay opened, the offer and image it shows, and the browser link and click id that a tap
 * produced. The run test plays Android's side through the base class helpers. It starts each
 * activity or service the SDK asked for, reads the viewers' private fields by reflection, then
 * taps the ad. Init must come first, because the later calls print device figures that init filled
 * in and the video call plays the video it cached. lastAnswer reads whichever /sendreq.aspx answer
 * arrived last, so each print must follow the request it describes.
 */
package com.fenbemex.sdk;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example: an app (a plain Activity) calls each of the SDK's jobs, and this class plays the
 * phone: it starts what the SDK asks Android to start, taps the ad and prints what it sees.
 * SdkTestBase gives it the stand-in server and a phone with Wi-Fi. Run: mvn -B test -Dtest=ExampleApp
 */
public class ExampleApp extends SdkTestBase {

	private static void say(String line) {
		System.out.println("example: " + line);
	}

	/** What the tap asked the browser to open, and the click id that the stand-in recorded. */
	private void tapped(Intent browser) {
		// Counts the clicks already recorded so the wait ends only once this tap's report arrives;
		// the newest entry is then printed as its id.
		List<String> clicks = AdServer.clicks();
		int before = clicks.size();
		waitFor(() -> clicks.size() > before);
		say("  tap -> browser opens " + browser.getDataString() + ", click id " + clicks.get(clicks.size() - 1));
	}

	/**
	 * Answer of the newest ad request of this test: with two /sendreq.aspx requests so far it
	 * returns the second; with none, get(-1) throws.
	 */
	private Map<String, String> lastAnswer() {
		List<AdServer.Request> requests = received("/sendreq.aspx");
		return requests.get(requests.size() - 1).answer;
	}

	/**
	 * Keeps only the file name of a cached path; the argument must be a String or the cast throws.
	 */
	private static String file(Object path) {
		return new File((String) path).getName();
	}

	/**
	 * ShowPinInterstitial and ShowPinGeneric both open ViewerPinInterstitial, so they share this:
	 * open the started viewer, print what it shows, click the ad view and report the browser
	 * intent the click started.
	 */
	private void interstitial(String call) {
		ViewerPinInterstitial v = openInterstitial(nextActivity()).get();
		say(call + ": ViewerPinInterstitial shows offer " + lastAnswer().get("offer") + ", image "
				+ file(ReflectionHelpers.getField(v, "flname")) + ", with pin and info");
		((View) ReflectionHelpers.getField(v, "interstitial")).performClick();
		tapped(shadowOf(v).getNextStartedActivity());
	}

	@Test
	public void run() throws Exception {
		init("example-pub");
		say("Init: publisher " + FenbeMex.GetPubId() + ", SDK " + FenbeMex.GetVer() + ", screen "
				+ FenbeMex.Screen_Res_X + "x" + FenbeMex.Screen_Res_Y + " " + FenbeMex.Screen_DPI + ", "
				+ FenbeMex.Conn_Status + ", " + FenbeMex.Ip_Address + " in " + FenbeMex.User_Country + ", cached video "
				+ file(app.getSharedPreferences("com.fenbemex.sdk", 0).getString("FileVideo", "")));

		FenbeMex.ShowPinInterstitial();
		interstitial("ShowPinInterstitial");
		FenbeMex.ShowPinGeneric();
		interstitial("ShowPinGeneric");

		FenbeMex.ShowPinTwin();
		ViewerPinTwin twin = openTwin(nextActivity()).get();
		say("ShowPinTwin: ViewerPinTwin shows offers " + ViewerPinTwin.RxOfferId + " and " + ViewerPinTwin.RxOfferId2
				+ ", images " + file(ReflectionHelpers.getField(twin, "flname1")) + " and " + file(ReflectionHelpers.getField(twin, "flname2")));
		((View) ReflectionHelpers.getField(twin, "interstitial2")).performClick();
		tapped(shadowOf(twin).getNextStartedActivity());

		// The printed offer line adds the bar's description, download text and rating only when
		// lnktype is VideoBar.
		FenbeMex.ShowPinVideo();
		ViewerPinVideo video = openVideo(nextActivity());
		View player = ReflectionHelpers.getField(video, "mVideoView");
		Map<String, String> shown = lastAnswer();
		say("ShowPinVideo: ViewerPinVideo plays " + file(shadowOf((VideoView) player).getVideoPath()) + ", offer "
				+ shown.get("offer") + " (" + shown.get("lnktype") + ("VideoBar".equals(shown.get("lnktype"))
				? ": bar with " + shown.get("gendescr") + ", " + shown.get("download") + ", rating " + shown.get("rate") + ")" : ", no bar)"));
		// A touch-down at (1,1) on the player is what counts as a tap on the video.
		player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		tapped(shadowOf(video).getNextStartedActivity());

		ServiceController<PinNote> note = showNote(FenbeMex.PinNotePosition.TopRight);
		View overlay = overlays().get(0);
		// The stored PinNote counter minus one gives the image number, and even numbers are .gif,
		// odd .png: a stored 2 prints PinNote1.png, a stored 3 prints PinNote2.gif.
		int image = app.getSharedPreferences("com.fenbemex.sdk.params", 0).getInt("PinNote", 2) - 1;
		say("ShowPinNote(TopRight): overlay window at " + FenbeMex.PinNotePos + " (gravity 0x"
				+ Integer.toHexString(((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity) + "), offer "
				+ lastAnswer().get("offer") + ", image PinNote" + image + (image % 2 == 0 ? ".gif" : ".png"));
		// HidePinNote only asks Android to stop the service; taking that stop request and
		// destroying the service here is Android's part, and it removes the overlay.
		FenbeMex.HidePinNote();
		shadowOf(app).getNextStoppedService();
		note.destroy();
		say("HidePinNote: service stopped, overlay gone: " + overlays().isEmpty());

		// The banner opens no viewer, so the line waits for the request's task to finish and
		// prints the fields the server received.
		FenbeMex.ShowPinBanner();
		waitForRequest();
		List<AdServer.Request> requests = received("/sendreq.aspx");
		say("ShowPinBanner: the stand-in received " + requests.get(requests.size() - 1).fields + ", answered offer " + lastAnswer().get("offer"));
	}
}
