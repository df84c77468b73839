/*
 * Callbacks for server pushes and for activation and push-pull replies.
 */
package com.naver.kaleido;

interface RequestHandlers {
	void handleServerPushOnly(PrivProtocol.ServerPushOnly msg);

	void handleClientActivateReply(PrivProtocol.ClientActivateReply msg);

	void handleClientPushPullReply(PrivProtocol.ClientPushPullReply msg);
}
