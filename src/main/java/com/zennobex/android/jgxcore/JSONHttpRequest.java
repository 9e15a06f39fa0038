package com.zennobex.android.jgxcore;

import android.content.Context;
import android.os.Handler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts forms and reads JSON replies on worker threads; listeners are called on the main thread.
 */
public class JSONHttpRequest {

	private final ExecutorService mExecutor;
	private final Handler mMainHandler;
	/**
	 * The requests neither answered nor cancelled, with their listeners.
	 */
	private final Hashtable<JSONHttpRequestStub, JSONHttpRequestListener> mPending = new Hashtable<JSONHttpRequestStub, JSONHttpRequestListener>();

	/**
	 * At most maxRequests requests are under way at once; the others wait their turn.
	 */
	public JSONHttpRequest(Context context, int maxRequests) {
		mExecutor = Executors.newFixedThreadPool(maxRequests);
		mMainHandler = new Handler(context.getMainLooper());
	}

	/**
	 * Posts the pairs to url as a UTF-8 form.
	 */
	public JSONHttpRequestStub request(final String url, final List<NameValuePair> pairs, JSONHttpRequestListener listener, Object userData) {
		final JSONHttpRequestStub stub = new JSONHttpRequestStub();
		stub.mUserData = userData;
		mPending.put(stub, listener);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final int error = post(stub, url, pairs);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						JSONHttpRequestListener listener = mPending.remove(stub);
						if (null == listener) {
							return; // cancelled
						}
						if (0 == error) {
							listener.OnJSONRequestDone(stub);
						} else {
							listener.OnJSONRequestError(stub, error);
						}
					}
				});
			}
		});
		return stub;
	}

	/**
	 * Tells the listener at once, on this thread; the request's reply, if any comes, is dropped.
	 */
	public void cancel(JSONHttpRequestStub stub) {
		JSONHttpRequestListener listener = mPending.remove(stub);
		if (null != listener) {
			listener.OnJSONRequestCancel(stub);
		}
	}

	/**
	 * Returns 0 with the reply parsed into the stub, the HTTP status of a reply that is not 200,
	 * or -1.
	 */
	private static int post(JSONHttpRequestStub stub, String url, List<NameValuePair> pairs) {
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : pairs) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}

			int status = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK != status) {
				return status;
			}
			Object reply;
			try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
				reply = new JSONTokener(in.useDelimiter("\\A").next()).nextValue();
			}
			if (reply instanceof JSONArray) {
				stub.mJSONArray = (JSONArray) reply;
			} else {
				stub.mJSONObject = (JSONObject) reply;
			}
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
}
