/*
 * Runs one scripted session in a fixed order. It waits until something accepts connections on port
 * 80, then starts the example activity and presses Load. It waits until both ads are ready and
 * presses Show. Next it builds the web activity the SDK asked for from the recorded intent and
 * presses Done in it. Last, it signals that the banner's page has finished loading. The helpers
 * either idle the main looper or search the view tree; no state is shared between them.
 */
package com.elmelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.elmelia.client.android.VDOAdObject;
import com.elmelia.client.android.VDOWebActivity;

/**
 * Plays the device for ExampleActivity under Robolectric (run by `mvn test -Pexample`): starts the
 * activities the SDK asks for, idles the main looper, tells the banner's WebView its page has
 * loaded and presses the buttons a user would. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleDevice {

	@Test
	public void run() throws Exception {
		// waitFor gives up after 1000 rounds without throwing, so the session goes on even if
		// nothing ever listens.
		waitFor(ExampleDevice::standInIsUp);
		ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		app.load.performClick();
		// the user waits for both ads; the banner's readiness is only inside the SDK
		VDOAdObject bannerAd = ReflectionHelpers.getField(app.banner, "adObject");
		waitFor(() -> app.interstitial.isAdReady() && bannerAd.isAdReady());
		app.show.performClick();
		// Zero time runs only the tasks already due, so work posted by the click is handled before
		// the started intent is read.
		idle(0);

		System.out.println("device: the SDK started an activity; the user reads the ad, then presses Done");
		Intent started = shadowOf(app).getNextStartedActivity();
		// Robolectric records startActivity calls but never creates the activity, so the device's
		// part is to build it from the intent.
		ActivityController<VDOWebActivity> ad = Robolectric.buildActivity(VDOWebActivity.class, started).setup();
		// Advances the looper clock 5 s so delayed tasks posted during setup run before the Done
		// button is searched for.
		idle(5000);
		find(ad.get().getWindow().getDecorView(), Button.class, "Done").performClick();
		idle(3000);
		// Robolectric does not run the later lifecycle steps after finish(), so a finishing
		// activity is taken through pause, stop and destroy here.
		if (ad.get().isFinishing()) {
			ad.pause().stop().destroy();
		}

		System.out.println("device: the banner's page has loaded");
		WebView page = find(app.banner, WebView.class, null);
		// Robolectric's WebView never loads a page and so never calls onPageFinished; the test
		// calls the registered client itself.
		shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
	}

	private static boolean standInIsUp() {
		// A successful connect means a listener is up; try-with-resources closes the socket at
		// once.
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round idles the main looper so results posted from background threads are
		// delivered, then sleeps 20 ms so those threads can progress.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static <T extends View> T find(View view, Class<T> type, String text) {
		// Depth-first and in child order; the first match wins, and null comes back when nothing
		// matches. A non-null text casts the view to Button, so text may only be given with a
		// Button type.
		if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
