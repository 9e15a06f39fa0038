package com.zennobex.android.jgxcore;

/**
 * Gets the outcome of a JSONHttpRequest: exactly one of these calls for each request.
 */
public interface JSONHttpRequestListener {

	void OnJSONRequestDone(JSONHttpRequestStub request);

	/**
	 * error is the HTTP status of a reply that was not 200, or -1 when no JSON reply was had.
	 */
	void OnJSONRequestError(JSONHttpRequestStub request, int error);

	void OnJSONRequestCancel(JSONHttpRequestStub request);
}
