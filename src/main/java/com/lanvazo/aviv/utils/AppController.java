/*
 * Holds the running Application as a static instance, creates one Volley queue on first use and
 * caches one analytics tracker per name. Every Volley request goes through a HurlStack whose
 * rewriter calls rewriteUrl, so the backend setting redirects all of them in one place.
 */
package com.lanvazo.aviv.utils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: the one Volley queue, the analytics tracker, and the backend setting.
 *
 * Backend setting: the Java system property "aviv.backend" (or, when it is unset, the environment
 * variable AVIV_BACKEND), e.g. "http://127.0.0.1:8480". When set, the scheme and host (and port)
 * of every request URL are replaced by it; unset, URLs stay as written.
 */
public class AppController extends Application {

	private static final String TAG = AppController.class.getCanonicalName();
	// Placeholder tracking id; the analytics stand-in sends nothing anywhere.
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	public enum TrackerName {
		APP_TRACKER
	}

	private static AppController mInstance;
	private RequestQueue mRequestQueue;
	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set when the application starts; getInstance and getContext return null before this.
		mInstance = this;
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	public static Context getContext() {
		return mInstance;
	}

	/** The backend base URL of this machine, or null when the setting is unset. */
	public static String getBackend() {
		String backend = System.getProperty("aviv.backend");
		if (TextUtils.isEmpty(backend)) {
			backend = System.getenv("AVIV_BACKEND");
		}
		return TextUtils.isEmpty(backend) ? null : backend.replaceAll("/+$", "");
	}

	/** Replaces scheme and host(:port) of url by the backend setting; unchanged when unset. */
	public static String rewriteUrl(String url) {
		String backend = getBackend();
		if (backend == null || url == null) {
			return url;
		}
		int schemeEnd = url.indexOf("://");
		if (schemeEnd < 0) {
			return url;
		}
		int pathStart = url.indexOf('/', schemeEnd + 3);
		return backend + (pathStart < 0 ? "" : url.substring(pathStart));
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// The rewriter runs on every request in the queue, so each request reads the setting
			// again when it is sent.
			mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String originalUrl) {
					return AppController.rewriteUrl(originalUrl);
				}
			}));
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		// All requests share one tag, so cancelAll with that tag would reach every queued request.
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		// Each tracker is created once per name and reused afterwards.
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}

	public void setGoogleTracker(String screenName) {
		try {
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.setScreenName(screenName);
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
