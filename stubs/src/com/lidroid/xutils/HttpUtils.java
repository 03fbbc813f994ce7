// Stand-in for xUtils 2's HttpUtils, which no registry serves: only the members this app calls.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET requests with java.net.HttpURLConnection on a background thread; the callbacks are posted
 * to the main thread. Successful bodies are kept in memory, by URL, for the configured time.
 */
public class HttpUtils {

	private static final int TIMEOUT_MS = 15000;
	private static final int CACHE_SIZE = 32;

	/** Bodies by URL; the oldest entry goes when the cache is full. */
	private static final Map<String, CacheEntry> CACHE = new LinkedHashMap<String, CacheEntry>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
			return size() > CACHE_SIZE;
		}
	};

	private static class CacheEntry {
		final String body;
		final long expiresAt;

		CacheEntry(String body, long expiresAt) {
			this.body = body;
			this.expiresAt = expiresAt;
		}
	}

	private long cacheExpiry;

	public void configCurrentHttpCacheExpiry(long cacheExpiry) {
		this.cacheExpiry = cacheExpiry;
	}

	/**
	 * The method is ignored and every request goes out as a GET, whereas xUtils sends the method
	 * it is given.
	 */
	public void send(HttpRequest.HttpMethod method, final String url,
			final RequestCallBack<String> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final long expiry = cacheExpiry;
		callBack.onStart();

		final String cached = cached(url);
		if (cached != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callBack.onSuccess(new ResponseInfo<String>(cached));
				}
			});
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					final int status = conn.getResponseCode();
					if (status < 200 || status > 299) {
						final String message = "HTTP " + status + " " + conn.getResponseMessage();
						handler.post(new Runnable() {
							@Override
							public void run() {
								callBack.onFailure(new HttpException(message, null), message);
							}
						});
						return;
					}
					final String body = read(conn.getInputStream());
					if (expiry > 0) {
						synchronized (CACHE) {
							CACHE.put(url, new CacheEntry(body, System.currentTimeMillis() + expiry));
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(body));
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e.toString(), e), e.toString());
						}
					});
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}

	private static String cached(String url) {
		synchronized (CACHE) {
			CacheEntry entry = CACHE.get(url);
			if (entry == null)
				return null;
			if (entry.expiresAt <= System.currentTimeMillis()) {
				CACHE.remove(url);
				return null;
			}
			return entry.body;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
