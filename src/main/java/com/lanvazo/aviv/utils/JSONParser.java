/*
 * Sends one POST with a JSON body and parses the reply as a JSON object, turning every failure
 * into a null result.
 */
package com.lanvazo.aviv.utils;

import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking JSON POST; call it from a background thread.
 */
public class JSONParser {

	private static final String TAG = JSONParser.class.getCanonicalName();

	/**
	 * POSTs the JSON array text (null sends an empty body) to url, with the backend setting of
	 * AppController applied. Returns the reply object, or null on any failure.
	 */
	public JSONObject Jsonrequest_array(String jsonArrayBody, String url) {
		HttpURLConnection conn = null;
		try {
			// A null body is sent as zero bytes; length counts UTF-8 bytes, so ["é"] is 6 bytes,
			// not 5.
			byte[] body = (jsonArrayBody == null ? "" : jsonArrayBody).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(AppController.rewriteUrl(url)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setDoOutput(true);
			// Fixed-length mode sends a Content-Length equal to body.length instead of chunked
			// transfer.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			// getInputStream throws for an HTTP error status, so an error reply ends in the catch
			// and null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line ends; putting '\n' back keeps the text valid JSON.
				sb.append(line).append('\n');
			}
			reader.close();
			// The reply must be one JSON object; an array or other text throws JSONException and
			// gives null.
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			// The log shows the URL as passed in, before rewriting.
			Log.e(TAG, "Request to " + url + " failed : " + e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on success and on failure, after the return value has been built.
				conn.disconnect();
			}
		}
	}
}
