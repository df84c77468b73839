/*
 * Sends a user query with its authentication and timeout and parses the JSON body of a 200
 * response into a UserQueryResult. Any other status throws IOException, and the response is closed
 * either way.
 */
package com.naver.kaleido;

import java.io.IOException;

import okhttp3.Response;

class UserQueryHttpRequest {
	static UserQueryResult post(PrivProtocol.ClientUserQuery query, PrivAuthentication authentication, int timeout) throws IOException {
		Response response = RestfulHttpRequest.call(query, authentication, timeout);
		try {
			if (response.code() != 200)
				throw new IOException("user query failed: HTTP " + response.code());
			return PrivProtocol.GSON.fromJson(response.body().string(), UserQueryResult.class);
		} finally {
			response.close();
		}
	}
}
