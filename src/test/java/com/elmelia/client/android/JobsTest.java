/*
 * Runs the SDK against one local ad network shared by the whole class, with replies sent without
 * delay. Before each test it waits for the settings and trackers that initialize fetches. Each
 * test drives the SDK through public calls. It then checks what the server logged, such as paths,
 * query parameters and TLS, together with the ordered listener events and the views the SDK
 * builds.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class JobsTest extends SdkTestCase {
	/**
	 * A class rule starts the server once for all tests, so its lines accumulate; saw() matches
	 * lines from earlier tests too.
	 */
	@ClassRule
	public static final AdNetwork network = new AdNetwork(0);

	@Before
	public void settings() {
		awaitSettings();
	}

	@Test
	public void initializeReadsSettingsAndBuildsTrackers() throws Exception {
		assertEquals("Sponsored by the stand-in", AdHelper.getAdTitle());
		assertEquals(1, AdHelper.getCloseButtonLocation());
		assertEquals(0, AdHelper.getBarLocation());
		assertEquals(1, AdHelper.getAnimationId());
		assertEquals(0.8, AdHelper.getAlpha(), 0);
		assertEquals(2, AdHelper.getSkipAfter());
		assertEquals(3.0, AdHelper.getAdTimeout(), 0);

		// Trackers are stored per measure type with [vdo_ts] and [vdo_sign] left in, for
		// replacePlaceholders and signUrl to fill.
		Map<?, ?> inapp = (Map<?, ?>) PlistStore.lookup("inapptracker");
		assertEquals("https://serve.adhost.example/adserver/track.php?m=ato&at=inapp&di=NO_ID_FROM_ANDROID"
				+ "&ak=" + API_KEY + "&ts=[vdo_ts]&t=[vdo_sign]", inapp.get(Elmelia.MeasureType.ato));

		// the settings request is signed with the MD5 of its query before "&t="
		String request = network.lines.stream().filter(l -> l.contains("appResolver.php")).findFirst().get();
		// The query runs from after '?' up to '&t='; for "?a=1&ak=K&t=H HTTP" it is "a=1&ak=K".
		String query = request.substring(request.indexOf('?') + 1, request.indexOf("&t="));
		assertTrue(request.contains("ak=" + API_KEY + "&"));
		// The MD5 covers the query with a fixed suffix appended. The trailing space ensures the
		// whole t value matched, since the logged line continues.
		assertTrue(request.contains("&t=" + md5(query + "SIGNING_SALT_PLACEHOLDER") + " "));
		assertTrue(request, request.endsWith(" over TLS"));
	}

	/**
	 * %032x keeps leading zeros that a plain hex conversion of the BigInteger would drop; a digest
	 * starting with byte 0x0a prints as "0a". getBytes uses the platform default charset.
	 */
	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
		return String.format("%032x", new BigInteger(1, digest));
	}

	@Test
	public void inAppLoadsThenDisplaysAndCloseAdClosesIt() {
		VDOAdObject ad = VDO.requestInApp(app);
		// Success comes back at once; readiness follows from a background fetch, hence the await.
		assertEquals(VDO.VDO_API_SUCCESS, ad.loadAd(3));
		await(ad::isAdReady);
		assertTrue(network.saw("adFormat=inappvideo&ak=" + API_KEY));
		assertTrue(network.lines.stream().anyMatch(l -> l.contains("di=NO_ID_FROM_ANDROID&os=") && l.endsWith(" over TLS")));
		// Loading alone reports nothing; the first event comes when the ad is shown.
		assertTrue(events.isEmpty());

		ad.displayAd();
		ActivityController<VDOWebActivity> controller = startedWebActivity();
		idleFor(3000);
		ElmeliaAdView view = (ElmeliaAdView) controller.get().findViewById(1232);
		assertTrue(shadowOf(view.webView).getLastLoadDataWithBaseURL().data.contains("Stand-in ad"));
		assertTrue(ad.isAdPlaying());

		// closeAd finishes the activity; the expected order is will-show, dismiss, then played.
		VDO.closeAd();
		endIfFinishing(controller);
		assertEquals(Arrays.asList("interstitialWillShow", "interstitialDidDismiss", "playedInApp"), events);
	}

	@Test
	public void aplTrackerWhenAnotherLinearAdIsAskedForWhileOneShows() {
		VDOAdObject first = VDO.requestInApp(app);
		first.loadAd(3);
		await(first::isAdReady);
		first.displayAd();
		startedWebActivity();

		VDOAdObject second = VDO.requestInApp(app);
		second.loadAd(3);
		await(second::isAdReady);
		// The first ad's activity is still open, so this display is expected to give noInApp and
		// an apl tracker request.
		second.displayAd();
		await(() -> network.saw("m=apl&at="));
		assertEquals(Arrays.asList("interstitialWillShow", "noInApp"), events);
	}

	@Test
	public void bannerShowsAdAndTapOpensLandingPageUntilBack() {
		VDOBannerView banner = new VDOBannerView(app, VDO.STANDARD_BANNER, 0);
		VDOAdObject adObject = ReflectionHelpers.getField(banner, "adObject");
		// The banner starts loading on construction; its ad object is private, so readiness is
		// read by reflection.
		await(adObject::isAdReady);
		assertTrue(network.saw("adFormat=vdobanner"));
		// STANDARD_BANNER is expected to ask for 320X48, and the constructor's last argument 0 to
		// appear as locbot=0.
		assertTrue(network.saw("&bannerSize=320X48&locbot=0"));

		Activity host = Robolectric.setupActivity(Activity.class);
		host.setContentView(banner);
		WebView page = ((ElmeliaAdView) banner.findViewById(1233)).webView;
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Stand-in ad"));
		// Robolectric never finishes a load, so the client is told by hand; displayedBanner is
		// expected only after this.
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
		assertEquals(Arrays.asList("displayedBanner"), events);

		String landing = "http://serve.adhost.example/landing.html";
		// A touch-up followed by a navigation is expected to count as a tap. It opens the landing
		// page in a new VDOWebActivity, without the bridge, and marks the banner expanded.
		page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		page.loadUrl(landing);
		ActivityController<VDOWebActivity> controller = startedWebActivity();
		idleFor(3000);
		ElmeliaAdView expanded = (ElmeliaAdView) controller.get().findViewById(1232);
		assertEquals(landing, shadowOf(expanded.webView).getLastLoadedUrl());
		assertNull(shadowOf(expanded.webView).getJavascriptInterface("Elmelia"));
		assertTrue(banner.isBannerExpanded());

		long now = SystemClock.uptimeMillis();
		// Back in the expanded page is expected to close it and report bannerTapEnded.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		endIfFinishing(controller);
		assertFalse(banner.isBannerExpanded());
		assertEquals(Arrays.asList("displayedBanner", "bannerTapStarted", "bannerTapEnded"), events);
	}
}
