/*
 * Each call starts a new thread, which builds the query and opens an HttpURLConnection with
 * redirects off and 10 second timeouts. The callback runs on that same thread, not the main one.
 * The redirect flag chooses whether a Location header is returned in place of the body.
 */
package com.elmerex.video.wifidxauth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Asks the hotspot's pages on a thread of its own and hands the answer to a CallBack; a request
 * that fails gives "".
 */
public class HttpRequest {

	public interface CallBack {
		void onRequestComplete(String result);
	}

	private static final int TIMEOUT = 10000;

	/** Gives the address the page redirects to, or its body where it does not redirect. */
	public static void doGetAsyn(final String url, final Map<String, String> params, final CallBack callBack) {
		request(url, params, true, callBack);
	}

	/** Gives the body of url with params added as its query. */
	public static void doGetPortalAsyn(final String url, final Map<String, String> params, final CallBack callBack) {
		request(url, params, false, callBack);
	}

	private static void request(final String url, final Map<String, String> params, final boolean redirect,
			final CallBack callBack) {
		new Thread() {
			@Override
			public void run() {
				callBack.onRequestComplete(doGet(url, params, redirect));
			}
		}.start();
	}

	private static String doGet(String url, Map<String, String> params, boolean redirect) {
		HttpURLConnection conn = null;
		try {
			StringBuilder query = new StringBuilder();
			// params must not be null: a null map or a null value throws inside the try, and the
			// result is "".
			for (Map.Entry<String, String> param : params.entrySet()) {
				query.append(query.length() == 0 ? "" : "&")
						.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			if (query.length() > 0) {
				// Joins an existing query with &: "/login?x=1" with {a="b c"} gives
				// "/login?x=1&a=b+c", with keys in the map's iteration order.
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Without this, the connection would follow the redirect and the Location header would
			// never be seen.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			String location = conn.getHeaderField("Location");
			if (redirect && location != null) {
				return location;
			}
			// For an error status getInputStream throws, so the result is "".
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever charset the server names.
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
