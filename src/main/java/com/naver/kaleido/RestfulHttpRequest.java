/*
 * Sends one protocol request over HTTP and turns the outcome into a RequestSendResult. call builds
 * and executes the POST to the request's path. post maps the status code, or an I/O failure, to an
 * OnSync code, and decodes the body into the request's reply class only on 200.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a request as JSON to Config's server and reads its reply. HTTP 200 carries the reply;
 * 401 is an authentication failure, 409 a corrupted client, anything else a network failure.
 */
class RestfulHttpRequest {
	static final Logger log = LoggerFactory.getLogger(RestfulHttpRequest.class);
	static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	static RequestSendResult post(PrivProtocol.Request request, PrivAuthentication authentication, int timeout) {
		try {
			Response response = call(request, authentication, timeout);
			try {
				switch (response.code()) {
				case 200:
					// The reply class comes from the request itself, so a ClientActivate decodes
					// to a ClientActivateReply.
					return new RequestSendResult(OnSync.OK, PrivProtocol.GSON.fromJson(response.body().string(), request.replyType()));
				case 401:
					return new RequestSendResult(OnSync.ERR_AUTHENTICATION, null);
				case 409:
					return new RequestSendResult(OnSync.ERR_CLIENT_CORRUPTED, null);
				default:
					return new RequestSendResult(OnSync.ERR_NETWORK_FAIL, null);
				}
			} finally {
				// Runs on every path, including a body that fails to decode, so the response is
				// always released.
				response.close();
			}
		} catch (SocketTimeoutException e) {
			return new RequestSendResult(OnSync.ERR_TIMEOUT, null);
		} catch (IOException e) {
			// Only the path and message are logged, never the request body.
			log.info("fails to send {}: {}", request.path(), e.getMessage());
			return new RequestSendResult(OnSync.ERR_NETWORK_FAIL, null);
		}
	}

	/**
	 * The headers name the workspace and, unless anonymous, the user.
	 */
	static Response call(PrivProtocol.Request request, PrivAuthentication authentication, int timeout) throws IOException {
		// The body is the request's JSON through the shared GSON, so Dtuids go as strings and
		// operations with base64 params.
		Request.Builder builder = new Request.Builder()
				.url(Config.Kaleido.getServerUrl() + request.path())
				.post(RequestBody.create(JSON, PrivProtocol.GSON.toJson(request)))
				.header("X-Kaleido-Workspace", authentication.getWorkspaceKey());
		// An anonymous authentication has a null user id, and then no user header is sent.
		String userId = authentication.getAuthentication().getUserId();
		if (userId != null)
			builder.header("X-Kaleido-User", userId);
		// The client is chosen by the timeout; execute blocks until the response arrives or the
		// call fails.
		return OkHttpWrapper.getClient(timeout).newCall(builder.build()).execute();
	}
}
