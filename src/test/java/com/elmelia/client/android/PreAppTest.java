/*
 * Shows a pre-app ad over a splash bitmap, against a server that holds each reply 2000 ms. The web
 * activity is built from the started intent while the ad is still on its way. The test then waits
 * for the ad view, checks the served page, presses Done and expects the will-show, dismiss and
 * played events in that order.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PreAppTest extends SdkTestCase {
	// held so that the ad arrives after the splash is up, as on a device
	@ClassRule
	public static final AdNetwork network = new AdNetwork(2000);

	@Test
	public void splashThenAdPageThenDoneClosesIt() {
		awaitSettings();
		VDOAdObject ad = VDO.requestPreApp(app);
		Bitmap splash = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// The timeout of 3 exceeds the 2 s hold, so the ad is expected to arrive rather than time
		// out.
		assertEquals(VDO.VDO_API_SUCCESS, ad.loadAndDisplayAd(splash, 3));
		ActivityController<VDOWebActivity> controller = startedWebActivity();
		InterstitialActivity helper = (InterstitialActivity) controller.get().helper;
		assertNotNull(helper.splashView);
		// While the reply is held, the splash is expected attached and VDO.handler set.
		assertTrue(helper.splashView.getParent() != null && VDO.handler != null);

		// The ad view appears only after the held reply lands, so this waits for it before idling
		// 3 s.
		await(() -> controller.get().findViewById(1232) != null);
		idleFor(3000);
		ElmeliaAdView view = (ElmeliaAdView) controller.get().findViewById(1232);
		assertTrue(shadowOf(view.webView).getLastLoadDataWithBaseURL().data.contains("<h1>Stand-in ad</h1>"));
		assertTrue(network.saw("adFormat=preappvideo"));

		view.doneButton.performClick();
		endIfFinishing(controller);
		assertEquals(Arrays.asList("interstitialWillShow", "interstitialDidDismiss", "playedPreApp"), events);
	}
}
