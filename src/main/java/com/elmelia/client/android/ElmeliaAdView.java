/*
 * Shows an ad inside a WebView hosted by a RelativeLayout, either as a banner built from a Context
 * or as a full-screen interstitial built for an Activity. The interstitial switches between an
 * overlay mode (state 1), where the web view fills the screen below the status bar and a close
 * button appears, and a bar mode (state 2), where a control bar with title, spinner and Done
 * button sits above the web view. Each URL the page navigates to picks the mode through isOverlay.
 * The close button, the Done button, a timeout and a gotoapp: URL all lead to exitFromActivity,
 * which animates the view out, destroys the web view and reports through AdCallback.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class ElmeliaAdView extends RelativeLayout implements
		ImageLoader.BitmapListener, JsBridge.Callback {
	/**
	 * The interstitial casts its KeyHandler callback to this type, so that callback must implement
	 * both; onResult fires after the entry animation and onVisibilityChanged(true) after the exit
	 * animation.
	 */
	interface AdCallback {
		void onResult(Bundle result);

		void onVisibilityChanged(boolean played);
	}

	/**
	 * showBottomBar and restoreOverlay use this value as a guard, so each mode change runs only
	 * from the other mode.
	 */
	int state; // 0 - banner, 1 - overlay, 2 - bottom bar

	/**
	 * Status bar height, used as the top margin of the overlay web view, the control bar and the
	 * close button.
	 */
	private int topOffset;
	private DisplayMetrics metrics;

	WebView webView;
	RelativeLayout controlBar;
	private View loadingView;

	View actionView;
	private LayoutParams webParams;
	private LayoutParams controlBarParams;
	private LayoutParams closeParams;
	LayoutParams doneParams;

	private String title;

	Context context;
	Activity activity;

	/**
	 * isOverlay resets this and writes its result here, so after any navigation it reflects the
	 * last URL checked rather than the constructor's extras.
	 */
	private Boolean transparent = false;

	/**
	 * Set on touch release in the banner web view; the next loadUrl is then turned into a
	 * click-through message instead of a page load.
	 */
	boolean clicked = false;

	String type = null;
	Bundle extras = null;
	VDOBannerView vdoBannerView;

	private Button closeButton;

	KeyHandler callback;

	private boolean closeShown;

	private ProgressBar progressBar;
	Button doneButton;
	private int controlBarHeight;

	/**
	 * Delay in seconds before the close button is added in overlay mode and before actionView is
	 * added to the control bar.
	 */
	private int skippingSeconds = 0;

	Handler handler = new Handler();

	Bundle resultExtras;
	/**
	 * VDO.setTimeout is used only when it is at least this value; for example 30 gives the 60
	 * second default and 90 stays 90 seconds.
	 */
	private int minTimeout = 50;
	private int timeoutSeconds;
	private int defaultTimeout = 60;

	/**
	 * Closes the ad through the same exit path as the buttons; the constructor posts it after the
	 * timeout and a gotoapp: URL posts it after 2 seconds.
	 */
	Runnable runExit = new Runnable() {
		public void run() {

			Elmelia.Logger.debug(this, "" + 1 + " : John Doe");
			Elmelia.Logger.debug(this, "" + 1
					+ " : destroing the Web view in Runnable ");
			exitFromActivity((AdCallback) ElmeliaAdView.this.callback);

		}
	};
	/**
	 * Only 0 is ever assigned, so both the entry and exit animations take their slide branch.
	 */
	private int animationState;

	/**
	 * Builds the interstitial; each override in extras must be a String holding a number or
	 * boolean, otherwise the cast or parse throws here.
	 */
	ElmeliaAdView(Activity activity, Bundle extras, KeyHandler callback) {

		super(activity);
		Elmelia.Logger.debug(this, "activity");
		Elmelia.Logger.debug(this, "activity");
		Elmelia.Logger.debug(this, "activity");
		Elmelia.Logger.debug(this, "activity");
		Elmelia.Logger.debug(this, "activity");
		if (VDO.setTimeout >= minTimeout) {
			timeoutSeconds = VDO.setTimeout;
		} else {
			timeoutSeconds = defaultTimeout;
		}
		// The timeout is armed before any layout, so the ad closes after timeoutSeconds even if
		// its page never loads.
		handler.postDelayed(runExit, timeoutSeconds * 1000);

		this.activity = activity;

		this.type = "interstitial";
		this.callback = callback;
		// Copied into a new Bundle and later passed to onResult once the entry animation ends.
		this.resultExtras = new Bundle(extras);

		if (extras.get("vdoTitle") != null)
			this.title = (String) extras.get("vdoTitle");
		else
			this.title = AdHelper.getAdTitle();
		int closeButtonLocation = AdHelper.getCloseButtonLocation();

		if (extras.get("skBtnLoc") != null)
			closeButtonLocation = Integer.parseInt((String) extras.get("skBtnLoc"));

		int barLocation = AdHelper.getBarLocation();
		if (extras.get("skBarLoc") != null)
			barLocation = Integer.parseInt((String) extras.get("skBarLoc"));

		int animationId = AdHelper.getAnimationId();
		if (extras.get("animationID") != null)
			animationId = Integer.parseInt((String) extras.get("animationID"));

		double alpha = AdHelper.getAlpha();
		if (extras.get("vdoAlpha") != null)
			alpha = Double.parseDouble((String) extras.get("vdoAlpha"));

		// Skip delay from AdHelper unless extras carries "skipas"; for example "5" adds the close
		// button or action view after 5000 ms.
		skippingSeconds = AdHelper.getSkipAfter();
		if (extras.get("skipas") != null)
			skippingSeconds = Integer.parseInt((String) extras.get("skipas"));

		if (extras.get("vdoTransparentView") != null) {
			this.transparent = Boolean.parseBoolean((String) extras
					.get("vdoTransparentView"));
		} else
			this.transparent = false;
		// The transparent flag picks the starting mode: overlay with a close button, or bar mode
		// with the control bar on top.
		if (this.transparent) {
			state = 1;
			configureLayout(true);
			createWebView(activity);
			setupWebView();
			addView(webView, webParams);
			webView.setBackgroundColor(0xFF000000);

			this.setId(1233);
			createCloseButton();
			// state is already 1, so this call leaves the layout unchanged; the close button comes
			// from the delayed post in createCloseButton.
			restoreOverlay();
		} else {
			state = 2;
			configureLayout(false);
			createWebView(activity);
			setupWebView();
			// Must run before the BELOW rule, because it creates controlBar and gives it the id
			// that rule refers to.
			buildControlBar(true, true);

			webParams.addRule(RelativeLayout.BELOW, controlBar.getId());

			addView(webView, webParams);
			webView.setBackgroundColor(0xFF000000);
			setId(1232);
			// state is already 2 here, so this does not rebuild the bar; the bar was shown by
			// buildControlBar above.
			showBottomBar();
		}

		animationState = 0;
		// Slides the whole view up from one full height below its place (Y from 1.0 to 0.0 of its
		// own size) while fading from 0.5 to 1.0 over 1000 ms.
		switch (animationState) {
		case 0: {
			final long duration = 1000;

			final float fromAlpha = 0.5f;
			final float toAlpha = 1.0f;

			// Cast here, so a callback that is not an AdCallback fails while the view is being
			// constructed.
			final AdCallback listener = (AdCallback) callback;
			AnimationSet as = new AnimationSet(true);
			final TranslateAnimation trans = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			trans.setDuration(duration);
			as.addAnimation(trans);
			trans.setInterpolator(new AccelerateInterpolator());

			AlphaAnimation alpha1 = new AlphaAnimation(fromAlpha,
					toAlpha);
			as.addAnimation(alpha1);
			as.setFillAfter(true);

			as.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation arg0) {
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				// Posted so the view changes run after the animation frame: the backdrop becomes
				// black at alpha 128 of 255 (about half), the web view turns transparent, and the
				// caller receives resultExtras.
				public void onAnimationEnd(Animation arg0) {
					post(new Runnable() {
						public void run() {
							ColorDrawable cd = new ColorDrawable(0xFF000000);
							cd.setAlpha(128);
							setBackgroundDrawable(cd);
							webView.setBackgroundColor(0);
							listener.onResult(resultExtras);
						}
					});
				}
			});
			startAnimation(as);
		}
		}

	}

	/**
	 * Banner constructor; activity stays null, so URL handlers start intents from context with
	 * FLAG_ACTIVITY_NEW_TASK. vdoBannerView must be set before a page finishes loading or is
	 * tapped, because both paths call it.
	 */
	ElmeliaAdView(Context context, LayoutParams rlParams, Bundle extras) {
		super(context);
		state = 0;
		this.type = "banner";
		this.context = context;
		webParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		this.extras = new Bundle(extras);

		webView = new WebView(context) {

			public boolean onTouchEvent(MotionEvent ev) {
				switch (ev.getAction()) {

				case MotionEvent.ACTION_UP: {

					clicked = true;
					break;
				}

				}
				return super.onTouchEvent(ev);
			}

			// After a tap, the load becomes message 4 carrying the URL as "clickurl" in extras,
			// and the banner is marked expanded; if AdHelper.checkTempLinearAds(true) is true the
			// load is dropped and clicked stays set.
			public void loadUrl(String url) {
				if (clicked) {
					boolean linearAdVisible = AdHelper.checkTempLinearAds(true);

					if (linearAdVisible) {
					} else {

						Message msg = new Message();
						msg.what = 4;
						ElmeliaAdView.this.extras.putString("clickurl", url);
						msg.setData(ElmeliaAdView.this.extras);
						vdoBannerView.setExpandState(true);
						vdoBannerView.sendMessage(msg);

						clicked = false;
					}
				} else {

					super.loadUrl(url);
				}
			}

		};

		setupWebView();
		addView(this.webView, webParams);
		webView.setBackgroundColor(0x00000000);
		setId(1233);
	}

	private void createWebView(Activity activity) {

		// Each load first clears the previous page so it does not show while the next one loads.
		webView = new WebView(activity) {

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				return super.onTouchEvent(ev);
			}

			@Override
			public void loadUrl(String url) {
				clearView();
				super.loadUrl(url);
			}

		};
	}

	/**
	 * Shared by both constructors; clears history and cache, enables JavaScript and installs the
	 * bridge and the clients that route navigation.
	 */
	@SuppressWarnings("deprecation")
	private void setupWebView() {

		webView.clearHistory();
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setInitialScale(1);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setUseWideViewPort(true);

		// Exposes this view to page script under the bridge name; the listener script injected in
		// loadHtml calls its loaded() method.
		JsBridge bridge = new JsBridge(this);
		webView.addJavascriptInterface(bridge, "Elmelia");

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Elmelia.Logger.debug(this,
						"onReceivedError in webview code:" + errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// type is "banner" or "interstitial", so the case-insensitive match selects the
				// banner.
				if (type.equalsIgnoreCase("Banner")) {
					vdoBannerView.displayedBanner();
				}

			}

			// Always returns true, so the WebView never loads a URL on its own; pages load only
			// through view.loadUrl in the last branch.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The close script injected by loadHtml navigates here when the page fires
				// ivdoAdsClosed; the ad exits 2 seconds later.
				if (url.startsWith("gotoapp:")) {
					Elmelia.Logger.debug(this, "GOTO APP CALLED");
					handler.postDelayed(runExit, 2000);
				} else if (url.startsWith("tel:")) {
					Elmelia.Logger.debug(this,
							"Launching dialer for " + url);
					Intent i = Intent.createChooser(new Intent(
							Intent.ACTION_DIAL, Uri.parse(url)),
							"Choose Dialer");
					// An Activity can start the chooser directly; a plain Context needs
					// FLAG_ACTIVITY_NEW_TASK.
					if (activity != null)
						activity.startActivity(i);
					else {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}

				} else if (url.startsWith("mailto:")) {
					Elmelia.Logger.debug(this,
							"Launching mailer for " + url);
					Intent i = Intent.createChooser(new Intent(
							Intent.ACTION_SENDTO, Uri.parse(url)),
							"Send Message");
					if (activity != null)
						activity.startActivity(i);
					else {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}

				} else if (url.startsWith("geo:0,0?q=")) {
					Elmelia.Logger.debug(this,
							"Launching app for " + url);
					Intent i = Intent.createChooser(new Intent(
							Intent.ACTION_VIEW, Uri.parse(url)),
							"Choose Viewer");
					if (activity != null)
						activity.startActivity(i);
					else {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}

				} else if (url.startsWith("sms")) {
					Elmelia.Logger.debug(this,
							"Launching sms app for " + url);
					Intent smsIntent = new Intent(
							android.content.Intent.ACTION_VIEW);
					String message = url.substring(url.indexOf(":") + 1);
					smsIntent.putExtra("address", message);
					smsIntent.setType("vnd.android-dir/mms-sms");
					if (activity != null) {
						activity.startActivity(smsIntent);
					} else {
						smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(smsIntent);
					}
				} else {
					boolean handled = false;
					// The MIME type comes from the file extension; for example a URL ending in
					// .mp4 maps to video/mp4 and is opened in an external player.
					String extension = MimeTypeMap.getFileExtensionFromUrl(url);
					String mimeType = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);
					Elmelia.Logger.debug(this,
							"URL = " + url + "\tMIMETYPE = "
									+ mimeType);

					if (mimeType != null
							&& mimeType.startsWith("video/")) {
						Elmelia.Logger
								.debug(this,
										"VDOWebViewClient Launching VIEW for video URL...");
						Intent intentUrl = new Intent(Intent.ACTION_VIEW);
						intentUrl.setDataAndType(Uri.parse(url), mimeType);
						if (activity != null)
							activity.startActivity(intentUrl);
						else {
							intentUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentUrl);
						}
						handled = true;
					}

					if (!handled) {

						// For interstitials each page picks the mode: a query containing
						// vdotransparentview=true gives the overlay, any other URL gives the bar;
						// the state checks skip redundant transitions.
						if (!type.equalsIgnoreCase("Banner")) {
							if (isOverlay(url)) {
								if (state != 1) {
									restoreOverlay();
								}
							} else {

								if (state != 2) {
									showBottomBar();
								}
							}
						}
						// pages other than the ad get no bridge
						view.removeJavascriptInterface("Elmelia");
						// Goes through the overridden loadUrl, so in a banner a tapped link
						// becomes a click message, and in an interstitial the old page is cleared
						// first.
						view.loadUrl(url);
					}
				}
				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Only the default spinner is driven; in a banner loadingView is null and progress
				// is ignored.
				if (!(loadingView instanceof ProgressBar)) {
					return;
				}
				if (progress == 100) {
					loadingView.setVisibility(View.INVISIBLE);
				} else {
					controlBar.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Slides the close button in from 100 px above, or up by 100 px over 700 ms and then hides it;
	 * fillAfter keeps the end position. Without a button it creates one, which appears after the
	 * skip delay.
	 */
	private void setCloseVisible(boolean visible) {

		if (closeButton != null) {
			if (visible) {
				closeButton.setVisibility(View.VISIBLE);
				TranslateAnimation trans = new TranslateAnimation(0.0f, 0.0f,
						-100.0f, 0.0f);
				trans.setDuration(700);
				trans.setFillAfter(true);
				closeButton.startAnimation(trans);
			} else {
				TranslateAnimation trans = new TranslateAnimation(0.0f, 0.0f,
						0.0f, -100.0f);
				trans.setDuration(700);
				trans.setFillAfter(true);
				closeButton.startAnimation(trans);
				trans.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						closeButton.setVisibility(View.INVISIBLE);
					}
				});
			}
		} else {
			createCloseButton();
		}
	}

	/**
	 * Needs an Activity for the window metrics. For example a 1920 px screen with a 75 px status
	 * bar gives an overlay web view 1845 px high with a 75 px top margin, or in bar mode 1920 - 75
	 * - 144 = 1701 px.
	 */
	private void configureLayout(Boolean overlay) {
		topOffset = AdHelper.getStatusBarHeight(activity);
		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (!overlay) {
			updateControlBar();
			webParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					metrics.heightPixels - topOffset - controlBarHeight);
		} else {
			webParams = new LayoutParams(LayoutParams.MATCH_PARENT,
					metrics.heightPixels - topOffset);
			webParams.topMargin = topOffset;
		}
	}

	private void updateControlBar() {
		// 7.5 percent of screen height, for example 144 px on a 1920 px screen, placed just under
		// the status bar.
		controlBarHeight = (int) (metrics.heightPixels * 0.075);
		controlBarParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				controlBarHeight);

		controlBarParams.topMargin = topOffset;

	}

	/**
	 * Order matters: the close button slides away, the bar is built or shown, then the web view
	 * shrinks by the bar height.
	 */
	void showBottomBar() {

		if (state == 1) {
			setCloseVisible(false);
			buildControlBar(true, true);
			setWebViewOverlay(false);
			state = 2;
		}
	}

	/**
	 * Creates the bar's children only on the first call; later calls only slide the existing bar
	 * in or out.
	 */
	@SuppressWarnings("deprecation")
	private void buildControlBar(boolean show, boolean animate) {

		if (show) {
			if (controlBar == null) {
				progressBar = new ProgressBar(activity);
				LayoutParams progressLayoutParams = new LayoutParams(30, 30);
				progressBar.setLayoutParams(progressLayoutParams);
				progressBar.setIndeterminate(true);
				progressBar.setClickable(false);
				progressBar.setVisibility(View.INVISIBLE);

				doneButton = new Button(activity);
				doneButton.setText("Done");
				doneButton.setTextSize(13);

				int start = 0xAA7A9DEA;
				int end = 0xAA2463DE;

				int[] columns = { start, end };
				GradientDrawable box = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, columns);
				box.setCornerRadius(10);

				columns = new int[] { end, start };
				GradientDrawable boxp = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, columns);
				boxp.setCornerRadius(11);

				StateListDrawable def = new StateListDrawable();
				def.addState(new int[] { android.R.attr.state_pressed }, boxp);
				def.addState(new int[] {}, box);

				doneButton.setBackgroundDrawable(def);
				doneButton.setPadding(10, 0, 10, 0);
				doneButton.setTextColor(0xFFFFFFFF);
				doneButton.setClickable(true);
				doneButton.setFocusable(true);
				doneButton.setFocusableInTouchMode(true);
				doneButton.setVisibility(View.INVISIBLE);

				int skipTime;
				// Delay before Done appears; values below 4 become 8 seconds, for example 3 gives
				// 8 s and 5 gives 5 s.
				if (VDO.setskiptime < 4) {
					skipTime = 8;

				} else {
					skipTime = VDO.setskiptime;
				}

				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						doneButton.setVisibility(View.VISIBLE);
					}
				}, skipTime * 1000);

				doneButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						exitFromActivity((AdCallback) callback);
					}
				});

				controlBar = new RelativeLayout(activity);
				// The defaults apply only when these are null, so views assigned beforehand take
				// their place in the bar.
				if (loadingView == null) {
					loadingView = progressBar;
				}
				if (actionView == null) {
					actionView = doneButton;
				}

				int[] barColumns = { 0xFF5A5A5A, 0xFF020202 };
				GradientDrawable barBox = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, barColumns);
				controlBar.setBackgroundDrawable(barBox);

				// Copies the spinner's 30 by 30 params, then right-aligns and centres it in the
				// bar.
				RelativeLayout.LayoutParams controlLoadingLayoutParams = new RelativeLayout.LayoutParams(
						loadingView.getLayoutParams());
				controlLoadingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
						RelativeLayout.TRUE);
				controlLoadingLayoutParams
						.addRule(RelativeLayout.CENTER_IN_PARENT);
				controlBar.addView(loadingView, controlLoadingLayoutParams);

				// add title to control bar
				TextView titleView = new TextView(activity);
				titleView.setText(title);
				RelativeLayout.LayoutParams titleViewLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				titleViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				controlBar.addView(titleView, titleViewLayoutParams);

				if (doneParams == null) {
					doneParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					doneParams.setMargins(10, 4, 0, 4);
					doneParams.addRule(RelativeLayout.CENTER_VERTICAL);
					doneButton.requestFocus();
				}

				Handler skip = new Handler();

				// Adds the action view after skippingSeconds, but only if the bar still exists;
				// destroyWebView clears controlBar, so a late run after exit adds nothing.
				skip.postDelayed(new Runnable() {
					public void run() {
						if (controlBar != null) {
							controlBar.addView(actionView,
									doneParams);
						}
					}
				}, skippingSeconds * 1000);
				// When the ad starts in overlay mode, configureLayout never sized the bar; this
				// also sets controlBarHeight before setWebViewOverlay(false) subtracts it.
				if (controlBarParams == null) {
					updateControlBar();
				}
				this.addView(this.controlBar, this.controlBarParams);

			}
			TranslateAnimation fadeIn = new TranslateAnimation(0.0f, 0.0f,
					-100.0f, 0.0f);
			fadeIn.setDuration(700);
			fadeIn.setFillAfter(true);
			this.controlBar.startAnimation(fadeIn);
		} else {
			TranslateAnimation fadeOut = new TranslateAnimation(0.0f, 0.0f,
					0.0f, -100.0f);
			fadeOut.setDuration(700);
			fadeOut.setFillAfter(true);
			this.controlBar.startAnimation(fadeOut);

		}
		// The web view's BELOW rule points at this id.
		this.controlBar.setId(18);
	}

	/**
	 * Inverse of showBottomBar: the bar slides out, the close button comes in, and the web view
	 * grows to cover the bar's space.
	 */
	void restoreOverlay() {
		if (state == 2) {
			state = 1;
			buildControlBar(false, true);
			setCloseVisible(true);
			setWebViewOverlay(true);
		}
	}

	/**
	 * Changes the height in place by controlBarHeight, for example 1701 to 1845 px and back; the
	 * overlay is transparent and the bar mode has a white background.
	 */
	private void setWebViewOverlay(boolean enable) {
		if (enable) {
			webParams.height += controlBarHeight;
			webParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			webParams.topMargin = topOffset;
			webView.setLayoutParams(webParams);
			webView.setBackgroundColor(0x00000000);
		} else {
			webParams.height -= controlBarHeight;
			webParams.addRule(RelativeLayout.BELOW, controlBar.getId());
			webParams.topMargin = 0;
			webView.setLayoutParams(webParams);
			webView.setBackgroundColor(0xffffffff);
		}
	}

	@SuppressWarnings("deprecation")
	private void createCloseButton() {

		closeButton = new Button(activity);
		closeButton.setFocusable(true);
		closeButton.setFocusableInTouchMode(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitFromActivity((AdCallback) callback);
			}
		});

		if (VDO.errorBitmap == null) {

			new ImageLoader(
					"http://i2.adserver.example/dev/images/closeButton.png", this);

		} else {
			Bitmap bitmap = VDO.errorBitmap;
			closeButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
			closeParams = new LayoutParams(bitmap.getWidth(),
					bitmap.getHeight());
			closeParams.topMargin = topOffset;
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		Handler skip = new Handler();
		skip.postDelayed(new Runnable() {
			public void run() {
				if (closeButton != null) {
					if (closeParams == null) {
						// Fallback size is 9 percent of width by 6 percent of height, for example
						// 97 by 115 px on a 1080 by 1920 screen.
						int closeWidth = (int) (metrics.widthPixels * 0.09);
						int closeHeight = (int) (metrics.heightPixels * 0.06);

						int normal = 0xAA000000, pressed = 0xAA000001;
						int[] columns = { normal, normal };
						GradientDrawable box = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								columns);
						box.setCornerRadius(6);

						columns = new int[] { pressed, pressed };
						GradientDrawable boxp = new GradientDrawable(
								GradientDrawable.Orientation.TOP_BOTTOM,
								columns);
						boxp.setCornerRadius(6);

						StateListDrawable def = new StateListDrawable();
						def.addState(new int[] { android.R.attr.state_pressed },
								boxp);
						def.addState(new int[] {}, box);

						closeButton.setBackgroundDrawable(def);
						closeButton.setTextColor(0xffff0000);
						closeButton.setText("X");
						closeButton.setTextSize(13);
						closeButton
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										exitFromActivity((AdCallback) callback);
									}
								});

						closeParams = new LayoutParams(closeWidth,
								closeHeight);
						closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						closeParams.topMargin = topOffset;
						addView(closeButton, closeParams);

					} else {
						addView(closeButton, closeParams);
					}
					closeButton.requestFocus();
					closeShown = true;
					setCloseVisible(true);
				}
			}
		}, skippingSeconds * 1000);
	}

	/**
	 * With fromWebview the argument is a URL loaded without the bridge; otherwise it is HTML
	 * markup into which both listener scripts are inserted before the closing head tag.
	 */
	public void loadHtml(String url, boolean fromWebview) {
		if (fromWebview) {
			webView.removeJavascriptInterface("Elmelia");
			webView.loadUrl(url);
		} else {
			String closeJs = "\n<script type='text/javascript'>var addListener1=window.dispatchEvent?window.addEventListener:document.addEventListener;addListener1('ivdoAdsClosed',function(){window.location='gotoapp:';},false);</script>";
			url = url.replace("</head>", closeJs + "</head>");
			String callbackListeners = "\n<script type='text/javascript'>"
					+ "var addListener2=window.dispatchEvent?window.addEventListener:document.addEventListener;"
					+ "addListener2('ivdoAdLoaded',function(){Elmelia.loaded();},false);"
					+ "</script>\n</head>\n";

			// The second replacement keeps its own closing head tag, so the page ends up with both
			// scripts; markup without that tag gets neither.
			url = url.replace("</head>", callbackListeners);

			String mime = "text/html";
			String encoding = "UTF-8";
			// Loading with this base URL gives the markup an http origin for relative links.
			String baseUrl = "http://serve.adserver.example";

			webView.loadDataWithBaseURL(baseUrl, url, mime, encoding, null);

		}
	}

	/**
	 * Returns false when there is no history to step back through, leaving the caller to handle
	 * back itself.
	 */
	public Boolean goBack() {
		Boolean canGoBack = false;
		if (webView.canGoBack()) {
			webView.goBack();
			canGoBack = true;
		} else {
			canGoBack = false;
		}
		return canGoBack;
	}

	@Override
	public void onBitmapLoaded(final String imageUrl, final Bitmap bitmap,
			final int width, final int height) {

		try {
			// Once the close button is shown a late image is ignored; the first bitmap received is
			// copied into VDO.errorBitmap so later ads skip the download.
			if (!closeShown) {
				if (bitmap == null) {
					Elmelia.Logger.debug(this, "Could not load picture '" + imageUrl
							+ "'!");
					return;
				}

				if (VDO.errorBitmap == null) {
					VDO.errorBitmap = Bitmap.createBitmap(bitmap);
				}
				Bundle b = new Bundle();
				b.putInt("width", width);
				b.putInt("height", height);
				Message message = new Message();
				message.setData(b);
				message.obj = bitmap;
				message.what = 1;
				// Handed to imageHandler at the front of its queue so the button changes run on
				// the handler's thread.
				imageHandler.sendMessageAtFrontOfQueue(message);
			}
		} catch (Exception e) {
			Elmelia.Logger.debug(this,
					"Exception in onImageReceived " + e);
		}
	}

	/**
	 * Created with no Looper argument, so it runs on the thread that built this view. It only sets
	 * closeParams; the delayed add in createCloseButton uses them if they arrive before the skip
	 * delay.
	 */
	private Handler imageHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: {
				// the ad may have been closed while the image was loading
				if (closeButton == null) {
					break;
				}
				Bundle b = msg.getData();
				int width = b.getInt("width");
				int height = b.getInt("height");
				final Bitmap bitmap = (Bitmap) msg.obj;
				closeButton.setBackgroundDrawable(new BitmapDrawable(bitmap));

				closeParams = new LayoutParams(width, height);
				closeParams.topMargin = topOffset;
				closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				break;
			}

			}
		}
	};

	/**
	 * Checks each query parameter after the first '?' for one starting with "vdotransparentview"
	 * and ending with "true"; "a.html?x=1&vdotransparentview=true" gives true, while "a.html"
	 * gives false.
	 */
	public boolean isOverlay(String url) {
		transparent = false;
		try {

			String[] urlSplit = url.split("\\?");
			if (urlSplit.length >= 2) {
				String allParams = urlSplit[1];
				String[] params = allParams.split("\\&");
				if (params != null) {
					// split returns an empty array for a query such as "&", so the raw query is
					// then checked as one parameter.
					if (params.length == 0) {
						params = new String[1];
						params[0] = allParams;
					}
					for (int i = 0; i < params.length; i++) {
						if (params[i].startsWith("vdotransparentview")
								&& params[i].endsWith("true")) {
							transparent = true;
							break;
						}
					}
				}
			}

		} catch (Exception npe) {
			Elmelia.Logger.debug(this,
					"Exception in isOverlay " + npe);
		}

		return transparent;
	}

	/**
	 * Slides the view down by its own height over 500 ms, then posts removal of all children,
	 * destruction of the web view and onVisibilityChanged(true); the other animation states do
	 * nothing.
	 */
	void exitFromActivity(final AdCallback exitCallback) {

		try {
			switch (animationState) {
			case 0: {
				final float toXDelta = 0;
				final float toYDelta = 0;
				final long duration = 500;

				AnimationSet as = new AnimationSet(true);
				final TranslateAnimation trans = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF,
						toXDelta, Animation.RELATIVE_TO_SELF,
						toXDelta,
						Animation.RELATIVE_TO_SELF,
						toYDelta,
						Animation.RELATIVE_TO_SELF,
						1.0f);
				trans.setDuration(duration);
				as.addAnimation(trans);

				trans.setInterpolator(new AccelerateInterpolator());

				trans.setFillAfter(true);
				as.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation arg0) {
					}

					public void onAnimationRepeat(Animation arg0) {
					}

					public void onAnimationEnd(Animation arg0) {
						post(new Runnable() {
							public void run() {
								removeAllViews();
								destroyWebView();
								exitCallback
										.onVisibilityChanged(true);
							}
						});
					}
				});
				this.startAnimation(as);
				break;
			}
			case 1:

				break;
			case 2:

				break;
			case 3:

				break;
			}
		} catch (Exception e) {
			Elmelia.Logger.debug(this,
					"Exception in exitFromActivity " + e);

		}

	}

	/**
	 * After this, webView, controlBar and closeButton are null, so delayed runnables check for
	 * null and methods that use webView must not be called.
	 */
	public void destroyWebView() {
		webView.stopLoading();
		webView.destroy();
		controlBar = null;
		webView = null;
		closeButton = null;
	}
}
