// Stands in for the sync service's server, which can't be had here: HTTP for the library's requests, socket.io for its pushes.
package com.naver.kaleido;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps clients, users and the counters' operation logs in memory and answers each request from
 * them. The counters of one workspace share their keys.
 */
public class ServerStandIn {
	static final Logger log = LoggerFactory.getLogger(ServerStandIn.class);
	// the number of the server's own operations (snapshots); clients are numbered from 1
	private static final int SERVER_NUM = 0;

	private final String host;
	private final int pushPort;
	private final HttpServer http;
	private final SocketIOServer push;

	final Map<Integer, Client> clients = new HashMap<Integer, Client>();
	private final Map<String, Client> sessions = new HashMap<String, Client>();
	private final Map<String, PrivUid.Dtuid> users = new HashMap<String, PrivUid.Dtuid>();
	// live counters by workspace and key; all counters, deleted ones too, by dtuid
	private final Map<String, Counter> counters = new HashMap<String, Counter>();
	private final Map<PrivUid.Dtuid, Counter> byDtuid = new HashMap<PrivUid.Dtuid, Counter>();

	static class Client {
		int num;
		PrivUid.Dtuid cuid;
		PrivUid.Dtuid owner;
		UserType ownerType;
		String workspace;
		// its live push sockets, by the session auth each connected with
		final Map<String, SocketIOClient> sockets = new HashMap<String, SocketIOClient>();
	}

	static class Counter {
		PrivOpQueuePack.OpQueuePack created;
		List<PrivOperations.Operation> log = new ArrayList<PrivOperations.Operation>();
		// the last seq stored of each client's own operations
		Map<Integer, Integer> seqs = new HashMap<Integer, Integer>();
		Set<Integer> attached = new HashSet<Integer>();
		boolean deleted;
		// the operations replayed: its value and property
		KaleidoIntCnt state;

		int seq(Client c) {
			Integer seq = seqs.get(c.num);
			return seq == null ? 0 : seq;
		}
	}

	public ServerStandIn(String host, int httpPort, int pushPort) throws IOException {
		this.host = host;
		this.pushPort = pushPort;
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		com.corundumstudio.socketio.Configuration config = new com.corundumstudio.socketio.Configuration();
		config.setHostname(host);
		config.setPort(pushPort);
		config.getSocketConfig().setReuseAddress(true);
		// the client's websocket gives up after a read timeout of Config's: pings keep it busy
		config.setPingInterval(Config.Kaleido.getTimeout() / 2);
		push = new SocketIOServer(config);
		push.addConnectListener(new ConnectListener() {
			@Override
			public void onConnect(SocketIOClient socket) {
				synchronized (ServerStandIn.this) {
					String auth = socket.getHandshakeData().getSingleUrlParam("auth");
					Client c = sessions.get(auth);
					if (c == null)
						socket.disconnect();
					else
						c.sockets.put(auth, socket);
				}
			}
		});
		push.addDisconnectListener(new DisconnectListener() {
			@Override
			public void onDisconnect(SocketIOClient socket) {
				synchronized (ServerStandIn.this) {
					String auth = socket.getHandshakeData().getSingleUrlParam("auth");
					Client c = sessions.get(auth);
					if (c != null)
						c.sockets.remove(auth, socket);
				}
			}
		});
	}

	public void start() {
		http.start();
		push.start();
		log.info("server stand-in: http on {}:{}, push on {}", host, http.getAddress().getPort(), pushPort);
	}

	public void stop() {
		http.stop(0);
		push.stop();
	}

	/**
	 * Serves on the host and port of Config (or the port given), pushes on the next port.
	 */
	public static void main(String[] args) throws IOException {
		URI url = URI.create(Config.Kaleido.getServerUrl());
		int port = args.length > 0 ? Integer.parseInt(args[0]) : url.getPort();
		new ServerStandIn(url.getHost(), port, port + 1).start();
		System.out.println("server stand-in: http://" + url.getHost() + ":" + port + ", push on port " + (port + 1));
	}

