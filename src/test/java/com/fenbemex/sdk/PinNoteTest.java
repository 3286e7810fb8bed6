/*
 * Checks the PinNote overlay service. It is placed by the chosen position and uses the note images
 * in turn, and hiding stops it. An unknown position still gives a valid gravity. A tap reports the
 * click, opens the link and hides the note. Missing art makes the service stop itself, and a note
 * that got no answer does not block the next one.
 */
package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Intent;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class PinNoteTest extends SdkTestBase {

	/** Plays Android's part when the SDK stops the service. */
	private void hide(ServiceController<PinNote> note) {
		assertEquals(PinNote.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		note.destroy();
		assertTrue(overlays().isEmpty());
	}

	/**
	 * Gravity of the first overlay window; there must be at least one.
	 */
	private int gravity() {
		return ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).gravity;
	}

	@Test
	public void noteShowsAtPositionWithImagesInTurnAndHides() {
		init();
		ServiceController<PinNote> note = showNote(FenbeMex.PinNotePosition.TopRight);
		assertEquals("PinNote", received("/sendreq.aspx").get(0).fields.get("adtype"));
		assertEquals(1, overlays().size());
		assertEquals(Gravity.TOP | Gravity.RIGHT, gravity());
		// The first note fetches PinNote1.png; the second note uses PinNote2.gif, so the images
		// alternate between calls.
		assertEquals(1, received("/PinNote1.png").size());
		FenbeMex.HidePinNote();
		hide(note);

		note = showNote(FenbeMex.PinNotePosition.BottomLeft);
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, gravity());
		assertTrue(app.getFileStreamPath("PinNote2.gif").exists());
		FenbeMex.HidePinNote();
		hide(note);
	}

	@Test
	public void unknownPositionGivesOneOfTheFive() {
		init();
		// "Middle" is not a known position; the check only requires one of the five gravities.
		showNote("Middle");
		List<Integer> five = Arrays.asList(Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
				Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER);
		assertTrue(five.contains(gravity()));
	}

	@Test
	public void tapReportsOpensLinkAndHides() {
		init();
		ServiceController<PinNote> note = showNote(FenbeMex.PinNotePosition.Center);
		AdServer.Request req = received("/sendreq.aspx").get(0);
		ViewGroup root = (ViewGroup) overlays().get(0);
		// Child 0 of the overlay root is the ad image and child 1 the close control, which starts
		// GONE and appears later.
		View image = root.getChildAt(0);
		assertEquals(View.GONE, root.getChildAt(1).getVisibility());
		waitFor(() -> root.getChildAt(1).getVisibility() == View.VISIBLE);
		image.performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertNotNull(browser);
		assertEquals(req.answer.get("lnktrk"), browser.getDataString());
		// After the tap viewstate is false and the service has asked to be stopped, which hide
		// then plays out.
		assertFalse(PinNote.viewstate);
		hide(note);
		waitFor(() -> AdServer.clicks().contains(req.answer.get("reqid")));
	}

	@Test
	public void missingImageOrCloseImageStopsTheNote() {
		init();
		// A 404 for the note image makes the service stop itself and add no overlay.
		withoutImages("", "PinNote1.png", () -> {
			ServiceController<PinNote> note = showNote(FenbeMex.PinNotePosition.Center);
			assertTrue(shadowOf(note.get()).isStoppedBySelf());
			assertTrue(overlays().isEmpty());
			note.destroy(); // as Android does
		});
		// A deleted cached close image plus a 404 for its art has the same effect.
		withoutImages("btclose.png", "Close_PinNote.png", () -> {
			ServiceController<PinNote> note = showNote(FenbeMex.PinNotePosition.Center);
			assertTrue(shadowOf(note.get()).isStoppedBySelf());
			assertTrue(overlays().isEmpty());
		});
	}

	@Test
	public void noteThatGotNoAnswerLetsTheNextThrough() throws Exception {
		init();
		withOffers("", () -> {
			FenbeMex.ShowPinNote(FenbeMex.PinNotePosition.Center);
			waitForRequest();
		});
		wifi(NetworkInfo.State.DISCONNECTED);
		FenbeMex.ShowPinNote(FenbeMex.PinNotePosition.Center);
		wifi(NetworkInfo.State.CONNECTED);
		showNote(FenbeMex.PinNotePosition.Center);
		assertEquals(1, overlays().size());
	}
}
