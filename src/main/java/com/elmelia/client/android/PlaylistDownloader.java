/*
 * Downloads the ad playlist on a background thread and loads it into PlistStore. start keeps a
 * single shared instance and begins a new thread only when none is running. The thread builds the
 * signed URL through AdHelper.expandUrl, parses the response into PlistStore, and then stores one
 * tracker URL map per ad type, built from the playlist's "basetracker" template, which
 * AdHelper.sendTracker later reads.
 */
package com.elmelia.client.android;

import android.content.Context;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.EnumMap;
import java.util.Map;

final class PlaylistDownloader implements Runnable {
	private static final Object lock = new Object();
	private Context context = null;

	private static PlaylistDownloader instance = null;
	private String apiKey = null;
	private Thread thread;

	/**
	 * The first call's constructor already starts a thread, so the state check below only restarts
	 * a thread that has ended. The apiKey is updated on every call, so a restarted download uses
	 * the latest key. notifyAll wakes any thread waiting on lock.
	 */
	static synchronized PlaylistDownloader start(Context context,
			String apiKey) {
		if (instance == null) {
			instance = new PlaylistDownloader(context, apiKey);
		}
		instance.apiKey = apiKey; // save apiKey beforehand
		if ((instance.thread == null)
				|| (instance.thread.getState() == Thread.State.TERMINATED)) {
			instance.context = context;
			instance.thread = new Thread(instance);
			instance.thread.start();
		}
		synchronized (lock) {
			lock.notifyAll();
		}
		return instance;
	}

	private PlaylistDownloader(Context context, String apiKey) {
		this.context = context;
		this.apiKey = apiKey;
		this.thread = new Thread(this);
		this.thread.start();
	}

	@Override
	public final void run() {
		Elmelia.Logger.debug(this,
				"run method called on thread:" + thread.getId());
		try {
			fetchPlaylist();
		} catch (Exception e) {
			Elmelia.Logger.debug(
					this,
					"Exception in background thread: "
							+ Elmelia.stackTraceToString(e) + e);
		}
	}

	/**
	 * Any failure, in URL building, connecting, reading or parsing, is logged and gives false.
	 * Trackers are built only after a parse that did not throw. The 3000 ms read timeout bounds
	 * waits between reads, not the connection.
	 */
	private boolean fetchPlaylist() throws Exception {
		boolean exception = false;
		try {
			Elmelia.Logger.debug(this, "Starting plist download");
			String url = AdHelper.expandUrl(apiKey, context);
			Elmelia.Logger.info(this, "PL url = " + url);
			URL u = new URL(url);
			URLConnection connection = u.openConnection();
			connection.setReadTimeout(3000);
			try {
				InputStream ins = connection.getInputStream();
				PlistStore.parse(ins);
				ins.close();
				createTrackers(PlistStore.getString("basetracker"));
			} catch (Exception e) {
				Elmelia.Logger.debug(
						this,
						"Exception in background thread in function fetchPlayList:  "
								+ Elmelia.stackTraceToString(e) + e);
				exception =  true;
			}

		} catch (Exception e) {
			Elmelia.Logger.debug(
					this,
					"Exception in background thread in function fetchPlayList:  "
							+ Elmelia.stackTraceToString(e) + e);
			exception = true;
		}
		if (exception) {
			return false;
		}
		return true;
	}

	
	/**
	 * For each ad type, one map from each measure to a URL is filled, with placeholders replaced
	 * by that type's parameters plus the current measure. The map is stored under the type name
	 * followed by "tracker". If base is null, every entry is null and sendTracker sends nothing.
	 */
	private void createTrackers(String base) {
		for (Elmelia.AdType type : Elmelia.AdType.values()) {
			EnumMap<Elmelia.MeasureType, String> mapper = new EnumMap<Elmelia.MeasureType, String>(
					Elmelia.MeasureType.class);
			Map<String, String> map = Elmelia.buildAdParams("na", "na", type,
					apiKey);
			for (Elmelia.MeasureType measure : Elmelia.MeasureType.values()) {
				Elmelia.putMeasure(map, measure);
				String trackerUrl = null;
				if (base != null) {
					trackerUrl = Elmelia.replacePlaceholders(base,
							map);
				}
				mapper.put(measure, trackerUrl);
				String key = type.toString() + "tracker";
				Elmelia.Logger.debug(this, "Created tracker :" + key + "And value :" + mapper);
				// The same map object is stored on each pass, so the stored value ends up holding
				// every measure.
				PlistStore.setValue(key, mapper);
			}
		}

	}
}
