/*
 * Builds the placeholder maps and the signature used to fill ad request URLs, and supplies logging
 * helpers for the SDK. buildAdParams, buildTimeParams and putMeasure fill a map whose keys are
 * regex-escaped "[vdo_…]" tokens. replacePlaceholders substitutes each key into a template URL,
 * and signUrl fills "[vdo_sign]" from the finished query. Logger prefixes each message with
 * simpleClassName of its first argument and writes under the "VDO" tag.
 */
package com.elmelia.client.android;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class Elmelia {
	
	/**
	 * Each constant's toString returns its own name, and buildAdParams uses that string as the
	 * [vdo_at] value.
	 */
	public static enum AdType {
		preapp {
			@Override
			public final String toString() {
				return "preapp";
			}
		},

		inapp {
			@Override
			public final String toString() {
				return "inapp";
			}
		},
		
		banner {
			@Override
			public final String toString() {
				return "banner";
			}
		},
		
		na {
			@Override
			public final String toString() {
				return "na";
			}
		}
	}
	
	/**
	 * putMeasure writes the constant's name as the [vdo_measure] value.
	 */
	enum MeasureType{
		cui, ato, apl
	}
	
	final static class Logger {

		/**
		 * Levels below Log.ERROR (warn, info, debug and verbose) are all dropped. logLong does not
		 * check this level.
		 */
		private static int minLevel = Log.ERROR;

		static void warn(Object obj, String msg) {
			log(Log.WARN, obj, msg);
		}

		static void info(Object obj, String msg) {
			log(Log.INFO, obj, msg);
		}

		static void error(Object obj, String msg) {
			log(Log.ERROR, obj, msg);
		}

		static void debug(Object obj, String msg) {
			log(Log.DEBUG, obj, msg);
		}

		static void verbose(Object obj, String msg) {
			log(Log.VERBOSE, obj, msg);
		}

		private static void log(int level, Object obj, String msg) {
			if (level < minLevel)
				return;
			Log.println(level, "VDO", simpleClassName(obj) + ":" + msg);
		}

		// Logs long messages in chunks of 1000 characters
		public static void logLong(Object obj, String msg) {
			// Example: 2500 characters gives div 2 and rem 500, so the lines cover 0–1000,
			// 1000–2000, then 2000–2500; exactly 2000 characters prints two lines and no remainder
			// line.
			int length = msg.length();
			if (length >= 1000) {
				int div = length / 1000;
				int rem = length % 1000;
				int index = 0;
				for (int i = 0; i < div; i++) {
					index = i * 1000;
					Log.println(Log.DEBUG, "VDO",
							simpleClassName(obj) + ":"
									+ msg.substring(index, index + 1000));
				}
				if (rem != 0) {
					index = length - rem;
					Log.println(Log.DEBUG, "VDO",
							simpleClassName(obj)
									+ ":"
									+ msg.substring(index, index + rem));
				}
			} else {
				Log.println(Log.DEBUG, "VDO", simpleClassName(obj)
						+ ":" + msg);
			}
		}
	}
	
	static String replacePlaceholders(String source,
			Map<String, String> params) {
		String destination = source;
		// Keys are regexes and values are replacement strings, so a "$" or "\" in a value is read
		// as a group reference or an escape. HashMap order is unspecified, so if one value
		// contains another key's token, whether that token gets replaced depends on this order.
		for (Iterator<String> iter = params.keySet().iterator(); iter.hasNext();) {
			String param = iter.next();
			String value = params.get(param);
			destination = destination.replaceAll(param, value);
		}
		
		return destination;
	}
	
	/**
	 * buildAdParams reads this each time it runs, so the value current at that call goes into
	 * [vdo_di].
	 */
	static String deviceId = "noinit";

	static Map<String, String> buildAdParams(String campaignId, String appId, AdType adType,String apiKey){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("\\[vdo_ver\\]", "2_8_A");
		params.put("\\[vdo_ak\\]", apiKey);
		params.put("\\[vdo_ci\\]", campaignId);
		params.put("\\[vdo_ai\\]", appId);		
		// If UTF-8 encoding fails, the [vdo_dt] key is absent and its token stays in the URL.
		try {
			params.put("\\[vdo_dt\\]", URLEncoder.encode(("A_" + android.os.Build.MODEL), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		params.put("\\[vdo_di\\]", deviceId);
		params.put("\\[vdo_at\\]", adType.toString());
		
		return params;
	}
	
	static Map<String, String> buildTimeParams(int duration){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("\\[vdo_du\\]", "na");
		// Seconds since the epoch, truncated: 12345 ms gives "12".
		params.put("\\[vdo_ts\\]", Long.toString(System.currentTimeMillis()/1000));
		
		return params;
	}
	
	static void putMeasure(Map<String, String> params, MeasureType measureType){
		params.put("\\[vdo_measure\\]", measureType.toString());
	}

	static String simpleClassName(Object obj) {
		if (obj == null) {
			return "";
		}
		// Strings pass through unchanged so callers can give a literal tag; "a.b.Foo" becomes
		// "Foo", and a name with no dot is kept whole.
		if (obj instanceof String) {
			return (String) obj;
		}
		String className = obj.getClass().getName();
		final int firstChar;
		firstChar = className.lastIndexOf('.') + 1;
		if (firstChar > 0) {
			className = className.substring(firstChar);
		}
		return className;
	}

	static String stackTraceToString(Exception e) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}
	
	
	// Replaces the [vdo_sign] placeholder with an MD5 signature of the query part before "&t="
	static String signUrl(String srcURL){
		String md5Digit = "";
		String subPortion ="";
		String finalURL = srcURL;
		int index1 = srcURL.indexOf('?')+1;
		int index2 = srcURL.indexOf("&t=");
		// With no '?', index1 is 0. With no "&t=", or "&t=" before the query start, the token is
		// replaced by an empty string.
		if(index1 <0 || index1>=srcURL.length() || index2 <= index1 || index2 >= srcURL.length()){
			md5Digit = "";
		}else{
			subPortion = srcURL.substring(index1, index2)+"test string to check logging";
			try{
				MessageDigest digest = MessageDigest.getInstance("MD5");
				md5Digit = toHex(digest.digest(subPortion.getBytes()));
				finalURL = srcURL;
				Logger.debug("Elmelia:signTrk", "substr:"+subPortion+". md5:"+md5Digit+". str:"+finalURL);
			}catch(Exception e){
				Logger.info("Elmelia", "Exception while creating digest");
			}
		}
		finalURL = finalURL.replaceFirst("\\[vdo_sign\\]", md5Digit);
		return finalURL;
	}
	
	private static String toHex(byte[] buf) {
		 StringBuffer strBuf = new StringBuffer();
		 for (int i = 0; i < buf.length; i++) {
			 // Pads bytes below 0x10 so each byte gives two hex digits: 0x0a becomes "0a". The
			 // mask turns -1 into "ff" rather than a negative value.
			 if ((buf[i] & 0xff) < 0x10)
				 strBuf.append("0");
			 strBuf.append(Integer.toHexString(buf[i] & 0xff));
		 }
		 return strBuf.toString();
	 }
}
