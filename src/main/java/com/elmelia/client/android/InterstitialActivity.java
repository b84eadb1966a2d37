/*
 * Runs an interstitial or banner-expansion ad inside a host Activity that KeyHandler passes in.
 * prepare sets the window to full screen, then after a short delay showSplash either shows the ad
 * at once from the intent extras, or shows a loading image and waits for VDO.handler to receive
 * the ad bundle. ElmeliaAdView reports back through onResult and onVisibilityChanged. Finishing
 * records whether the ad played, and stop turns that into VDO callbacks through
 * AdHelper.dispatchAdEvent.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

final class InterstitialActivity extends KeyHandler implements ElmeliaAdView.AdCallback {
	private boolean played;

	ImageView splashView;

	Activity activity;
	private ElmeliaAdView interstitial;

	InterstitialActivity(Activity activity, String adData, int mode) {
		super(activity, adData, mode);

		this.activity = activity;
	}

	/**
	 * Static, so it stays true across instances once any interstitial has finished.
	 */
	static boolean finished = false;

	@Override
	void prepare() {
		// Window features must be requested before any content view is set, which is why this runs
		// before showSplash.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public final void run() {
				showSplash();
			}
		}, 100);
	}

	void showSplash() {
		
		// Debug mode is used once: it is reset here and the activity closes as not played.
		if (VDO.debugMode) {
			VDO.debugMode = false;
			onVisibilityChanged(false);
			return;
		}
		String show = null;
		Bundle bundle = activity.getIntent().getExtras();
		show = (String) bundle.get("startWithSplash");
		if (show != null && show.equals("1")) {
			// The shared loading bitmap is shown full screen and VDO's reference to it is dropped.
			// The handler installed below replaces the splash once the download side sends a
			// message.
			splashView = new ImageView(activity.getApplicationContext());
			splashView.setImageBitmap(VDO.loadingBitmap);
			splashView.setScaleType(ImageView.ScaleType.FIT_XY);
			VDO.loadingBitmap = null;
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			splashView.setLayoutParams(rp);
			splashView.setBackgroundColor(0xffff0000);
			activity.setContentView(splashView);
			VDO.handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 5 delivers the ad bundle in msg.obj, 6 continues without one
					switch (msg.what) {
					case 5:
					case 6:
						if (msg.what == 6) {
							// Message 6 means no ad arrived. A new playlist download starts unless
							// one is already in progress, and showInterstitial(null) then closes
							// the activity as not played.
							if (!VDO.initInProgress.get()) {
								PlaylistDownloader.start(
										activity.getApplicationContext(),
										VDO.getApiKey(activity
												.getApplicationContext()));
							}
							splashView.setVisibility(View.GONE);
							showInterstitial(null);
							break;
						}
						splashView.setVisibility(View.GONE);
						Bundle bundle = (Bundle) msg.obj;
						showInterstitial(bundle);
						break;
					}
				}
			};
		} else {
			showInterstitial(bundle);
		}
	}

	/**
	 * A null bundle closes the activity as not played. Only a "FormatType" of "interstitial"
	 * builds the ad view, so any other format leaves the activity as it is.
	 */
	private void showInterstitial(Bundle bundle) {
		String sf = null;
		if (bundle == null) {
			onVisibilityChanged(false);
		} else {
			sf = (String) bundle.get("FormatType");
			if (sf.equals("interstitial")) {
					interstitial = new ElmeliaAdView(activity, bundle, this);
					activity.setContentView(interstitial);
			}
		}

	}

	@Override
	void stop() {
		AdHelper.dispatchAdEvent(null, mode, this.played, true);
		PlistStore.setString("kTempLinearAds", null);
		VDO.webActivity=null;
	}

	@Override
	boolean handleKeyEvent(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (interstitial != null){
					if (interstitial.goBack()) {
						break;
					} else {
						interstitial.exitFromActivity(this);
					}
				}
					else
							{
								activity.finish();
							}
					break;

			default:
				break;
			}
		}
			

		return true;
	}

	@Override
	public void onVisibilityChanged(boolean played) {
		this.played = played;
		// banner ads
		if(mode==VDO.AD_TYPE_BANNER)
		{
			VDO.currentBanner.setExpandState(false);
		}
		else
		{
			VDO.currentAd.setPlayingstate(false);
		}
		InterstitialActivity.finished = true;
		activity.finish();
	}

	@Override
	public void onResult(Bundle data) {
		String dataStr = (String) data.get("AdData");
		String paramString = (String) data.get("isClick");
		if ((paramString != null) && (paramString.equals("1"))) {
			String clickurl = (String) data.get("clickurl");
			interstitial.loadHtml(clickurl, true);
			return;
		}
		interstitial.loadHtml(dataStr, false);

	}

	@Override
	void setPlayed(boolean played) {
		this.played = played;
		
	}
	

}
