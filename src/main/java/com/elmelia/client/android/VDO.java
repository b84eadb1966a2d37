package com.elmelia.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The class must be initialized by calling method {@link #initialize(String, Context)}. 
 */
public final class VDO {

	/**
	 * Version string used for informational purposes.
	 */
	public static final String SDK_VERSION = "2.0.1";

	/**
	 * Version date for informational purposes.
	 */
	public static final String SDK_VERSION_DATE = "05-08-2011";

	
	public static final int AD_TYPE_PRE_APP_VIDEO	= 0xAD01;
	public static final int AD_TYPE_IN_APP_VIDEO	= 0xAD02;
	public static final int AD_TYPE_BANNER			= 0xAD03;
	
	public static final int VDO_API_SUCCESS 			= 0;
	public static final int VDO_API_LOADING 			= 1;
	public static final int VDO_API_INCORRECT_TIMEOUT	= 2;
	
	public static final String STANDARD_BANNER 			= "320X48";
	public static final String RECTANGLE_BANNER 		= "300X250";
	public static final String MINI_VDO_BANNER 			= "320X75";
	
	static String userAgent = "";

	protected static boolean isInitialized = false;

	/**
	 * Current listener interface for VDO events.
	 */
	private static AdEventListener listener;
	
	public static int showLandingpage = 1;

	
	final static AtomicBoolean initInProgress = new AtomicBoolean(false);

	static Handler handler;
	
	static Bitmap loadingBitmap, errorBitmap;
	
	public static int setTimeout = 0;
	public static int setskiptime = 8;
	static VDOAdObject currentAd;
	static VDOBannerView currentBanner;
	static Activity webActivity;
	
	static boolean debugMode = false;
	
	/**
	 * Initializes the VDO SDK.
	 * 
	 * @param apiKey
	 * @param context
	 */
	public static void initialize(String apiKey, Context context) {
		// Later calls return here, so a second call with a different API key neither stores that
		// key nor restarts anything.
		if (isInitialized == true) {
			return;
		}
		// get the user agent of the WebView
		WebView wb = new WebView(context);
		// A WebView is built only to read its user agent, so this must run on a thread that may
		// create views.
		userAgent = wb.getSettings().getUserAgentString();
			// set the api key in the preferences for future usage.
			Context ctx = context.getApplicationContext();
			Elmelia.Logger.debug("VDO", "Setting apikey into the preferences");
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("vdo_api_key", apiKey);
			// commit() writes synchronously, so getApiKey and the banner view's key check see the
			// key as soon as this returns.
			editor.commit();
			setProcessPid(context.getApplicationContext());
			AdHelper.init(context);
			PlaylistDownloader.start(context.getApplicationContext(), apiKey);
			// The flag is set only after every step above has finished; if one throws, the next
			// call runs all of them again.
			isInitialized = true;
	}
	
	/**
	 * @param context
	 * @param apiKey
	 */
	public static void beginSession(Context context,String apiKey){
	}
	
	public static void endSession(Context context,String apiKey){
	}
	/**
	 * Sets the listener for VDO SDK events.
	 * 
	 * @param listener
	 *            The listener which will be notified of VDO events.
	 */
	public static void setListener(AdEventListener listener) {
		VDO.listener = listener;
	}
	
		
	/**
	 * Creates a pre-application ad object.
	 * @param ctxt the current context
	 * @return the new ad object, or null if the SDK is not initialized
	 */
	public static VDOAdObject requestPreApp(Context ctxt) {
		
		// Returns null until initialize has finished in this process, so callers must check the
		// result.
		if(false == isInitialized) {
			return null;
		}
		final VDOAdObject adObject = new VDOAdObject(ctxt, AD_TYPE_PRE_APP_VIDEO);
		return adObject;
	}
	
	public static VDOAdObject requestInApp(Context ctxt) {
		
		if(false == isInitialized) {
			return null;
		}
		final VDOAdObject adObject = new VDOAdObject(ctxt,AD_TYPE_IN_APP_VIDEO);
		return adObject;
	}
	
	public static void closeAd(){
		
		// Nothing is closed unless AdHelper.checkTempLinearAds(true) is true. A non-null banner
		// takes precedence: currentAd is not looked at even when the banner is not expanded.
		if(AdHelper.checkTempLinearAds(true) == true){
			
			if(currentBanner != null){
				if(currentBanner.isBannerExpanded() == true){
					currentBanner.closeCurrentBanner();
				}
			}else if(currentAd != null){
				if (currentAd.isAdPlaying() == true){
					currentAd.closeCurrentAd();
				}
			}
		}
	}
	
	protected static void displayedBanner(VDOBannerView objectId) {

		// The event callbacks below do nothing while no listener is set; events are not queued for
		// a later listener.
		if (listener != null) {
			listener.displayedBanner(objectId);
		}
	}
	
	protected static void noBanner(VDOBannerView objectId) {

		if (listener != null) {
			listener.noBanner(objectId);
		}
	}
	
	protected static void playedInApp(VDOAdObject objectId) {

		if (listener != null) {
			listener.playedInApp(objectId);
		}
	}
	
	protected static void playedPreApp(VDOAdObject objectId) {

		if (listener != null) {
			listener.playedPreApp(objectId);
		}
	}
	
	protected static void noInApp(VDOAdObject objectId) {

		if (listener != null) {
			listener.noInApp(objectId);
		}
	}
	
	protected static void noPreApp(VDOAdObject objectId) {

		if (listener != null) {
			listener.noPreApp(objectId);
		}
	}
	
	protected static void bannerTapStarted(VDOBannerView objectId) {

		if (listener != null) {
			listener.bannerTapStarted(objectId);
		}
	}
	
	protected static void bannerTapEnded(VDOBannerView objectId) {

		if (listener != null) {
			listener.bannerTapEnded(objectId);
		}
	}
	
	protected static void interstitialWillShow(VDOAdObject objectId) {

		if (listener != null) {
			listener.interstitialWillShow(objectId);
		}
	}
	
	protected static void interstitialDidDismiss(VDOAdObject objectId) {

		if (listener != null) {
			listener.interstitialDidDismiss(objectId);
		}
	}
	
	/**
	 * Returns whether an api key has been stored for the SDK. 
	 * 
	 * @param context
	 * @return
	 */
	protected static boolean isInitialized(Context context) {
		// This checks the stored key, not the isInitialized flag. Preferences outlive the process,
		// so this can be true before initialize runs in the current process.
		String apiKey = VDO.getApiKey(context);
		if (apiKey == null) {
			return false;
		}
		return true;
	}
	
	public interface AdEventListener{
		void displayedBanner(VDOBannerView objectId);
		void noBanner(VDOBannerView objectId);
		void playedInApp(VDOAdObject objectId);
		void playedPreApp(VDOAdObject objectId);
		void noInApp(VDOAdObject objectId);
		void noPreApp(VDOAdObject objectId);
		void bannerTapStarted(VDOBannerView objectId);
		void bannerTapEnded(VDOBannerView objectId);
		void interstitialWillShow(VDOAdObject objectId);
		void interstitialDidDismiss(VDOAdObject objectId);
	}

////////////////////////////helpers

	/**
	 * Gets the api key.
	 * 
	 * @param context
	 * @return
	 */
	protected static String getApiKey(Context context) {
		Context ctx = context.getApplicationContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		String apiKey = settings.getString("vdo_api_key", null);
		Elmelia.Logger.debug("VDO", "getting the api key");
		return apiKey;
	}
	
	/**
	 * Stores the current process id and its start time, unless the
	 * stored process id is already the current one.
	 * 
	 * @param context
	 */
	protected static void setProcessPid(Context context) {
		Elmelia.Logger.debug("VDO", "Setting process pid into prefernces");
		int pid;
		Context ctx = context.getApplicationContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// -1 means no pid has been stored yet.
		pid = settings.getInt("vdo_pid", -1);
		try {
			// The start time is kept while the stored pid matches this process; a new process
			// stores a new pid and resets the start time.
			if (pid != -1 && pid == android.os.Process.myPid()) {
				return;
			}
			
			SharedPreferences.Editor editor = settings.edit();
			pid = android.os.Process.myPid();
			editor.putInt("vdo_pid", pid);
			editor.putLong("vdo_st", System.currentTimeMillis());
			editor.commit();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Gets the stored process start time.
	 * 
	 * @param context
	 * @return long- start time in sec
	 */
	protected static long getStartTimeSec(Context context) {
		Context ctx = context.getApplicationContext();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// Milliseconds to whole seconds, e.g. 1500 gives 1. With nothing stored, -1 / 1000
		// truncates to 0.
		return settings.getLong("vdo_st", -1)/1000;
	}
}
