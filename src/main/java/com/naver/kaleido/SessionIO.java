/*
 * Keeps a socket.io websocket connection that delivers server push messages to the listener
 * inherited from PushService. getConnectFuture first asks the server over REST for an access URL
 * and a webhook id. It then opens the socket, registers the listeners and waits for either the
 * connect event or the configured timeout. A disconnect, an error or a failed session.connected
 * webhook response each end in closeSocket. closeSocket unregisters the same listener instances,
 * drops the socket and marks the service disconnected. send and processConnectResult do nothing
 * here.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

class SessionIO extends PushService {
	private static final String CHANNEL = "nchat:channel";
	private static final String SEND_EVENT = "send";
	private static final String PUSH_EVENT = "push";
	private static final String WEBHOOK_RESPONSE = "nchat:webhook:response";
	private Socket socket;
	private Emitter.Listener onConnectListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			log.trace("{}onConnect", headL);
			// Releases the wait in the task started by getConnectFuture.
			latch.countDown();
		}
	};
	private Emitter.Listener onChannelListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			String msg = (String)args[0];
			log.trace("{}onEvent : {}", headL, msg);
		}
	};
	private Emitter.Listener onSendListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			String response = (String)args[0];
		}
	};
	private Emitter.Listener onDisconnectListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			log.trace("{}onDisconnect", headL);
			closeSocket();
		}
	};
	private Emitter.Listener onErrorListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			log.error("{}onError : {}", headL, args[0].toString());
			closeSocket();
		}
	};

	private Emitter.Listener onPushListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			JSONObject data = (JSONObject)args[0];
			log.trace("{}onPush : ", headL, data);
			try {
				String message = data.getString("DATA");
				// The push payload is the base64 text in the DATA field, decoded before it reaches
				// the listener; a payload without DATA is only logged.
				listener.receive(PrivProtocol.ServerPushOnly.decodeBase64(message));
			}
			catch (JSONException e) {
				log.error("Failed to parse Push event : {}", data.toString());
			}
		}
	};

	/**
	 * Set by getAccessUrl; incoming webhook responses are matched against it.
	 */
	private String webHookId;
	private Emitter.Listener onWebHookResponseListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			try {
				JsonParser parser = new JsonParser();
				JsonObject object = parser.parse((String)args[0]).getAsJsonObject();
				String webhookId = object.get("webhookId").getAsString();
				String event = object.get("event").getAsString();
				int statusCode = object.get("statusCode").getAsInt();
				log.trace("{}onWebHookResponse : {}", headL, object);
				// Only a non-200 response to session.connected for this socket's own webhook id
				// closes the socket. Other events and ids are only traced, and unparsable payloads
				// are logged.
				if ((webhookId.equals(webHookId)) && (event.equals("session.connected"))
					&& statusCode != 200) {
					log.error("{}Server does not correctly responsed on WebHook connected event", headL);
					closeSocket();
				}
			}
			catch (Exception e) {
				log.error("{}Failed to parse WebHook Response. {}", headL, args[0]);
			}
		}
	};
	private CountDownLatch latch;

	protected SessionIO(PrivAuthentication auth) {
		super(auth);
	}

	@Override
	Future<?> getConnectFuture() throws IOException {
		// Each call starts its own single-thread executor, which ends with the connect.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The future completes normally both when the connect event arrives and when the wait
		// times out. An exception from getAccessUrl or IO.socket fails it instead.
		Future<?> future = executor.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				String url = getAccessUrl();
				socket = IO.socket(url, new IO.Options() {
					{
						forceNew = true; // a socket of its own: another client's has another auth
						reconnection = false;
						// This 2000 ms socket.io timeout is separate from the configured timeout
						// used by the OkHttp client below.
						timeout = 2000;
						transports = new String[]{"websocket"};
						secure = true; // is wss
						webSocketFactory = new OkHttpClient()
							.newBuilder()
							.connectTimeout(Config.Kaleido.getTimeout().intValue(), TimeUnit.MILLISECONDS)
							.readTimeout(Config.Kaleido.getTimeout().intValue(), TimeUnit.MILLISECONDS)
							.build();
					}
				});
				// The latch is created before connect so that the connect listener always counts
				// down the latch this task waits on.
				latch = new CountDownLatch(1);
				addListeners();
				socket.connect();
				// Waits at most the configured timeout in milliseconds, then returns whether or
				// not the connect happened.
				latch.await(Config.Kaleido.getTimeout().intValue(), TimeUnit.MILLISECONDS);
				return null;
			}
		});
		// shutdown lets the submitted task finish, then ends the executor's thread.
		executor.shutdown();
		return future;
	}

	@Override
	void close() {
		closeSocket();
	}

	private String getAccessUrl() {
		PrivProtocol.Request request = new PrivProtocol.SessionIOUrlRequest(cid.getNum());
		// Uses a fixed 3000 ms timeout for this request, separate from the socket timeouts.
		RequestSendResult result = RestfulHttpRequest.post(request, authentication, 3000);
		if (result == null)
			throw new IllegalStateException("Failed to get Session IO access url");

		if (result.code != OnSync.OK)
			throw new IllegalStateException("Failed to get Session IO access url. Code : " + result.code.getMessage());
		PrivProtocol.SessionIOUrlReply reply = (PrivProtocol.SessionIOUrlReply)result.reply;
		if (reply.getCode() != 200)
			throw new IllegalStateException("Failed to get Session IO access url");
		webHookId = reply.getWebHookId();
		// With url U and auth A, this returns U?auth=A.
		return String.format("%s?auth=%s", reply.getUrl(), reply.getAuth());
	}

	@Override
	void processConnectResult(Object object) {

	}

	@Override
	public void send(byte[] data) {
	}

	private void addListeners() {
		socket.on(Socket.EVENT_CONNECT, onConnectListener);
		socket.on(CHANNEL, onChannelListener);
		socket.on(SEND_EVENT, onSendListener);
		socket.on(Socket.EVENT_DISCONNECT, onDisconnectListener);
		socket.on(Socket.EVENT_ERROR, onErrorListener);
		socket.on(Socket.EVENT_CONNECT_ERROR, onErrorListener);
		socket.on(Socket.EVENT_CONNECT_TIMEOUT, onErrorListener);
		socket.on(PUSH_EVENT, onPushListener);
		socket.on(WEBHOOK_RESPONSE, onWebHookResponseListener);
	}

	/**
	 * Synchronized and null-checked because several listeners and close() can all call it. A
	 * second caller finds socket null and returns.
	 */
	private synchronized void closeSocket() {
		if (socket == null)
			return;
		// off takes the same listener objects that were given to on, which is why they are kept in
		// fields.
		socket.off(Socket.EVENT_CONNECT, onConnectListener);
		socket.off(CHANNEL, onChannelListener);
		socket.off(SEND_EVENT, onSendListener);
		socket.off(Socket.EVENT_DISCONNECT, onDisconnectListener);
		socket.off(Socket.EVENT_ERROR, onErrorListener);
		socket.off(Socket.EVENT_CONNECT_ERROR, onErrorListener);
		socket.off(Socket.EVENT_CONNECT_TIMEOUT, onErrorListener);
		socket.off(PUSH_EVENT, onPushListener);
		socket.off(WEBHOOK_RESPONSE, onWebHookResponseListener);

		socket.close();
		socket = null;
		setConnected(false);
	}
}
