/*
 * Parses an XML property-list response into nested HashMaps and keeps them as one static key-value
 * store shared by the SDK. parse builds a new root and, only if it reaches the closing plist tag,
 * merges it into the store; it also sets VDO.initInProgress to match the outcome. Readers use
 * lookup, or its typed wrappers getString and getDict, with plain or dot-separated keys. setString
 * and setValue write top-level entries directly, and these stay in place across later merges.
 */
package com.elmelia.client.android;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

final class PlistStore {
	private static HashMap<String, Object> store = null;

	public static void parse(InputStream dataStream) {
		if (dataStream == null) {
			return;
		}
		XmlPullParser parser = Xml.newPullParser();
		boolean success = false;
		HashMap<String, Object> currentDict = null;
		String currentKey = null;
		boolean inArray = false;
		int curArrayDepth = 0;
		ArrayList<Object> currentArray = null;
		// A dict that starts under a key or inside an array pushes its parent, and the matching
		// end tag pops it. This is how nested values go into the right map.
		Stack<HashMap<String, Object>> dictStack = new Stack<HashMap<String, Object>>();
		try {
			parser.setInput(dataStream, null);

			int event = parser.getEventType();
			HashMap<String, Object> tempRoot = new HashMap<String, Object>();
			// The loop stops at the closing plist tag or at the end of the document. Only the
			// first case counts as success.
			while (event != XmlPullParser.END_DOCUMENT && !success) {
				switch (event) {
				case XmlPullParser.START_TAG: {
					String tag = parser.getName();

					if (tag.equalsIgnoreCase("dict")) {
						if (currentKey == null) {
							// this is starting the root
							tempRoot.clear();
							currentDict = tempRoot;
						} else if (inArray) {
							HashMap<String, Object> dictInArray = new HashMap<String, Object>();
							currentArray.add(dictInArray);
							dictStack.push(currentDict);
							currentDict = dictInArray;
						} else {
							HashMap<String, Object> newDict = new HashMap<String, Object>();
							currentDict.put(currentKey, newDict);
							dictStack.push(currentDict);
							currentDict = newDict;
						}
					} else if (tag.equalsIgnoreCase("key")) {
						String key = parser.nextText();
						currentKey = key;
						if (key.equalsIgnoreCase("error")) {
							success = false;
						}
					} else if (tag.equalsIgnoreCase("integer")) {
						currentDict.put(currentKey, Integer.valueOf(parser
								.nextText()));
					} else if (tag.equalsIgnoreCase("string")) {
						// A string directly inside the current array, one level below the array
						// tag, is appended to the list. Any other string is stored in the current
						// dict under the last key read.
						if (inArray
								&& parser.getDepth() == (curArrayDepth + 1)) {
							currentArray.add(parser.nextText());
						} else {
							currentDict.put(currentKey, parser.nextText());
						}
					} else if (tag.equalsIgnoreCase("array")) {
						inArray = true;
						currentArray = new ArrayList<Object>();
						currentDict.put(currentKey, currentArray);
						curArrayDepth = parser.getDepth();
					}
				}
					break;
				case XmlPullParser.END_TAG: {
					String tag = parser.getName();

					if (tag.equalsIgnoreCase("dict")) {
						if (!dictStack.empty()) {
							currentDict = dictStack.pop();
						}
					} else if (tag.equalsIgnoreCase("array")) {
						inArray = false;
						currentArray = null;

					} else if (tag.equalsIgnoreCase("plist")) {
						success = true;
					}
				}
					break;
				}
				event = parser.next();
			}
			// A failed parse empties the whole store, not just the new root. A successful one
			// merges, so keys missing from the new document keep their old values.
			if (!success) {
				tempRoot.clear();
				store = null;
				VDO.initInProgress.getAndSet(false);
			} else {
				setRoot(tempRoot);
				VDO.initInProgress.getAndSet(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static synchronized String getString(String key) {
		return (String) lookup(key);
	}

	/**
	 * Returns null when the key is missing or maps to something other than a dictionary.
	 */
	static synchronized HashMap<String, Object> getDict(String key) {
		Object val = lookup(key);
		if (val instanceof HashMap<?, ?>) {
			return (HashMap<String, Object>) val;
		}
		return null;
	}

	private static synchronized void setRoot(HashMap<String, Object> root) {
		if (PlistStore.store == null) {
			PlistStore.store = new HashMap<String, Object>(root);
		} else {
			PlistStore.store.putAll(root);
		}
	}

	@SuppressWarnings("unchecked")
	static Object lookup(String key) {
		String[] parts = key.split("\\.");
		if (parts.length > 1) {
			HashMap<String, Object> temp = PlistStore.store;
			for (int i = 0; i < parts.length; i++) {
				Object val = temp.get(parts[i]);
				if (val instanceof HashMap<?, ?>) {
					temp = (HashMap<String, Object>) val;
				} else {
					return val;
				}
			}
		}
		Object ret = PlistStore.store != null ? PlistStore.store.get(key)
				: null;
		return ret;
	}

	/**
	 * Storing null keeps the key with a null value, so getString then returns null, the same as
	 * for an absent key.
	 */
	static synchronized void setString(String key, String value) {
		if (PlistStore.store == null) {
			PlistStore.store = new HashMap<String, Object>();
		}
		PlistStore.store.put(key, value);
	}

	static synchronized void setValue(String key, Object value) {
		if (PlistStore.store == null) {
			PlistStore.store = new HashMap<String, Object>();
		}
		PlistStore.store.put(key, value);
	}
}
