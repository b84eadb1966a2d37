/*
 * Each test provokes one refusal or failure through public SDK calls. It then checks the return
 * code, the events SdkTestCase recorded in order, and that no activity was started. Most tests
 * need no server because the SDK is expected to answer before reaching one.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** What a host app can trip; only the timeout test starts the ad network, itself. */
public class ChecksTest extends SdkTestCase {

	@Test
	public void timeoutBelowTheAdTimeoutIsRefused() {
		VDOAdObject ad = VDO.requestPreApp(app);
		// Half a unit under the configured ad timeout: 2.5 with the 3.0 that JobsTest expects
		// after settings load.
		double tooShort = AdHelper.getAdTimeout() - 0.5;
		assertEquals(VDO.VDO_API_INCORRECT_TIMEOUT, ad.loadAd(tooShort));
		assertEquals(VDO.VDO_API_INCORRECT_TIMEOUT, ad.loadAndDisplayAd(null, tooShort));
		assertTrue(events.isEmpty());
	}

	@Test
	public void requestsBeforeInitializeReturnNull() {
		// SdkTestCase already ran initialize, so only the flag is reset to act as a host that
		// never called it.
		VDO.isInitialized = false;
		assertNull(VDO.requestPreApp(app));
		assertNull(VDO.requestInApp(app));
	}

	@Test
	public void offlineGivesNoAd() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is Robolectric's way of reporting no connection. Both failures are
		// expected without idling, pre-app first.
		shadowOf(cm).setActiveNetworkInfo(null);
		VDO.requestPreApp(app).loadAndDisplayAd(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 3);
		VDO.requestInApp(app).loadAd(3);
		assertEquals(Arrays.asList("noPreApp", "noInApp"), events);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bannerAttachedWithoutAReadyAdGivesNoBanner() {
		VDOBannerView banner = new VDOBannerView(app, VDO.RECTANGLE_BANNER, 1);
		// Attaching the view is expected to report noBanner when no ad is ready, and to add no
		// children.
		Robolectric.setupActivity(Activity.class).setContentView(banner);
		assertEquals(Arrays.asList("noBanner"), events);
		assertEquals(0, banner.getChildCount());
		// a size of no known banner keeps the view's own layout params
		assertNull(new VDOBannerView(app, "468x60", 1).getLayoutParams());
	}

	@Test
	public void displayAdWithNothingLoadedGivesNoInApp() {
		VDO.requestInApp(app).displayAd();
		assertEquals(Arrays.asList("noInApp"), events);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bannerMadeBeforeInitializeStaysInvisibleWhenAttached() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With default preferences cleared, the banner is expected to stay invisible, empty and
		// silent once attached.
		prefs.edit().clear().commit();
		VDOBannerView banner = new VDOBannerView(app, VDO.STANDARD_BANNER, 0);
		Robolectric.setupActivity(Activity.class).setContentView(banner);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals(0, banner.getChildCount());
		assertTrue(events.isEmpty());
	}

	@Test
	public void adHeldPastTheTimeoutSendsAtoAndShowsNothing() throws Exception {
		// A quick server supplies settings and trackers first. The slow one then holds each reply
		// 4000 ms, longer than the timeout of 3 given below.
		try (AdNetwork quick = new AdNetwork(0).start()) {
			// the settings (and so the trackers) come first, as the settings fetch has a 3 s limit
			VDO.isInitialized = false;
			VDO.initialize(API_KEY, app);
			awaitSettings();
		}
		try (AdNetwork slow = new AdNetwork(4000).start()) {
			VDOAdObject ad = VDO.requestPreApp(app);
			ad.loadAndDisplayAd(null, 3);
			// The ato tracker is the expected sign of the timeout. Its query must end with a
			// numeric ts and a 32-hex-digit t, and the request must arrive over TLS.
			await(() -> slow.saw("/adserver/track.php?m=ato&at=preapp&di=NO_ID_FROM_ANDROID&ak=" + API_KEY + "&ts="));
			String tracker = slow.lines.stream().filter(l -> l.contains("m=ato")).findFirst().get();
			assertTrue(tracker, tracker.matches("GET \\S+&ts=\\d+&t=[0-9a-f]{32} HTTP/1.1 over TLS"));
			// The failure event comes from a background thread, so the test waits for it before
			// checking that nothing is ready or started.
			await(() -> events.size() > 0);
			assertFalse(ad.isAdReady());
			assertEquals(Arrays.asList("noPreApp"), events);
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}
}
