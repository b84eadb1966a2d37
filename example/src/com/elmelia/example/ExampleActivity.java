/*
 * Initializes the ad SDK with a key and registers this activity for every ad event, then builds a
 * vertical layout with two buttons. Load requests an in-app ad, starts loading it with a timeout
 * argument of 3 and creates a standard banner view. Show displays the in-app ad if it reports
 * ready, then attaches the banner. Show reads the objects Load creates, so Load has to be pressed
 * first. Each listener callback only prints the event's name.
 */
package com.elmelia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elmelia.client.android.VDO;
import com.elmelia.client.android.VDOAdObject;
import com.elmelia.client.android.VDOBannerView;

/** A host app: initializes the SDK, prints its events, shows an in-app interstitial and a banner. */
public class ExampleActivity extends Activity implements VDO.AdEventListener {
	LinearLayout layout;
	Button load, show;
	VDOAdObject interstitial;
	VDOBannerView banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize comes before setListener and before any request; ChecksTest expects requests
		// made before initialize to return null.
		VDO.initialize("example-api-key", this);
		VDO.setListener(this);

		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		load = new Button(this);
		load.setText("Load ads");
		load.setOnClickListener(v -> {
			interstitial = VDO.requestInApp(this);
			interstitial.loadAd(3);
			banner = new VDOBannerView(this, VDO.STANDARD_BANNER, 0);
		});
		show = new Button(this);
		show.setText("Show ads");
		show.setOnClickListener(v -> {
			if (interstitial.isAdReady()) {
				interstitial.displayAd();
			}
			layout.addView(banner);
		});
		layout.addView(load);
		layout.addView(show);
		setContentView(layout);
	}

	private static void print(String event) {
		System.out.println("event: " + event);
	}

	public void displayedBanner(VDOBannerView v) { print("displayedBanner"); }
	public void noBanner(VDOBannerView v) { print("noBanner"); }
	public void playedInApp(VDOAdObject o) { print("playedInApp"); }
	public void playedPreApp(VDOAdObject o) { print("playedPreApp"); }
	public void noInApp(VDOAdObject o) { print("noInApp"); }
	public void noPreApp(VDOAdObject o) { print("noPreApp"); }
	public void bannerTapStarted(VDOBannerView v) { print("bannerTapStarted"); }
	public void bannerTapEnded(VDOBannerView v) { print("bannerTapEnded"); }
	public void interstitialWillShow(VDOAdObject o) { print("interstitialWillShow"); }
	public void interstitialDidDismiss(VDOAdObject o) { print("interstitialDidDismiss"); }
}
