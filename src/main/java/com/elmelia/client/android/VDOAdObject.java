package com.elmelia.client.android;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * VDOAdObject represent the structure
 * that encompasses all ad attributes generated
 * at ad request time. It can help developer
 * to interface with ads at ad rendering time.
 */
public class VDOAdObject {
	
	/** The context of the current activity */
	private Context context;
	
	private boolean playing;

	/** the type of this ad object **/
	private int adType;
	
	private AdController controller;
	
	/**
	 * Private constructor.This constructor should never be called directly.
	 * @param ctxt Context of the current activity
	 */
	VDOAdObject(Context ctxt, int ad_type) {
		context = ctxt;
		controller = new AdController(context);
		adType = ad_type;
	}
	/**
	 * Private constructor. This constructor is used only for banners. 
	 * @param ctxt Context of the current activity
	 */
	VDOAdObject(Context ctxt, String size, int refresh, VDOBannerView banner) {
		
		context = ctxt;
		
		adType = VDO.AD_TYPE_BANNER;
		
		Elmelia.Logger.debug(this, "VDOAdObject banner");
		
		controller = new AdController(context);
		
		Elmelia.Logger.debug(this, "VDOAdObject banner");
		
		/** By default the timeout */
		controller.adTimeout = 3.0;
		
		controller.loadBanner(this, controller.adTimeout, size, refresh, banner);
	}
	/**
     * Starts loading an ad.
     * 
     * @param aTimeout
     *            Timeout in seconds
     * @return VDO.VDO_API_INCORRECT_TIMEOUT if the timeout is below the
     *         allowed minimum, otherwise VDO.VDO_API_SUCCESS
     * 
     */
    public int loadAd(double aTimeout) {

    	int errorCode = VDO.VDO_API_SUCCESS;
		// The timeout is checked first. Below AdHelper.getAdTimeout() the call returns
		// VDO_API_INCORRECT_TIMEOUT and nothing else changes.
		if(aTimeout < AdHelper.getAdTimeout()) {
			errorCode = VDO.VDO_API_INCORRECT_TIMEOUT;
			return errorCode;
		}

		// If showAdIfOnline returns false, loading ends here and the result is still
		// VDO_API_SUCCESS.
		if(!controller.showAdIfOnline(this)) {
    		return errorCode;
    	}
		
		// loadAd leaves interstitialMode off, so it only loads. loadAndDisplayAd and displayAd
		// turn it on.
		controller.interstitialMode = false;

        controller.adTimeout = aTimeout;
    	
		controller.onBitmapReady(this, aTimeout,null);
		return errorCode;
    } 
    
    /**
     * Starts loading an ad and displays it once loaded.
     * 
     * @param loadingscreen
     *            Bitmap shown while the ad is loading
     * @param aTimeout
     *            Timeout in seconds
     * @return VDO.VDO_API_INCORRECT_TIMEOUT if the timeout is below the
     *         allowed minimum, otherwise VDO.VDO_API_SUCCESS
     * 
     */
    public int loadAndDisplayAd(Bitmap loadingscreen,double aTimeout) {

    	int errorCode = VDO.VDO_API_SUCCESS;
		if(aTimeout < AdHelper.getAdTimeout()) {
			errorCode = VDO.VDO_API_INCORRECT_TIMEOUT;
			return errorCode;
		}

		if(!controller.showAdIfOnline(this)) {
    		return errorCode;
    	}
		
		// The linear-ad check only runs when a loading screen is given. If it passes, an event
		// with code -1 is dispatched and nothing is loaded.
		if (loadingscreen != null) {
			if (true == AdHelper.checkTempLinearAds(true)) {
				AdHelper.dispatchAdEvent(this, -1,
						false, false);
				return errorCode;
			}
		}
		
		controller.interstitialMode = true;

        controller.adTimeout = aTimeout;
    	
		controller.onBitmapReady(this, aTimeout,loadingscreen);
		return errorCode;
    }
    /**
     * Displays a previously loaded ad. If no ad is ready, an error
     * event is dispatched instead.
     */ 
    public void displayAd() {

		if(!controller.showAdIfOnline(this)) {
    		return;
    	}
		
		if(this.isAdReady()){
			controller.interstitialMode = true;
			controller.sendAdMessage(true);
		} else {
			// has not been called to fetch the ad object or the fetch was a failure
			AdHelper.dispatchAdEvent(this, -1,false,false);
		}
    }
    
    /**
     * This methodhelps to retrieve the type of ad for a given ad object
     * 
     * @return returns the type of ad for that object
     */
    public int returnAdtypeForObject() {
        return adType;
    }

    /**
     * Returns whether an ad has been loaded and is ready to be shown.
     */
    public boolean isAdReady() {

    	// Readiness is exactly the controller's fetchInProgress flag.
    	if(controller.fetchInProgress) {
    		return true;
    	} 
    	return false;
    }

    /**
     * This method is used for developer to set their own ad type.
     */
    public void setAdTypeForObject(int adCode) {
    	adType = adCode;
    }
    
    public boolean isAdPlaying(){
    	return playing;
    }
    
    public void setPlayingstate(boolean flag){
    	playing = flag;
    }
    
    /**
     * VDO.webActivity must have been set by VDOWebActivity.onCreate and must be a VDOWebActivity,
     * or this cast fails.
     */
    public void closeCurrentAd() {
    	((VDOWebActivity) VDO.webActivity).setExitStatus(true);
		VDO.webActivity.finish();
	}
}
