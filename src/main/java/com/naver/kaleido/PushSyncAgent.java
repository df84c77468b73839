package com.naver.kaleido;

import java.util.concurrent.Callable;

/**
 * Syncs by REST and hears of other clients' changes on a SessionIO push channel: a pushed data
 * type is queued and pulled at once. Pass one to KaleidoClient.connect.
 */
public class PushSyncAgent extends SyncAgent {
	private SessionIO sessionIO;

	public PushSyncAgent() {
		super(PrivSyncType.SyncType.PUSH);
	}

	@Override
	void setAuthentication(PrivAuthentication authentication) {
		this.authentication = authentication;
	}

	@Override
	void initSubClass() {
	}

	/**
	 * The network future carries the activation's result; the push channel opens once the server
	 * has accepted the client.
	 */
	@Override
	void activatePush() {
		networkFuture = FixedExecutorService.submit(new Callable<OnSync>() {
			@Override
			public OnSync call() throws Exception {
				RequestSendResult result = sendRequest(new PrivProtocol.ClientActivate(cid.getNum(), cid.getCuid(), getType()));
				if (result.code != OnSync.OK)
					return result.code;
				PrivProtocol.ClientActivateReply reply = (PrivProtocol.ClientActivateReply) result.reply;
				if (reqHandlers != null)
					reqHandlers.handleClientActivateReply(reply);
				if (reply.code != 1)
					return reply.code == -2 ? OnSync.ERR_CLIENT_CORRUPTED : OnSync.ERR_AUTHENTICATION;
				openSession();
				return OnSync.OK;
			}
		});
	}

	private void openSession() {
		SessionIO session = new SessionIO(authentication);
		session.cid = cid;
		session.headL = headL;
		session.listener = new PushService.Listener() {
			@Override
			public void receive(PrivProtocol.ServerPushOnly msg) {
				RequestHandlers handlers = reqHandlers;
				if (handlers == null || !online)
					return;
				handlers.handleServerPushOnly(msg);
				sync(null);
			}
		};
		try {
			session.getConnectFuture().get();
			// an agent that went offline meanwhile keeps no channel
			synchronized (this) {
				if (online)
					sessionIO = session;
				else
					session.close();
			}
		} catch (Exception e) {
			log.error("{}fails to open the push channel: {}", headL, e.getMessage());
		}
	}

	@Override
	synchronized void inactivatePush() {
		if (sessionIO != null) {
			sessionIO.close();
			sessionIO = null;
		}
	}
}
