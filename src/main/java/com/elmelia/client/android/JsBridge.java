package com.elmelia.client.android;

import android.webkit.JavascriptInterface;

/**
 * The object the ad page's script reaches under the name "Elmelia".
 */
final class JsBridge {
	interface Callback {
	}

	private final Callback callback;

	JsBridge(Callback callback) {
		this.callback = callback;
	}

	// Called by the script that ElmeliaAdView.loadHtml injects when the page fires ivdoAdLoaded.
	@JavascriptInterface
	public void loaded() {
		Elmelia.Logger.debug(callback, "ad page loaded");
	}
}
