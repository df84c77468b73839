/*
 * Base for a server push channel. Subclasses connect, close, handle the connect result and send
 * data. The shared fields carry the client, its authentication, the log header and the Listener
 * that receives ServerPushOnly messages.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A channel on which the server pushes ServerPushOnly messages to listener.
 */
abstract class PushService {
	static final Logger log = LoggerFactory.getLogger(PushService.class);
	/**
	 * Starts with no client; a user such as PushSyncAgent replaces it once the client is known.
	 */
	protected LogUtils.LogHeader headL = new LogUtils.LogHeader(null);
	protected ClientId cid;
	protected PrivAuthentication authentication;
	protected Listener listener;
	private boolean connected = false;

	interface Listener {
		void receive(PrivProtocol.ServerPushOnly msg);
	}

	PushService(PrivAuthentication authentication) {
		this.authentication = authentication;
	}

	/**
	 * Subclasses flip this as their channel opens or drops.
	 */
	void setConnected(boolean connected) {
		this.connected = connected;
	}

	boolean isConnected() {
		return connected;
	}

	abstract Future<?> getConnectFuture() throws IOException;

	abstract void close();

	abstract void processConnectResult(Object object);

	public abstract void send(byte[] data);
}
