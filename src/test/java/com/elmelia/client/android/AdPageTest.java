/*
 * Starts VDOWebActivity directly with a hand-built intent: inline HTML, the interstitial format,
 * no click and the in-app ad code. The ad view inside it is then driven through its WebViewClient.
 * Before each test, openAdPage stores a new in-app ad object in VDO.currentAd, builds the activity
 * and advances the looper. It then keeps the view and its client for the test. Links are fed to
 * shouldOverrideUrlLoading by hand, and hand-offs are read as intents started from the activity's
 * shadow.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The ad page in VDOWebActivity, opened with the extras AdController sends; no ad network runs. */
public class AdPageTest extends SdkTestCase {
	private ActivityController<VDOWebActivity> controller;
	private ElmeliaAdView view;
	private WebViewClient client;

	@Before
	public void openAdPage() {
		VDO.currentAd = VDO.requestInApp(app);
		Intent intent = new Intent(app, VDOWebActivity.class)
				.putExtra("AdData", "<html><head></head><body>ad</body></html>")
				.putExtra("FormatType", "interstitial")
				.putExtra("isClick", "0")
				.putExtra("adCode", VDO.AD_TYPE_IN_APP_VIDEO);
		controller = Robolectric.buildActivity(VDOWebActivity.class, intent).setup();
		// Advances the looper clock 3 s so tasks posted or delayed during creation have run before
		// the view is looked up.
		idleFor(3000);
		view = (ElmeliaAdView) controller.get().findViewById(1232);
		client = shadowOf(view.webView).getWebViewClient();
	}

	@Test
	public void pageScriptReachesTheBridgeUnderItsRegisteredName() {
		assertTrue(shadowOf(view.webView).getJavascriptInterface("Elmelia") instanceof JsBridge);
		String page = shadowOf(view.webView).getLastLoadDataWithBaseURL().data;
		// The injected script calls Elmelia.loaded(), which only works because the bridge is
		// registered under that same name.
		assertTrue(page, page.contains("addListener2('ivdoAdLoaded',function(){Elmelia.loaded();},false);"));
	}

	@Test
	public void linksSwitchBetweenOverlayAndBottomBar() {
		// 2 is the state expected for a page opened without the transparent-view extra. A link
		// whose query says vdotransparentview=true switches it to 1 and loads in the same WebView
		// without the bridge. A link saying false switches it back.
		assertEquals(2, view.state);
		client.shouldOverrideUrlLoading(view.webView, "http://ad.example/next?a=1&vdotransparentview=true");
		assertEquals(1, view.state);
		assertEquals("http://ad.example/next?a=1&vdotransparentview=true", shadowOf(view.webView).getLastLoadedUrl());
		assertNull(shadowOf(view.webView).getJavascriptInterface("Elmelia"));
		client.shouldOverrideUrlLoading(view.webView, "http://ad.example/other?vdotransparentview=false");
		assertEquals(2, view.state);
	}

	@Test
	public void appLinksHandOffIntents() {
		// tel, mailto and geo links are each expected inside a chooser whose EXTRA_INTENT carries
		// the matching action and the link as data.
		client.shouldOverrideUrlLoading(view.webView, "tel:123");
		assertHandedOff(Intent.ACTION_DIAL, "tel:123");
		client.shouldOverrideUrlLoading(view.webView, "mailto:a@b.example");
		assertHandedOff(Intent.ACTION_SENDTO, "mailto:a@b.example");
		client.shouldOverrideUrlLoading(view.webView, "geo:0,0?q=park");
		assertHandedOff(Intent.ACTION_VIEW, "geo:0,0?q=park");

		// sms is expected without a chooser: the number moves into the address extra and the type
		// is set.
		client.shouldOverrideUrlLoading(view.webView, "sms:555");
		Intent sms = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("555", sms.getStringExtra("address"));
		assertEquals("vnd.android-dir/mms-sms", sms.getType());

		// Robolectric's MimeTypeMap starts empty, so mp4 is registered for the video link to be
		// recognised. The activity is expected to stay open after the hand-off.
		shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
		client.shouldOverrideUrlLoading(view.webView, "http://ad.example/clip.mp4");
		Intent video = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("video/mp4", video.getType());
		assertEquals("http://ad.example/clip.mp4", video.getDataString());
		assertFalse(controller.get().isFinishing());
	}

	private void assertHandedOff(String action, String uri) {
		// A missing chooser or wrapped intent ends in a NullPointerException rather than an
		// assertion message.
		Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(action, target.getAction());
		assertEquals(uri, target.getDataString());
	}

	@Test
	public void overlayCloseButtonWearsTheServedImageAndClosesTheAd() throws Exception {
		try (AdNetwork network = new AdNetwork(0).start()) {
			// Cleared so that the width checked below comes from the image loaded in this run.
			VDO.errorBitmap = null;
			// Reopens with the setup intent plus vdoTransparentView=true, so the view starts in
			// state 1 and is found under 1233.
			controller = Robolectric.buildActivity(VDOWebActivity.class, new Intent(controller.getIntent())
					.putExtra("vdoTransparentView", "true")).setup();
			idleFor(100);
			view = (ElmeliaAdView) controller.get().findViewById(1233);
			// the loader sets errorBitmap, then hands the image to the main thread
			Handler images = ReflectionHelpers.getField(view, "imageHandler");
			// Waits until message 1 is queued on the view's private image handler, then idles 3 s
			// so it is handled.
			await(() -> images.hasMessages(1));
			idleFor(3000);
			assertEquals(1, view.state);
			assertTrue(network.saw("GET /dev/images/closeButton.png"));
			// The close button is expected to be the view's last child, sized to the loaded
			// image's width.
			Button close = (Button) view.getChildAt(view.getChildCount() - 1);
			assertEquals(VDO.errorBitmap.getWidth(), close.getLayoutParams().width);
			close.performClick();
			// The click only finishes the activity; endIfFinishing runs the rest of the lifecycle
			// so isDestroyed can turn true.
			endIfFinishing(controller);
			assertTrue(controller.get().isDestroyed());
		}
	}

	@Test
	public void gotoappClosesTheAd() {
		// The gotoapp: scheme is expected to close the ad and report interstitialDidDismiss.
		client.shouldOverrideUrlLoading(view.webView, "gotoapp:");
		endIfFinishing(controller);
		assertTrue(controller.get().isDestroyed());
		assertTrue(events.contains("interstitialDidDismiss"));
		// a close-button image that arrives after the ad closed is dropped
		view.onBitmapLoaded("closeButton.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 8, 8);
		// Delivers the late image; the test passes as long as nothing throws.
		idleFor(0);
	}

	@Test
	public void backGoesBackInThePageBeforeItCloses() {
		// With history, back steps the WebView back once and keeps the activity open. Without
		// history, back closes the activity.
		shadowOf(view.webView).setCanGoBack(true);
		pressBack();
		assertFalse(controller.get().isFinishing());
		assertEquals(1, shadowOf(view.webView).getGoBackInvocations());
		shadowOf(view.webView).setCanGoBack(false);
		pressBack();
		endIfFinishing(controller);
		assertTrue(controller.get().isDestroyed());
	}

	private void pressBack() {
		long now = SystemClock.uptimeMillis();
		// Sends a back key-down straight to onKeyDown, then idles 1 s for any work it posts.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		idleFor(1000);
	}
}
