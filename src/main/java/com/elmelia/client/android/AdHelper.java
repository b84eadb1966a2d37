/*
 * Holds the ad SDK's device and settings helpers. init must run first: it records the device id
 * and OS release that buildParams later puts into the playlist URL. expandUrl fills the URL
 * template's bracketed placeholders from buildParams, and signUrl then puts a hash of the query
 * into it. The get* methods read values from the "chsettings" dictionary that PlistStore holds
 * after a playlist download, falling back to fixed defaults. sendTracker and dispatchAdEvent
 * report ad measures and play or close outcomes through the tracker maps in PlistStore and the
 * callbacks on VDO.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class AdHelper {
	/**
	 * Set by initUrls, which expandUrl calls on every use, so it is never null when the
	 * placeholders are replaced.
	 */
	private static String urlTemplate = null;
	static String adFetchUrl = null;
	private static boolean initialized = false;
	/**
	 * Sent as the device id if buildParams runs before init has replaced this value.
	 */
	private static String deviceId = "noinit";
	static String osVersion;

	/**
	 * Runs once: synchronized plus the initialized flag make later calls return at once. It also
	 * copies the id into Elmelia.deviceId so other code sees the same value.
	 */
	static synchronized void init(Context context) {
		if (initialized) {
			return;
		}
		osVersion = Build.VERSION.RELEASE;
		deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// getString can return null for ANDROID_ID, so a fixed marker is used and the URL still
		// gets a non-null parameter.
		if (deviceId == null) {
			deviceId = "NO_ID_FROM_ANDROID";
		}
		Elmelia.deviceId = deviceId;
		initialized = true;
	}

	public static void initUrls() {
		urlTemplate = "https://serve.adhost.example/adserver/appResolver.php?ver=[vdo_ver]&di=[vdo_di]&ak=[vdo_ak]&nt=[vdo_nt]&dt=[vdo_dt]&al=0.0&lo=0.0&lt=0.0&st=[vdo_st]&du=[vdo_du]&rf=1&os=[vdo_os]&t=[vdo_sign]";

		adFetchUrl = "https://serve.adhost.example/adserver/html5/adFetch/?output=xhtml";
	}

	/**
	 * Each map key is a regex with escaped brackets, such as \[vdo_nt\], so every literal [vdo_nt]
	 * in the template is replaced. Signing comes last because the hash must cover the final
	 * parameter values.
	 */
	static String expandUrl(String apiKey, Context context) {
		initUrls();
		String worker = urlTemplate;
		Map<String, String> features = buildParams(apiKey, context);
		Set<String> keys = features.keySet();
		for (String a : keys) {
			worker = worker.replaceAll(a, features.get(a));
		}
		Elmelia.Logger.debug("VdOCommmons Replacing", urlTemplate + " converted to "
				+ worker);
		return signUrl(worker);
	}

	/**
	 * The hashed text is the query from the character after '?' up to, but not including, "&t=".
	 * For the expanded template this runs from "ver=2_8_A" through "&os=<release>". The salt is
	 * appended to that text, and its MD5 digest in hex replaces [vdo_sign]. If the bounds are not
	 * found, [vdo_sign] is replaced by an empty string.
	 */
	private static String signUrl(String string) {
		int beg = string.indexOf('?') + 1;
		int end = string.indexOf("&t=");
		String hash = "";
		if ((beg < 0) || (beg >= string.length()) || (end <= beg)
				|| (end >= string.length())) {
			hash = "";
		} else {
			String substr = string.substring(beg, end);
			String str_addendum = "SIGNING_SALT_PLACEHOLDER";
			substr += str_addendum;
			// If MD5 is unavailable, hash stays empty and the URL still goes out with an empty t=
			// value.
			try {
				MessageDigest mdEnc = MessageDigest.getInstance("MD5");
				byte[] digest = mdEnc.digest(substr.getBytes());
				hash = toHex(digest);
				Elmelia.Logger.debug("Elmelia:signTrk", "substr:" + string.substring(beg, end) + ". md5:"
						+ hash + ". str:" + string);
			} catch (Exception e) {
				Elmelia.Logger.error("Elmelia", "Exception while creating digest");
			}
		}
		String finalStr = string.replaceFirst("\\[vdo_sign\\]", hash);
		return finalStr;
	}

	/**
	 * Keys are regex patterns and values are literal replacements. [vdo_st] is the start time in
	 * seconds from VDO. [vdo_du] is seconds since then: a start of 1000 with the clock at 1090
	 * gives "90".
	 */
	private static Map<String, String> buildParams(String apiKey,
			Context context) {
		Map<String, String> ret = new HashMap<String, String>();
		String networkType = "unknown";
		// Wi-Fi takes priority over mobile. A missing permission or a null NetworkInfo throws into
		// the catch, and that leaves "unknown".
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (wifiInfo.isAvailable()) {
				networkType = "wifi";
			} else if (mobileInfo.isAvailable()) {
				networkType = "carrier";
			} else {
				networkType = "unknown";
			}
		} catch (Exception e) {
			Elmelia.Logger.debug("ELMELIA", "No permission to access network state");
		}
		Elmelia.Logger.debug("ELMELIA", Build.VERSION.RELEASE);
		Elmelia.Logger.debug("ELMELIA", "network type = " + networkType);
		Elmelia.Logger.debug("ELMELIA",
				"StartTime = " + VDO.getStartTimeSec(context));
		Elmelia.Logger.debug("ELMELIA",
				"Duration "+((System.currentTimeMillis() / 1000) - VDO.getStartTimeSec(context)));
		ret.put("\\[vdo_ver\\]", "2_8_A");
		// The model name is URL-encoded because it can contain spaces. If encoding fails, no entry
		// is added and [vdo_dt] stays in the URL as it is.
		try {
			ret.put("\\[vdo_dt\\]", URLEncoder.encode(
					"A_" + Build.MODEL, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}

		ret.put("\\[vdo_di\\]", deviceId);
		ret.put("\\[vdo_nt\\]", networkType);
		ret.put("\\[vdo_st\\]", VDO.getStartTimeSec(context) + "");
		ret.put("\\[vdo_du\\]", ((System.currentTimeMillis() / 1000) - VDO.getStartTimeSec(context)) + "");
		ret.put("\\[vdo_os\\]", Build.VERSION.RELEASE);
		ret.put("\\[vdo_ak\\]", apiKey);
		return ret;
	}

	/**
	 * Each byte is masked to 0..255 and written as two lowercase hex digits. For example, 0x0A
	 * gives "0a" and -1 gives "ff". A 16-byte MD5 digest becomes 32 characters.
	 */
	private static String toHex(byte[] buf) {
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			if ((buf[i] & 0xff) < 0x10) {
				strbuf.append("0");
			}
			strbuf.append(Long.toString(buf[i] & 0xff, 16));
		}
		return strbuf.toString();
	}

	static String getAdTitle() {
		HashMap<String, Object> chSettings = PlistStore.getDict("chsettings");
		if (chSettings != null) {
			String title = (String) chSettings.get("vdoTitle");
			if (title != null) {
				return title;
			}
		}
		return "Advertisement";
	}

	/**
	 * Returns the top of the window's visible display frame, which is the height taken by the
	 * status bar above it.
	 */
	static int getStatusBarHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowmanager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);
		windowmanager.getDefaultDisplay().getMetrics(metrics);

		Rect rectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int statusBarHeight = rectangle.top;
		window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		return statusBarHeight;
	}

	/**
	 * Returns 0 if the settings dictionary or the "vdoskLoc" value is missing or empty. Returns 0
	 * if the value is not a String (ClassCastException) or not an integer.
	 */
	static int getCloseButtonLocation() {
		HashMap<String, Object> chsettings = PlistStore.getDict("chsettings");
		String valStr;
		try {
			if (chsettings == null) {
				return 0;
			}
			valStr = (String) chsettings.get("vdoskLoc");
			if ((valStr == null) || (valStr.length() == 0)) {
				return 0;
			}
			return Integer.parseInt(valStr);
		} catch (Exception e) {
			Elmelia.Logger.error("Elmelia",
					"Exception while parsing Integer in returnBtnLoc");
			return 0;
		}
	}

	static int getBarLocation() {
		HashMap<String, Object> chsettings = PlistStore.getDict("chsettings");
		String valStr;
		try {
			if (chsettings == null) {
				return 0;
			}
			valStr = (String) chsettings.get("vdoBarLoc");
			if ((valStr == null) || (valStr.length() == 0)) {
				return 0;
			}
			return Integer.parseInt(valStr);

		} catch (Exception e) {
			Elmelia.Logger.error("Elmelia",
					"Exception while parsing Integer in returnSkBarLoc");
			return 0;
		}
	}

	/**
	 * The default of 1 applies for a missing dictionary, a missing or empty value, or a parse
	 * failure.
	 */
	static int getAnimationId() {
		HashMap<String, Object> chsettings = PlistStore.getDict("chsettings");
		if (chsettings == null) {
			return 1;
		}
		try {
			String valStr = (String) chsettings.get("vdoAnim");
			if ((valStr == null) || (valStr.length() == 0)) {
				return 1;
			}
			return Integer.parseInt(valStr);
		} catch (Exception e) {
			Elmelia.Logger.error("Elmelia",
					"Exception while parsing Integer in returnAnimationID");
			return 1;
		}
	}

	/**
	 * The default of 0.65 applies in the same fallback cases as the integer settings above.
	 */
	static double getAlpha() {
		HashMap<String, Object> chsettings = PlistStore.getDict("chsettings");
		if (chsettings == null) {
			return 0.65;
		}

		try {
			String valStr = (String) chsettings.get("alpha");
			if ((valStr == null) || (valStr.length() == 0)) {
				return 0.65;
			}
			return Double.parseDouble(valStr);
		} catch (Exception e) {
			Elmelia.Logger.error("Elmelia",
					"Exception while parsing Double in returnAlpha");
			return 0.65;
		}
	}

	/**
	 * "skipas" is read as an Integer, not a String. A missing key unboxes null inside the
	 * comparison, throws, and the catch returns 2. Negative values also give 2.
	 */
	static int getSkipAfter() {
		HashMap<String, Object> chsettings = PlistStore.getDict("chsettings");
		Integer valInt = 0;
		try {
			if (chsettings == null) {
				return 2;
			}
			valInt = (Integer) chsettings.get("skipas");
			if (valInt < 0) {
				return 2;
			} else {
				return valInt;
			}
		} catch (Exception e) {
			Elmelia.Logger.error("Elmelia",
					"Exception while parsing Integer in showCloseButtonAfter");
			return 2;
		}
	}

	/**
	 * toString lets the value be stored as either a String or an Integer. Unlike the other getters
	 * there is no catch, so a non-numeric value throws NumberFormatException out of this method.
	 */
	static double getAdTimeout() {
		HashMap<String, Object> chsettings = PlistStore.getDict("chsettings");
		if (chsettings == null) {
			return 3.0;
		}
		Object valObj = chsettings.get("vdoAdTO");
		String valStr = null;
		if (valObj != null) {
			valStr = valObj.toString();
		}
		if ((valStr == null) || (valStr.length() == 0)) {
			return 3.0;
		}
		return Double.parseDouble(valStr);
	}

	/**
	 * Acts as a first-time flag. With temp false, the first call stores "true" and returns false.
	 * Later calls return true and send the "apl" measure. With temp true the flag is only read.
	 * InterstitialActivity.stop clears the flag by storing null, so the next call counts as first
	 * again.
	 */
	static boolean checkTempLinearAds(boolean temp) {
		String str = PlistStore.getString("kTempLinearAds");
		if (str == null) {
			if (!temp) {
				PlistStore.setString("kTempLinearAds", "true");
			}
			return false;
		} else {
			if (!temp) {
				sendTracker("na", Elmelia.MeasureType.apl);
			}
			return true;
		}
	}

	/**
	 * Any adtype other than the two video names falls back to the banner tracker map. Nothing is
	 * sent if the map or its entry for mType is null, for example when no base tracker came with
	 * the playlist.
	 */
	static void sendTracker(String adtype,
			Elmelia.MeasureType mType) {
		String typeStr = "bannertracker";
		if (adtype.equalsIgnoreCase("preappvideo")) {
			typeStr = "preapptracker";
		} else if (adtype.equalsIgnoreCase("inappvideo")) {
			typeStr = "inapptracker";
		}
		Elmelia.Logger.debug(AdHelper.class, "Sending tracker for adtype :"+typeStr);
		EnumMap<Elmelia.MeasureType, String> measureMap = (EnumMap<Elmelia.MeasureType, String>) PlistStore
				.lookup(typeStr);
		String trackerStr = null;
		if (measureMap != null) {
			if ((trackerStr = measureMap.get(mType)) != null) {
				// Time placeholders are filled in before signing, so the signature covers them.
				// The request runs on UrlFollowTask rather than the calling thread.
				Map<String, String> adParams = Elmelia.buildTimeParams(-1);
				trackerStr = Elmelia.replacePlaceholders(trackerStr, adParams);
				Elmelia.Logger.debug(AdHelper.class, "Calling tracker :"+trackerStr);
				trackerStr = Elmelia.signUrl(trackerStr);
				UrlFollowTask task = new UrlFollowTask();
				task.execute(new String[] { trackerStr });
			}

		}

	}

	/**
	 * When o is null, mode decides the ad type and VDO.currentAd is used as the ad object. On
	 * close, the dismiss callback runs first and the current ad is cleared. Then the played or
	 * not-played callback still gets the reference held in o. Banners only report a close.
	 */
	static void dispatchAdEvent(VDOAdObject o, int mode, boolean played,
			boolean closed) {
		int adType = mode;
		if (o != null) {
			adType = o.returnAdtypeForObject();
		}
		else
		{
			o=VDO.currentAd;
		}
		// in-app interstitial
		if (adType == VDO.AD_TYPE_IN_APP_VIDEO) {
			if (closed) {
				VDO.interstitialDidDismiss(o);
				VDO.currentAd=null;
			}
			if (!played) {
				VDO.noInApp(o);
			} else {
				VDO.playedInApp(o);
			}
		}

		// pre-app interstitial
		else if (adType == VDO.AD_TYPE_PRE_APP_VIDEO) {
			if (closed) {
				VDO.interstitialDidDismiss(o);
				VDO.currentAd=null;
			}

			if (!played) {
				VDO.noPreApp(o);
			} else {
				VDO.playedPreApp(o);
			}
		// banner
		} else if (adType == VDO.AD_TYPE_BANNER) {
			if (closed) {
				VDO.bannerTapEnded(VDO.currentBanner);
				VDO.currentBanner=null;
			}
		}
	}
}
