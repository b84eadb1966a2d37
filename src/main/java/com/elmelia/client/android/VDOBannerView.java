package com.elmelia.client.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class VDOBannerView extends RelativeLayout {
	
	/** Layout object for our ad View technically RelativeLayout */
	private LayoutParams layoutParams;

	/** Context of the activity.  */
	private Context context;
	
	private VDOAdObject adObject;
	
	private Bundle adData;
	
	private Handler handler;
	private ElmeliaAdView contentView;
	
	private boolean expanded;
	
	public VDOBannerView(Context context, String size,int refresh) {
		this(context, null, 0, size, refresh);
	}

	private VDOBannerView(Context context, AttributeSet attrs, int defaultStyle, String size, int refresh) {
		
		super(context, null, defaultStyle);
		
		this.context = context;
		
		// If the app is noy initialized, we simply
		// return from here
		if(!VDO.isInitialized(getContext().getApplicationContext())) {
			setVisibility(View.INVISIBLE);
			return;
		}
		
		String adSize = size;
		
		// "320x48" in any letter case and exactly "300x50" both map to the standard banner. A size
		// matching no branch is passed on unchanged and the view keeps its own layout params.
		if (size.equalsIgnoreCase(VDO.STANDARD_BANNER) || size.equals("300x50")) {
			adSize = VDO.STANDARD_BANNER;
			layoutParams = new LayoutParams(toPixels(320), toPixels(48));
		} else if (size.equalsIgnoreCase(VDO.RECTANGLE_BANNER)) {
			adSize = VDO.RECTANGLE_BANNER;
			layoutParams = new LayoutParams(toPixels(300), toPixels(250));
		} else if (size.equalsIgnoreCase(VDO.MINI_VDO_BANNER)) {
			adSize = VDO.MINI_VDO_BANNER;
			layoutParams = new LayoutParams(toPixels(320), toPixels(75));
		}
		
		adObject = new VDOAdObject(context, adSize, refresh, this);
		
		// Set the layout parameters
		if (layoutParams != null) {
			setLayoutParams(layoutParams);
		}
	}
	
	private int toPixels(float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds dp to the nearest pixel, e.g. 75 dp at density 1.5 is 112.5 + 0.5, giving 113.
		return (int)(dp * scale + 0.5f);
	}

	@Override
	protected void onAttachedToWindow() 
	{
		Elmelia.Logger.debug(this, "onAttachedToWindow()");
		Elmelia.Logger.debug(this, "onAttachedToWindow()");

		// A banner made before VDO.initialize has no ad object and stays invisible.
		if (adObject == null) {
			return;
		}

		if (adObject.isAdReady()) 
		{
			Elmelia.Logger.debug(this, "bannerObject  AdReady()");
			Elmelia.Logger.debug(this, "bannerObject  AdReady()");
			// show the banner ad inside this view
			Elmelia.Logger.debug(this, "showBannerAd");
			Elmelia.Logger.debug(this, "showBannerAd");
			// adData must already hold the parsed ad from a successful adParseStatus before the
			// view is attached.
			contentView = new ElmeliaAdView(context, null, adData);
			contentView.vdoBannerView = this;
			addView(contentView);
			String data = (String) adData.get("AdData");
			contentView.loadHtml(data, false);
		} else {
			Elmelia.Logger.debug(this, "bannerObject not AdReady()");
			Elmelia.Logger.debug(this, "bannerObject not AdReady()");
			noBanner();
		}
	}

	protected void onDetachedFromWindow() {

		// Child views are removed before the WebView is destroyed.
		removeAllViews();
		if(contentView != null){
			contentView.destroyWebView();
		}
	}
	
	public void sendMessage(Message msg) {
		// handler is only set by adParseStatus, which must run before any message is sent.
		handler.sendMessage(msg);
	}
	
	public void adParseStatus(Boolean isSuccess, Bundle data, Handler handler) {
		
		if (isSuccess) {
			// The bundle is copied. On failure the previous adData is kept, but the handler is
			// still replaced.
			adData = new Bundle(data);
		}
		
		this.handler = handler;
	}
	
	public void displayedBanner() {

		VDO.displayedBanner(this);
	}

	public void noBanner() {

		VDO.noBanner(this);
	}
	
	public void setExpandState(boolean expandState) {
		this.expanded = expandState;
	}
	
	public boolean isBannerExpanded() {
		return expanded;
	}
	
	public void closeCurrentBanner() {
		// Finishes whatever activity VDO.webActivity holds, which must be set.
		VDO.webActivity.finish();
	}
}
