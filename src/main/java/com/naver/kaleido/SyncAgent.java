/*
 * Base for agents that send client push-pull requests to the server and report the result code.
 * init must run before sync, since it creates the currentSync counter. setOnline records the
 * client id and starts push, and sync only sends while online. currentSync counts syncs in flight
 * and also acts as a closed flag: dispose waits for it to reach 0 and sets it to -1, after which
 * every SyncCall gives up. Subclasses supply push activation and authentication updates.
 */
package com.naver.kaleido;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SyncAgent {
	static final Logger log = LoggerFactory.getLogger(SyncAgent.class);
	private static final int SYNC_TIMEOUT = 3000;
	protected PrivSyncType.SyncType syncType;
	protected ClientId cid;
	protected boolean online;
	protected AtomicInteger currentSync;
	protected Future<OnSync> networkFuture;
	protected PrivAuthentication authentication;
	protected RequestHandlers reqHandlers;
	protected PushPullTask pushPullTask;
	protected LogUtils.LogHeader headL;
	/**
	 * The default sender posts over REST with the configured timeout; sendRequest goes through
	 * this field, so replacing it changes how every request is sent.
	 */
	protected Sender sender = new Sender() {
		@Override
		public RequestSendResult send(PrivProtocol.Request req, PrivAuthentication authentication) {
			return RestfulHttpRequest.post(req, authentication, Config.Kaleido.getTimeout().intValue());
		}
	};

	public SyncAgent(PrivSyncType.SyncType syncType) {
		this.syncType = syncType;
		headL = new LogUtils.LogHeader(null, Integer.MIN_VALUE);
	}

	void init(PrivAuthentication authentication) {
		this.authentication = authentication;
		currentSync = new AtomicInteger(0);
		initSubClass();
	}

	public Future<OnSync> getNetworkFuture() {
		return networkFuture;
	}

	abstract void setAuthentication(PrivAuthentication authentication);

	abstract void initSubClass();

	void setRequestHandlers(RequestHandlers reqHandlers) {
		this.reqHandlers = reqHandlers;
	}

	void setPushPullTask(PushPullTask pushPullTask) {
		this.pushPullTask = pushPullTask;
	}

	byte getType() {
		return syncType.type();
	}

	PrivSyncType.SyncType getSyncType() {
		return syncType;
	}

	boolean isOnline() {
		return online;
	}

	void setOnline(ClientId cid) {
		this.online = true;
		this.cid = cid;
		this.headL = new LogUtils.LogHeader(cid);
		activatePush();
	}

	void setOffline() {
		this.online = false;
		inactivatePush();
	}

	abstract void activatePush();

	abstract void inactivatePush();

	/**
	 * On a new one-thread executor, cancels the network future without interrupting it, then
	 * always closes the shared OkHttp connections. A failure while cancelling surfaces through the
	 * returned future.
	 */
	Future closeConnections() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future future = executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					if (networkFuture != null)
						networkFuture.cancel(false);
				}
				catch (Exception e) {
					throw new KaleidoRuntimeException(e);
				}
				finally {
					OkHttpWrapper.closeConnections();
				}
			}
		});
		executor.shutdown();
		return future;
	}

	void dispose() {
		// Busy-waits until no sync is running, then sets -1 so that new syncs are refused.
		while (!currentSync.compareAndSet(0, -1)) {
		}
		online = false;
		reqHandlers = null;
		pushPullTask = null;
	}

	Future<OnSync> sync(BasicHandler<OnSync> handler) {
		return sync(handler, SYNC_TIMEOUT);
	}

	Future<OnSync> sync(BasicHandler<OnSync> handler, int timeout) {
		// While offline, the handler still receives ERR_NETWORK_FAIL through SimpleFutureCall, and
		// no request is built.
		if (!online)
			return new SimpleFutureCall<OnSync>(OnSync.ERR_NETWORK_FAIL).getFuture(handler);

		PrivProtocol.ClientPushPull request = pushPullTask.createPushPullRequest();
		return new SyncCall().getFuture(request, timeout, handler);
	}

	@Override
	public String toString() {
		return syncType.name();
	}

	RequestSendResult sendRequest(PrivProtocol.Request req) {
		log.info("{}sends REQ: {}", headL, req);
		RequestSendResult result = sender.send(req, authentication);
		log.info("{}receives REQ: {}:{}", headL, result.code, result.reply);
		return result;
	}

	interface Sender {
		RequestSendResult send(PrivProtocol.Request req, PrivAuthentication authentication);
	}

	class SyncCall implements Callable<OnSync> {
		Future<OnSync> future = null;
		PrivProtocol.ClientPushPull request;
		int timeout;
		BasicHandler<OnSync> handler;
		OnSync code;

		Future<OnSync> getFuture(PrivProtocol.ClientPushPull request, int timeout, BasicHandler<OnSync> handler) {
			this.request = request;
			this.timeout = timeout;
			this.handler = handler;
			this.future = FixedExecutorService.submit(this);
			return future;
		}

		public OnSync call() throws Exception {
			// After dispose the counter is -1, so this increment gives 0; the call then undoes it
			// and reports ERR_NETWORK_FAIL.
			int concurrent = currentSync.incrementAndGet();
			if (concurrent <= 0) {
				currentSync.decrementAndGet();
				if (handler != null)
					SimpleFutureCall.doHandler(handler, OnSync.ERR_NETWORK_FAIL);
				return OnSync.ERR_NETWORK_FAIL;
			}

			try {
				// Above 1, other syncs are still running in parallel, which is only logged.
				if (concurrent > 1)
					log.info("{}Now in Sync: {}", headL, concurrent);
				RequestSendResult result = sendRequest(request);
				code = result.code;

				// Only an OK result marks the push-pull id as answered and passes the reply on;
				// the handler receives whatever code came back.
				if (code == OnSync.OK) {
					pushPullTask.receiveReply(request.pushPullId);
					if (reqHandlers != null)
						reqHandlers.handleClientPushPullReply((PrivProtocol.ClientPushPullReply)result.reply);
				}
				if (handler != null)
					SimpleFutureCall.doHandler(handler, result.code);
				return code;
			}
			finally {
				// Runs even when sending throws, so the counter never stays raised and dispose can
				// still reach 0.
				currentSync.decrementAndGet();
			}
		}
	}
}
