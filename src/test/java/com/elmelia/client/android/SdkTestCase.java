package com.elmelia.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the host app and the device: initializes the SDK and records every event it reports. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
	static final String API_KEY = "test-api-key";
	final List<String> events = new ArrayList<>();
	Application app;

	@Before
	public void initializeSdk() {
		app = RuntimeEnvironment.getApplication();
		// The SDK's statics outlive a test; start each one as a freshly launched host app would.
		VDO.isInitialized = false;
		VDO.currentAd = null;
		VDO.currentBanner = null;
		VDO.handler = null;
		VDO.debugMode = false;
		// a linear ad of an earlier test would still count as showing
		PlistStore.setString("kTempLinearAds", null);
		VDO.initialize(API_KEY, app);
		VDO.setListener(new VDO.AdEventListener() {
			public void displayedBanner(VDOBannerView v) { events.add("displayedBanner"); }
			public void noBanner(VDOBannerView v) { events.add("noBanner"); }
			public void playedInApp(VDOAdObject o) { events.add("playedInApp"); }
			public void playedPreApp(VDOAdObject o) { events.add("playedPreApp"); }
			public void noInApp(VDOAdObject o) { events.add("noInApp"); }
			public void noPreApp(VDOAdObject o) { events.add("noPreApp"); }
			public void bannerTapStarted(VDOBannerView v) { events.add("bannerTapStarted"); }
			public void bannerTapEnded(VDOBannerView v) { events.add("bannerTapEnded"); }
			public void interstitialWillShow(VDOAdObject o) { events.add("interstitialWillShow"); }
			public void interstitialDidDismiss(VDOAdObject o) { events.add("interstitialDidDismiss"); }
		});
	}

	/** Waits for the settings and trackers that initialize fetches from the ad network. */
	static void awaitSettings() {
		await(() -> PlistStore.getDict("chsettings") != null && PlistStore.lookup("natracker") != null);
	}

	/** Idles the main looper until the condition holds; fetches run on threads of their own. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Builds the VDOWebActivity that the SDK started, as the device would, and lets it settle. */
	ActivityController<VDOWebActivity> startedWebActivity() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<VDOWebActivity> controller = Robolectric.buildActivity(VDOWebActivity.class, intent).setup();
		idleFor(100);
		return controller;
	}

	/** The device's part once the SDK finishes its activity: the rest of the lifecycle. */
	static void endIfFinishing(ActivityController<VDOWebActivity> controller) {
		idleFor(3000);
		if (controller.get().isFinishing()) {
			controller.pause().stop().destroy();
		}
	}
}
