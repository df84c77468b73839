/*
 * A request's OnSync outcome and, only on OK, its decoded reply.
 */
package com.naver.kaleido;

class RequestSendResult {
	OnSync code;
	Object reply;

	RequestSendResult(OnSync code, Object reply) {
		this.code = code;
		this.reply = reply;
	}
}