	private void answer(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		String json = new String(body.toByteArray(), StandardCharsets.UTF_8);
		String userId = exchange.getRequestHeaders().getFirst("X-Kaleido-User");
		String workspace = exchange.getRequestHeaders().getFirst("X-Kaleido-Workspace");
		Object reply;
		try {
			synchronized (this) {
				reply = reply(exchange.getRequestURI().getPath(), json, userId, workspace);
			}
		} catch (RuntimeException e) {
			log.error("fails to answer {}", json, e);
			reply = null;
		}
		byte[] out = reply == null ? new byte[0] : PrivProtocol.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
		// an unknown client (or a request it can't read) is answered 409
		exchange.sendResponseHeaders(reply == null ? 409 : 200, out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private Object reply(String path, String json, String userId, String workspace) {
		switch (path) {
		case "/ClientCreate":
			return create(PrivProtocol.GSON.fromJson(json, PrivProtocol.ClientCreate.class), userId, workspace);
		case "/ClientActivate":
			return activate(PrivProtocol.GSON.fromJson(json, PrivProtocol.ClientActivate.class), userId);
		case "/ClientPushPull":
			return pushPull(PrivProtocol.GSON.fromJson(json, PrivProtocol.ClientPushPull.class));
		case "/ClientUserQuery":
			PrivProtocol.ClientUserQuery query = PrivProtocol.GSON.fromJson(json, PrivProtocol.ClientUserQuery.class);
			UserQueryResult result = new UserQueryResult();
			PrivUid.Dtuid uid = user(query.userId, query.makeIfNotExist);
			result.code = uid == null ? 0 : 1;
			result.user = uid == null ? null : new KaleidoUser(uid, query.userId);
			return result;
		case "/SessionIOUrlRequest":
			PrivProtocol.SessionIOUrlRequest request = PrivProtocol.GSON.fromJson(json, PrivProtocol.SessionIOUrlRequest.class);
			Client c = clients.get(request.clientNum);
			if (c == null)
				return null;
			PrivProtocol.SessionIOUrlReply url = new PrivProtocol.SessionIOUrlReply();
			url.code = 200;
			url.url = "http://" + host + ":" + pushPort;
			url.auth = UUID.randomUUID().toString();
			url.webHookId = "webhook-" + c.num;
			sessions.put(url.auth, c);
			return url;
		default:
			return null;
		}
	}

	private PrivUid.Dtuid user(String userId, boolean make) {
		PrivUid.Dtuid uid = users.get(userId);
		if (uid == null && make) {
			uid = new PrivUid.Dtuid();
			users.put(userId, uid);
		}
		return uid;
	}

	private static boolean validSyncType(byte type) {
		for (PrivSyncType.SyncType t : PrivSyncType.SyncType.values()) {
			if (t.type() == type)
				return true;
		}
		return false;
	}

	private PrivProtocol.ClientCreateReply create(PrivProtocol.ClientCreate request, String userId, String workspace) {
		PrivProtocol.ClientCreateReply reply = new PrivProtocol.ClientCreateReply();
		if (!validSyncType(request.syncType)) {
			reply.code = -101;
			return reply;
		}
		// a cuid already known belongs to its first owner
		PrivUid.Dtuid owner = userId == null ? new PrivUid.Dtuid() : user(userId, true);
		for (Client known : clients.values()) {
			if (known.cuid.equals(request.cuid) && !known.owner.equals(owner)) {
				reply.code = -102;
				return reply;
			}
		}
		Client c = new Client();
		c.num = clients.size() + 1;
		c.cuid = request.cuid;
		c.owner = owner;
		c.ownerType = userId == null ? UserType.ANONYMOUS : UserType.LOGIN;
		c.workspace = workspace;
		clients.put(c.num, c);
		reply.code = 1;
		reply.clientNum = c.num;
		reply.owner = owner;
		reply.createTime = System.currentTimeMillis();
		return reply;
	}

	private PrivProtocol.ClientActivateReply activate(PrivProtocol.ClientActivate request, String userId) {
		PrivProtocol.ClientActivateReply reply = new PrivProtocol.ClientActivateReply();
		Client c = clients.get(request.clientNum);
		if (!validSyncType(request.syncType))
			reply.code = -1;
		else if (c == null)
			reply.code = -2;
		else if (!c.cuid.equals(request.cuid))
			reply.code = -3;
		else if (userId == null ? c.ownerType != UserType.ANONYMOUS : !c.owner.equals(users.get(userId)))
			reply.code = -4;
		else
			reply.code = 1;
		return reply;
	}

	private PrivProtocol.ClientPushPullReply pushPull(PrivProtocol.ClientPushPull request) {
		Client c = clients.get(request.clientNum);
		if (c == null)
			return null;
		PrivProtocol.ClientPushPullReply reply = new PrivProtocol.ClientPushPullReply();
		reply.opQueuePacks = new ArrayList<PrivOpQueuePack.OpQueuePack>();
		for (PrivOpQueuePack.OpQueuePack pack : request.opQueuePacks) {
			Counter k = pack.getDtuid() == null ? null : byDtuid.get(pack.getDtuid());
			int length = k == null ? 0 : k.log.size();
			reply.opQueuePacks.add(pushPull(c, pack));
			if (k == null)
				k = byDtuid.get(pack.getDtuid());
			if (k != null && k.log.size() > length)
				notifyOthers(c, k);
		}
		return reply;
	}

	/**
	 * The pack's summary asks for its data type's state: 0 attached, 1 create, 2 attach, 3 attach
	 * or create, 4 detach, 8 delete, 9 created and deleted locally; 16 a snapshot with an attach.
	 */
	private PrivOpQueuePack.OpQueuePack pushPull(Client c, PrivOpQueuePack.OpQueuePack pack) {
		int state = pack.getSummary() & ~PrivOpQueuePack.OpQueuePack.SNAPSHOT;
		Counter k = counters.get(c.workspace + "/" + pack.getKey());
		if (state == 9) // never reached the server: nothing to keep
			return reply(c, pack, null, PrivOpQueuePack.OpQueuePack.DELETE);
		if (state == 1 || state == 3 && k == null) {
			if (k != null)
				return error(pack, PrivOperations.ErrorOperation.Result.ERR_CREATE_KEY_USED, null);
			if (byDtuid.containsKey(pack.getDtuid()))
				return error(pack, PrivOperations.ErrorOperation.Result.ERR_CREATE_DUPLICATE_DTUID, null);
			if (c.ownerType == UserType.ANONYMOUS)
				return error(pack, PrivOperations.ErrorOperation.Result.ERR_NO_AUTHORITY_TO_CREATE, null);
			k = new Counter();
			k.created = pack;
			k.state = new KaleidoIntCnt(pack.getDtuid(), pack.getKey(), SERVER_NUM, new PrivDataProperty.DataProperty(null, null, null, null));
			k.attached.add(c.num);
			counters.put(c.workspace + "/" + pack.getKey(), k);
			byDtuid.put(pack.getDtuid(), k);
			store(c, k, pack);
			return reply(c, pack, k, PrivOpQueuePack.OpQueuePack.CREATE);
		}
		if (state == 2 || state == 3) {
			if (k == null)
				return error(pack, PrivOperations.ErrorOperation.Result.ERR_NOT_EXIST, null);
			if (k.created.getType() != pack.getType())
				return error(pack, PrivOperations.ErrorOperation.Result.ERR_ATTACH_WRONG_TYPE, null);
			if (!readable(k, c))
				return error(pack, PrivOperations.ErrorOperation.Result.ERR_NOT_ATTACHED_NO_AUTHORTY, null);
			k.attached.add(c.num);
			return reply(c, pack, k, (byte) (PrivOpQueuePack.OpQueuePack.ATTACH | pack.getSummary() & PrivOpQueuePack.OpQueuePack.SNAPSHOT));
		}
		k = byDtuid.get(pack.getDtuid());
		if (k == null)
			return error(pack, PrivOperations.ErrorOperation.Result.ERR_NOT_EXIST, null);
		if (!k.attached.contains(c.num))
			return error(pack, PrivOperations.ErrorOperation.Result.ERR_NOT_ATTACHED, null);
		if (!readable(k, c)) {
			k.attached.remove(c.num);
			return error(pack, PrivOperations.ErrorOperation.Result.ERR_NO_AUTHORITY_TO_READ, snapshot(k, c));
		}
		if (state != 0 && state != 4 && state != 8)
			return error(pack, PrivOperations.ErrorOperation.Result.ERR_PROTOCOL_VIOLATION, null);
		if (hasNewOps(c, k, pack) && !k.state.getProperty().isWritable(c.owner, c.ownerType))
			return error(pack, PrivOperations.ErrorOperation.Result.ERR_NO_AUTHORITY_TO_WRITE, snapshot(k, c));
		// a deleted counter takes no more operations: the client gets the delete instead
		if (!k.deleted)
			store(c, k, pack);
		if (state == 4)
			k.attached.remove(c.num);
		if (state == 8) {
			k.deleted = true;
			counters.values().remove(k);
		}
		// a deleted counter tells whoever asks afterwards that it is gone
		if (k.deleted && state == 0 && pack.getCheckPoint().getLamport() >= k.log.size())
			return error(pack, PrivOperations.ErrorOperation.Result.ERR_NOT_EXIST, null);
		return reply(c, pack, k, (byte) state);
	}

	private static boolean hasNewOps(Client c, Counter k, PrivOpQueuePack.OpQueuePack pack) {
		for (PrivOperations.Operation op : pack.getOperations()) {
			if (op.getSeq() > k.seq(c))
				return true;
		}
		return false;
	}

	// appends the client's operations not stored yet (a pack may repeat ones already sent)
	private static void store(Client c, Counter k, PrivOpQueuePack.OpQueuePack pack) {
		for (PrivOperations.Operation op : pack.getOperations()) {
			if (op.getSeq() <= k.seq(c))
				continue;
			op.setClientNum(c.num);
			k.log.add(op);
			k.seqs.put(c.num, op.getSeq());
			k.state.replay(op);
		}
	}

	// the owner, a permitted user and the public ACE's readers may read
	private static boolean readable(Counter k, Client c) {
		PrivDataProperty.DataProperty prop = k.state.getProperty();
		if (prop.isWritable(c.owner, c.ownerType) || prop.getPermittedUserAcl() != null && prop.getPermittedUserAcl().containsKey(c.owner))
			return true;
		PrivKaleidoAce.Ace ace = prop.getPublicAce();
		int code = ace == null ? 0 : ace.getCode();
		return code >= (c.ownerType == UserType.ANONYMOUS ? PublicPermission.ALL_READ_LOGIN_READ.code : PublicPermission.ALL_NONE_LOGIN_READ.code);
	}

	private static PrivOperations.SnapshotOperation snapshot(Counter k, Client c) {
		PrivOperations.SnapshotOperation snap = new PrivOperations.SnapshotOperation(k.state.getSnapshot(),
				k.state.getProperty().toBytes(), k.log.size());
		snap.setOpId(new OperationId(SERVER_NUM, k.seq(c), k.state.getLamport(), k.created.getEpoch()));
		return snap;
	}

	/**
	 * The server's checkpoint and the operations since the client's: all of them for an attach
	 * (the client has none yet), else the other clients' ones; only a snapshot when asked.
	 */
	private static PrivOpQueuePack.OpQueuePack reply(Client c, PrivOpQueuePack.OpQueuePack pack, Counter k, byte summary) {
		PrivOpQueue.OpQueue ops = new PrivOpQueue.OpQueue();
		if (k == null)
			return new PrivOpQueuePack.OpQueuePack(pack.getDtuid(), pack.getKey(), pack.getType(), pack.getEpoch(), ops,
					new PrivCheckPoint.CheckPoint(0, pack.getCheckPoint().getSeq()), summary, pack.getTypeSpec());
		boolean attach = (summary & PrivOpQueuePack.OpQueuePack.ATTACH) != 0;
		if ((summary & PrivOpQueuePack.OpQueuePack.SNAPSHOT) != 0) {
			ops.add(snapshot(k, c));
		} else {
			for (PrivOperations.Operation op : k.log.subList((int) Math.min(pack.getCheckPoint().getLamport(), k.log.size()), k.log.size())) {
				if (attach || op.getClientNum() != c.num)
					ops.add(op);
			}
		}
		PrivOpQueuePack.OpQueuePack created = k.created;
		return new PrivOpQueuePack.OpQueuePack(created.getDtuid(), created.getKey(), created.getType(), created.getEpoch(), ops,
				new PrivCheckPoint.CheckPoint(k.log.size(), k.seq(c)), summary, created.getTypeSpec());
	}

	private static PrivOpQueuePack.OpQueuePack error(PrivOpQueuePack.OpQueuePack pack, PrivOperations.ErrorOperation.Result result,
			PrivOperations.SnapshotOperation snapshot) {
		log.info("refuses {}: {}", pack, result);
		PrivOpQueue.OpQueue ops = new PrivOpQueue.OpQueue();
		ops.add(new PrivOperations.ErrorOperation(result));
		if (snapshot != null)
			ops.add(snapshot);
		return new PrivOpQueuePack.OpQueuePack(pack.getDtuid(), pack.getKey(), pack.getType(), pack.getEpoch(), ops,
				pack.getCheckPoint(), (byte) (pack.getSummary() | PrivOpQueuePack.OpQueuePack.ERROR), pack.getTypeSpec());
	}

	// tells the other connected clients of the counter that it has changed
	private void notifyOthers(Client sender, Counter k) {
		PrivProtocol.ServerPushOnly msg = new PrivProtocol.ServerPushOnly();
		PrivOpQueuePack.OpQueuePack created = k.created;
		msg.opQueuePackMap = Collections.singletonList(new PrivOpQueuePack.OpQueuePack(created.getDtuid(), created.getKey(),
				created.getType(), created.getEpoch(), new PrivOpQueue.OpQueue(), new PrivCheckPoint.CheckPoint(k.log.size(), 0),
				(byte) 0, created.getTypeSpec()));
		String data = msg.encodeBase64();
		for (Client c : clients.values()) {
			if (c != sender && k.attached.contains(c.num)) {
				for (SocketIOClient socket : c.sockets.values())
					socket.sendEvent("push", Collections.singletonMap("DATA", data));
			}
		}
	}
}
