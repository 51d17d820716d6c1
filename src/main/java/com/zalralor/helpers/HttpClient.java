/*
 * A singleton that makes URLConnections with connect and read timeouts to paths or full URLs.
 * fetch builds on makeUrlConnection to send a request and return the whole response body as bytes.
 */
package com.zalralor.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Connections to the content backend. A url that is only a path is taken from the backend that
 * the config names.
 */
public class HttpClient {

	public static final String TAG = HttpClient.class.getName();
	/**
	 * Timeout in ms, used for connecting and, unless fetch is given another value, for reading.
	 */
	public static final int TIMEOUT = 15000;
	private static final HttpClient INSTANCE = new HttpClient();

	public static HttpClient get() {
		return INSTANCE;
	}

	/**
	 * Makes the connection object only; nothing is sent until it is read. Null when the url is
	 * not one.
	 */
	public URLConnection makeUrlConnection(String url) {
		try {
			// The url is passed through UrlUtils.absolute first, so a bare path goes to the
			// backend and a full URL is used unchanged.
			URLConnection connection = new URL(UrlUtils.absolute(url)).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			return connection;
		} catch (IOException e) {
			// Only a malformed URL or a failure to open ends up here. Callers must handle the
			// null.
			L.e(TAG, url, e);
			return null;
		}
	}

	/**
	 * Sends the request and returns the answer's body; an answer other than 2xx throws.
	 */
	public byte[] fetch(String method, String url, String body, int timeout) throws IOException {
		// The cast holds for http and https URLs.
		HttpURLConnection connection = (HttpURLConnection) makeUrlConnection(url);
		if (connection == null) {
			throw new IOException("No connection for " + url);
		}
		// The read timeout set by makeUrlConnection is replaced by the caller's value; the connect
		// timeout stays TIMEOUT.
		connection.setReadTimeout(timeout);
		connection.setRequestMethod(method);
		try {
			// A null body sends no request body. A non-null body is sent as UTF-8 and turns output
			// on.
			if (body != null) {
				connection.setDoOutput(true);
				try (OutputStream os = connection.getOutputStream()) {
					os.write(body.getBytes("UTF-8"));
				}
			}
			// getResponseCode is what sends the request. For example, 204 / 100 is 2 and is
			// accepted, while 304 gives 3 and throws.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException(connection.getResponseCode() + " for " + url);
			}
			// Reads the body in 8 KB chunks until the end of the stream, so the whole response is
			// held in memory.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream is = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			return out.toByteArray();
		} finally {
			// The connection is disconnected whether the call returns or throws.
			connection.disconnect();
		}
	}
}
