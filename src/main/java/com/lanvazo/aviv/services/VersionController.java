/*
 * Asks the backend for the latest version through HttpClient and downloads an APK on a background
 * thread. When the download completes, it starts the system installer on the main thread. The
 * public isDownloading flag is true from the call of downloadLatestApk until the transfer ends,
 * whether it succeeds or fails.
 */
package com.lanvazo.aviv.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request.Method;
import com.lanvazo.aviv.fragements.BaseFragment;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the backend for a newer app version (reply code 2229) and downloads its APK.
 */
public class VersionController {

	private static final String TAG = VersionController.class.getCanonicalName();
	private static final String VERSION_URL = "https://ws.backend.example/version/android";

	public static boolean isDownloading = false;

	/** The reply (code 2229, content versionCode, versionName, apkURL) goes to base.showResponse. */
	public void getLatestVersion(Context context, BaseFragment base) {
		new HttpClient().sendRequest(context, VERSION_URL, Method.GET, null, "{}", base);
	}

	/** Downloads the APK to CommonUtils.DOWNLOADED_APK_PATH, then offers it to the installer. */
	public void downloadLatestApk(final String url, final Context context) {
		// Set before the thread starts, so a check right after this call already sees a download
		// in progress.
		isDownloading = true;
		new Thread(new Runnable() {
			public void run() {
				final File apk = new File(CommonUtils.DOWNLOADED_APK_PATH);
				boolean done = false;
				HttpURLConnection conn = null;
				try {
					apk.getParentFile().mkdirs();
					// HttpURLConnection bypasses the Volley rewriter, so the backend setting is
					// applied here by hand.
					conn = (HttpURLConnection) new URL(AppController.rewriteUrl(url)).openConnection();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(apk);
					byte[] buffer = new byte[8192];
					int n;
					// Copies in 8 KB chunks until read returns -1 at the end of the stream.
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					done = true;
				} catch (Exception e) {
					Log.e(TAG, "Download of " + url + " failed : " + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					// Cleared in finally, so the flag drops on failure as well as on success.
					isDownloading = false;
				}
				// Only a complete copy is offered to the installer, and the start is posted from
				// this worker thread to the main looper.
				if (done) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							try {
								Intent install = new Intent(Intent.ACTION_VIEW);
								install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
								// Needed because the given context may not be an activity.
								install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(install);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}).start();
	}
}
