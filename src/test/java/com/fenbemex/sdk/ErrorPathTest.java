package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathTest {

	@Test
	public void noGoogleServicesShowsToastAndStartsNoViewer() {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		FenbeMex.ctx = app;
		FenbeMex.GoogleID = "0";
		FenbeMex.ShowPinInterstitial();
		assertEquals("Google Services not found!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
