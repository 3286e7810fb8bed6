package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.content.Intent;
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
		List<AdServer.Request> reqs = received("/sendreq.aspx");
		assertEquals(2, reqs.size());
		assertNotEquals(reqs.get(0).answer.get("offer"), reqs.get(1).answer.get("offer"));

		ActivityController<ViewerPinTwin> c = Robolectric.buildActivity(ViewerPinTwin.class, start).setup();
		ViewerPinTwin v = c.get();
		waitFor(() -> ReflectionHelpers.getField(v, "interstitial2") != null);
		View first = ReflectionHelpers.getField(v, "interstitial");
		View second = ReflectionHelpers.getField(v, "interstitial2");
		assertTrue(first.isShown() && second.isShown());
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) ReflectionHelpers.getField(v, "adsLayout")).getOrientation());

		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) ReflectionHelpers.getField(v, "adsLayout")).getOrientation());
		second = ReflectionHelpers.getField(v, "interstitial2");
		assertTrue(second.isShown());

		second.performClick();
		assertEquals(reqs.get(1).answer.get("lnktrk"), shadowOf(v).getNextStartedActivity().getDataString());
		waitFor(() -> AdServer.clicks().contains(reqs.get(1).answer.get("reqid")));
		assertTrue(v.isFinishing());
	}
}
