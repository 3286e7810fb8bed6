/*
 * Checks what Init does: it keeps the publisher id, looks up the IP once, and asks for a video
 * offer with the device's connection, country and IP. It then stores the offer and a video file
 * that exists.
 */
package com.fenbemex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class InitTest extends SdkTestBase {

	@Test
	public void initReadsDeviceLooksUpIpAndCachesVideo() {
		init();
		assertEquals("pub-1", FenbeMex.GetPubId());
		assertEquals("1.3.9", FenbeMex.GetVer());
		SharedPreferences prefs = app.getSharedPreferences("com.fenbemex.sdk", 0);

		// Exactly one IP lookup per init.
		assertEquals(1, received("/json").size());
		AdServer.Request cache = received("/sendreqcache.aspx").get(0);
		assertEquals("pub-1", cache.fields.get("pubid"));
		assertEquals("WIFI", cache.fields.get("conn"));
		assertEquals("IT", cache.fields.get("country"));
		assertEquals("127.0.0.1", cache.fields.get("ip"));
		assertEquals(cache.answer.get("offer"), prefs.getString("Rx_Offer", ""));
		assertTrue(new File(prefs.getString("FileVideo", "")).exists());
	}

	@Test
	public void videoSentWithNoLengthIsCachedWhole() throws Exception {
		// The property makes AdServer send the video without a length; it is cleared in finally so
		// other tests get normal replies.
		System.setProperty("adserver.chunked", "true");
		try {
			init();
		} finally {
			System.clearProperty("adserver.chunked");
		}
		// The served file name is taken after the last slash and compared byte for byte with the
		// art file, proving the whole video was cached.
		String served = received(".mp4").get(0).path;
		File video = new File(app.getSharedPreferences("com.fenbemex.sdk", 0).getString("FileVideo", ""));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/adserver/art", served.substring(served.lastIndexOf('/') + 1))),
				Files.readAllBytes(video.toPath()));
	}
}
