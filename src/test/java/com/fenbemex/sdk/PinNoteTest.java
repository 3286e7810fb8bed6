package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class PinNoteTest extends SdkTestBase {

	/** The overlay windows: the views added to the window manager as TYPE_PHONE. */
	private List<View> overlays() {
		List<View> found = new ArrayList<>();
		for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE) found.add(view);
		}
		return found;
	}

	/** Plays Android's part: starts the service that the SDK asked for. */
	private ServiceController<PinNote> show(String position) {
		FenbeMex.ShowPinNote(position);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(PinNote.class.getName(), start.getComponent().getClassName());
		return Robolectric.buildService(PinNote.class, start).create();
	}

	/** Plays Android's part when the SDK stops the service. */
	private void hide(ServiceController<PinNote> note) {
		assertEquals(PinNote.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		note.destroy();
		assertTrue(overlays().isEmpty());
	}

	private int gravity() {
		return ((WindowManager.LayoutParams) overlays().get(0).getLayoutParams()).gravity;
	}

	@Test
	public void noteShowsAtPositionWithImagesInTurnAndHides() {
		init();
		ServiceController<PinNote> note = show(FenbeMex.PinNotePosition.TopRight);
		assertEquals("PinNote", received("/sendreq.aspx").get(0).fields.get("adtype"));
		assertEquals(1, overlays().size());
		assertEquals(Gravity.TOP | Gravity.RIGHT, gravity());
		assertEquals(1, received("/PinNote1.png").size());
		FenbeMex.HidePinNote();
		hide(note);

		note = show(FenbeMex.PinNotePosition.BottomLeft);
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, gravity());
		assertTrue(app.getFileStreamPath("PinNote2.gif").exists());
		FenbeMex.HidePinNote();
		hide(note);
	}

	@Test
	public void unknownPositionGivesOneOfTheFive() {
		init();
		show("Middle");
		List<Integer> five = Arrays.asList(Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
				Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER);
		assertTrue(five.contains(gravity()));
	}

	@Test
	public void tapReportsOpensLinkAndHides() {
		init();
		ServiceController<PinNote> note = show(FenbeMex.PinNotePosition.Center);
		AdServer.Request req = received("/sendreq.aspx").get(0);
		ViewGroup root = (ViewGroup) overlays().get(0);
		View image = root.getChildAt(0);
		assertEquals(View.GONE, root.getChildAt(1).getVisibility());
		waitFor(() -> root.getChildAt(1).getVisibility() == View.VISIBLE);
		image.performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertNotNull(browser);
		assertEquals(req.answer.get("lnktrk"), browser.getDataString());
		assertFalse(PinNote.viewstate);
		hide(note);
		waitFor(() -> AdServer.clicks().contains(req.answer.get("reqid")));
	}
}
