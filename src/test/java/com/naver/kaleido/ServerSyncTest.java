/*
 * Runs real clients against an in-process ServerStandIn bound to two free local ports, the first
 * of which is also set in Config as the server address. Each test gets a random workspace, which
 * is also part of every store path, so each test starts with new client stores under
 * target/kaleido-it. client() only builds a client; connected() also waits for the connect to
 * succeed and for the server to list a push socket for it. Tests then create or attach
 * KaleidoIntCnt counters, sync, and poll with await until a value or a Recorder state appears,
 * because replies and pushes come in on other threads.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Real clients syncing through the server stand-in started in-process.
 */
public class ServerSyncTest {
	/**
	 * Shared by all tests; pushSockets reads its clients map while holding its monitor.
	 */
	static ServerStandIn server;
	String workspace;

	@BeforeClass
	public static void startServer() throws Exception {
		// The HTTP port goes into Config before any client exists, so every client made later is
		// pointed at this server.
		int http = freePort();
		Config.Kaleido.setServer("127.0.0.1", http);
		server = new ServerStandIn("127.0.0.1", http, freePort());
		server.start();
		new File("target/kaleido-it").mkdirs();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void newWorkspace() {
		workspace = UUID.randomUUID().toString();
	}

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed so the server can bind
	 * that port itself.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	KaleidoClient client(String name, String user) {
		// The store path joins name and workspace, so the same name used twice in one test reopens
		// the same store, which the restart case relies on.
		return Kaleido.createClient("target/kaleido-it/" + name + "-" + workspace, null, workspace, new Authentication(user));
	}

	KaleidoClient connected(String name, String user) throws Exception {
		KaleidoClient client = client(name, user);
		// The connect must finish within 10 seconds; an error result fails the test with its
		// toString as the message.
		OnConnect onConnect = client.connect(new PushSyncAgent()).get(10, TimeUnit.SECONDS);
		assertFalse(onConnect.toString(), onConnect.isError());
		awaitPushChannel(client);
		return client;
	}

	static int pushSockets(KaleidoClient client) {
		// The client number is the key of server.clients, and the socket count is read under the
		// server's monitor.
		int num = ((KaleidoClientImpl) client).getClientId().getNum();
		synchronized (server) {
			return server.clients.get(num).sockets.size();
		}
	}

	// the push channel opens after the activation, which follows a first connect's create
	static void awaitPushChannel(KaleidoClient client) throws Exception {
		await(() -> pushSockets(client) > 0);
	}

	static void sync(KaleidoClient client) throws Exception {
		assertEquals(OnSync.OK, client.sync().get(10, TimeUnit.SECONDS));
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 250 times at 20 ms, about five seconds, then asserts once more, so a
		// condition that never holds fails the test.
		for (int i = 0; i < 250 && !condition.call(); i++)
			Thread.sleep(20);
		assertTrue(condition.call());
	}

	static Callable<Boolean> valueIs(final KaleidoIntCnt counter, final int value) {
		return () -> counter.get() == value;
	}

	/**
	 * Records what a data type's handler is told.
	 */
	static class Recorder implements DataHandler<KaleidoIntCnt> {
		/**
		 * Synchronized because the handler is called from client threads while the test thread
		 * polls these lists.
		 */
		final List<OnState.Code> states = Collections.synchronizedList(new ArrayList<OnState.Code>());
		final List<OnRemote<KaleidoIntCnt>> remotes = Collections.synchronizedList(new ArrayList<OnRemote<KaleidoIntCnt>>());

		@Override
		public void onStateChanged(OnState<KaleidoIntCnt> onState) {
			states.add(onState.getCode());
		}

		@Override
		public void onRemoteOperations(OnRemote<KaleidoIntCnt> onRemote) {
			remotes.add(onRemote);
		}

		Callable<Boolean> told(final OnState.Code code) {
			// Checks whether the code was ever reported, not whether it was the last one.
			return () -> states.contains(code);
		}
	}

	static DataTypeOptions shared() {
		// ALL_NONE_LOGIN_WRITE lets other logged-in users attach and write; without it, alice's
		// default ACL keeps bob out, as serverRefusesWhatItMust shows.
		return new DataTypeOptions.Builder().setPublicAcl(PublicPermission.ALL_NONE_LOGIN_WRITE).build();
	}

	// a worker of a single-thread executor, waiting for its next task
	static long idleExecutorThreads() {
		// Threads made by the default executor thread factory have names starting with pool-, and
		// a LinkedBlockingQueue frame in the stack marks one blocked on its queue.
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().getName().startsWith("pool-")
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(LinkedBlockingQueue.class.getName()))).count();
	}

	@Test
	public void connectCreatesThenActivatesTheClient() throws Exception {
		// Counted first so that threads left by other tests are not charged to this one.
		long idleBefore = idleExecutorThreads();
		KaleidoClient a = connected("a", "alice");
		// Kept to compare with the number the reopened client reads from the same store.
		int num = ((KaleidoClientImpl) a).getClientId().getNum();
		assertTrue(a.isConnected());
		assertEquals("PUSH", a.getSyncType());

		a.disconnect();
		assertFalse(a.isConnected());
		assertFalse(a.reconnect(new PushSyncAgent()).get(10, TimeUnit.SECONDS).isError());
		assertTrue(a.isConnected());

		// a restart: the same store, the same client number, activated again
		a.disconnect();
		KaleidoClient again = connected("a", "alice");
		assertEquals(num, ((KaleidoClientImpl) again).getClientId().getNum());

		// another user can't activate alice's client
		again.disconnect();
		again.setAuthentication(new Authentication("mallory"));
		// The store's owner is alice, so a connect as mallory ends in ERR_NOT_MATCHED_OWNER and
		// the client stays disconnected.
		OnConnect refused = again.connect(new PushSyncAgent()).get(10, TimeUnit.SECONDS);
		assertEquals(OnConnect.Code.ERR_NOT_MATCHED_OWNER, refused.getCode());
		assertFalse(again.isConnected());

		// the connects leave no thread behind
		await(() -> idleExecutorThreads() <= idleBefore);
	}

	@Test
	public void aRefusedCreateIsToldWithItsOwnCode() throws Exception {
		for (final byte code : new byte[] { -101, -102 }) {
			KaleidoClient c = client("refused" + code, "alice");
			PushSyncAgent agent = new PushSyncAgent();
			// This sender never reaches the server: every request gets an OK send result carrying
			// a create reply with only its code set, so the client's handling of that code alone
			// decides the outcome.
			agent.sender = (request, authentication) -> {
				PrivProtocol.ClientCreateReply reply = new PrivProtocol.ClientCreateReply();
				reply.code = code;
				return new RequestSendResult(OnSync.OK, reply);
			};
			OnConnect refused = c.connect(agent).get(10, TimeUnit.SECONDS);
			assertEquals(code == -101 ? OnConnect.Code.ERR_INVALID_SYNCAGENT : OnConnect.Code.ERR_NOT_MATCHED_AUTHENTICATION, refused.getCode());
			assertFalse(c.isConnected());
		}
	}

	@Test
	public void syncsLeftAfterADisconnectFailAndTellTheirHandlers() throws Exception {
		KaleidoClient a = client("a", "alice");
		PushSyncAgent agent = new PushSyncAgent();
		assertFalse(a.connect(agent).get(10, TimeUnit.SECONDS).isError());
		a.disconnect();
		List<OnSync> told = Collections.synchronizedList(new ArrayList<OnSync>());
		// Each SyncCall made after the disconnect completes with ERR_NETWORK_FAIL and also calls
		// its callback, here told::add; two calls show that neither callback is dropped.
		for (int i = 0; i < 2; i++)
			assertEquals(OnSync.ERR_NETWORK_FAIL, agent.new SyncCall().getFuture(null, 1000, told::add).get(10, TimeUnit.SECONDS));
		await(() -> told.size() == 2);
	}

	@Test
	public void twoClientsShareACounter() throws Exception {
		// A client that never connected fails its sync with ERR_NETWORK_FAIL.
		assertEquals(OnSync.ERR_NETWORK_FAIL, client("offline", "alice").sync().get());
		KaleidoClient a = connected("a", "alice");
		KaleidoClient b = connected("b", "bob");
		Recorder ha = new Recorder();
		Recorder hb = new Recorder();
		// Starts at 5, and inc(2) makes 7, the value bob must read once his attach succeeds.
		KaleidoIntCnt ca = KaleidoIntCnt.create(a, "shared", shared(), 5, ha);
		ca.inc(2);
		sync(a);
		await(ha.told(OnState.Code.OK_ATTACH));

		KaleidoIntCnt cb = KaleidoIntCnt.attach(b, "shared", null, hb);
		sync(b);
		await(hb.told(OnState.Code.OK_ATTACH));
		assertEquals(7, cb.get());
		await(() -> hb.remotes.size() > 0);
		// The first remote notice bob gets carries a replayer.
		assertNotNull(hb.remotes.get(0).getReplayer());

		final int[] seen = new int[2];
		ca.setRemoteOperationHandler(new KaleidoIntCnt.OperationHandler() {
			@Override
			public void onValueChanged(KaleidoIntCnt counter, int oldValue, int newValue) {
				seen[0] = oldValue;
				seen[1] = newValue;
			}

			@Override
			public void onSnapshot(KaleidoIntCnt counter, int oldValue, int newValue) {
			}
		});
		// 7 - 3 = 4: bob's dec reaches alice by push, and her handler gets old value 7 and new
		// value 4.
		cb.dec(3);
		sync(b);
		// a is pushed the change
		await(() -> seen[1] == 4);
		assertEquals(4, ca.get());
		assertEquals(7, seen[0]);

		// b creates "both", so a's later attachOrCreate with the same key attaches instead, as the
		// ATTACHED state shows.
		KaleidoIntCnt both = KaleidoIntCnt.attachOrCreate(b, "both", shared());
		sync(b);
		KaleidoIntCnt other = KaleidoIntCnt.attachOrCreate(a, "both", null);
		sync(a);
		assertEquals(DataTypeState.ATTACHED, other.getState());
		other.inc(10);
		sync(a);
		// The counter starts at 0, so a's inc(10) shows up in b's object as 10.
		await(valueIs(both, 10));
	}

	@Test
	public void serverPushesChangesToTheOtherClient() throws Exception {
		// connected at once, each client still has a push channel of its own
		KaleidoClient a = client("a", "alice");
		KaleidoClient b = client("b", "bob");
		Future<OnConnect> connectA = a.connect(new PushSyncAgent());
		Future<OnConnect> connectB = b.connect(new PushSyncAgent());
		assertFalse(connectA.get(10, TimeUnit.SECONDS).isError());
		assertFalse(connectB.get(10, TimeUnit.SECONDS).isError());
		awaitPushChannel(a);
		awaitPushChannel(b);
		KaleidoIntCnt ca = KaleidoIntCnt.create(a, "pushed", shared());
		sync(a);
		KaleidoIntCnt cb = KaleidoIntCnt.attach(b, "pushed", null);
		sync(b);
		cb.inc(42);
		sync(b);
		// a never syncs: the push makes it pull
		await(valueIs(ca, 42));
	}

	@Test
	public void anAnsweredSyncLetsGoOfWhatItCarried() throws Exception {
		KaleidoClient a = client("a", "alice");
		PushSyncAgent agent = new PushSyncAgent();
		assertFalse(a.connect(agent).get(10, TimeUnit.SECONDS).isError());
		KaleidoIntCnt ca = KaleidoIntCnt.create(a, "carried", shared());
		sync(a);
		// After a sync with nothing new, a fresh push-pull request carries no op-queue packs.
		assertTrue(agent.pushPullTask.createPushPullRequest().opQueuePacks.isEmpty());

		// an operation made while the request is out is sent next time
		ca.inc(1);
		// This request carries inc(1) only; inc(2) is made after it was built.
		PrivProtocol.ClientPushPull request = agent.pushPullTask.createPushPullRequest();
		ca.inc(2);
		// Handling the reply by its id releases what the request carried, but ca stays queued for
		// inc(2); the next sync sends it and takes ca off the queue.
		agent.pushPullTask.receiveReply(request.pushPullId);
		assertTrue(agent.pushPullTask.contains(ca));
		sync(a);
		assertFalse(agent.pushPullTask.contains(ca));

		// a push whose checkpoint is ahead queues the counter again
		PrivProtocol.ServerPushOnly push = new PrivProtocol.ServerPushOnly();
		// A lamport one past ca's checkpoint tells the client the server holds more, so handling
		// the push queues ca again.
		push.opQueuePackMap = Collections.singletonList(pack(ca, ca.getCheckPoint().getLamport() + 1));
		agent.reqHandlers.handleServerPushOnly(push);
		assertTrue(agent.pushPullTask.contains(ca));
	}

	@Test
	public void aPushReachesAClientReconnectedDuringItsFirstConnect() throws Exception {
		KaleidoClient p = client("p", "pat");
		PushSyncAgent first = new PushSyncAgent();
		assertFalse(p.connect(first).get(10, TimeUnit.SECONDS).isError());
		p.disconnect();
		assertFalse(p.reconnect(new PushSyncAgent()).get(10, TimeUnit.SECONDS).isError());
		KaleidoClient q = connected("q", "quinn");
		KaleidoIntCnt cp = KaleidoIntCnt.create(p, "reconnected", shared(), 7);
		sync(p);
		KaleidoIntCnt cq = KaleidoIntCnt.attach(q, "reconnected", null);
		sync(q);
		// 7 × 10 = 70 reaches p without any sync by p, so the push reached the agent that
		// reconnect installed.
		cq.multi(10);
		sync(q);
		await(valueIs(cp, 70));

		// the first agent's channel, opened after the disconnect, is closed
		first.getNetworkFuture().get(10, TimeUnit.SECONDS);
		// Once the first agent's network future is done, p has exactly one push socket on the
		// server.
		await(() -> pushSockets(p) == 1);
	}

	@Test
	public void serverRefusesWhatItMust() throws Exception {
		KaleidoClient a = connected("a", "alice");
		KaleidoClient b = connected("b", "bob");
		Recorder missing = new Recorder();
		// No counter named "missing" exists on the server, so the attach fails.
		KaleidoIntCnt.attach(a, "missing", null, missing);
		sync(a);
		await(missing.told(OnState.Code.ERR_ATTACH_FAIL));

		KaleidoIntCnt.create(a, "used", shared());
		sync(a);
		Recorder conflict = new Recorder();
		KaleidoIntCnt second = KaleidoIntCnt.create(b, "used", null, conflict);
		sync(b);
		await(conflict.told(OnState.Code.ERR_CREATE_KEY_CONFLICT));
		// Bob's create collided with alice's key; changeConflictKey renames it, and the next sync
		// creates and attaches it under the new key.
		assertTrue(second.changeConflictKey("unused"));
		sync(b);
		await(conflict.told(OnState.Code.OK_ATTACH));

		// alice's default ACL lets nobody else read
		KaleidoIntCnt.create(a, "private", null);
		sync(a);
		Recorder noRead = new Recorder();
		KaleidoIntCnt.attach(b, "private", null, noRead);
		sync(b);
		await(noRead.told(OnState.Code.ERR_ATTACH_FAIL));

		// bob writes before he hears that alice took his write right, then his read right
		KaleidoIntCnt ca = KaleidoIntCnt.create(a, "changing", shared(), 1);
		sync(a);
		Recorder changed = new Recorder();
		KaleidoIntCnt cb = KaleidoIntCnt.attach(b, "changing", null, changed);
		sync(b);
		assertEquals(1, cb.get());
		// Bob's inc(100) is still unsent when alice lowers logins to READ; the server refuses it,
		// reports ERR_AUTHORITY_CHANGED and bob's value returns to 1.
		cb.inc(100);
		ca.setPublicPermission(PublicPermission.ALL_NONE_LOGIN_READ);
		sync(a);
		await(changed.told(OnState.Code.ERR_AUTHORITY_CHANGED));
		await(valueIs(cb, 1));
		// With LOGIN_NONE bob loses read as well, and his counter falls back to MEMORY_ONLY.
		ca.setPublicPermission(PublicPermission.ALL_NONE_LOGIN_NONE);
		sync(a);
		await(() -> cb.getState() == DataTypeState.MEMORY_ONLY);
	}

	@Test
	public void detachDeleteAndUnload() throws Exception {
		KaleidoClient a = connected("a", "alice");
		KaleidoClient b = connected("b", "bob");
		Recorder ha = new Recorder();
		Recorder hb = new Recorder();
		KaleidoIntCnt deleted = KaleidoIntCnt.create(a, "deleted", shared(), ha);
		KaleidoIntCnt detached = KaleidoIntCnt.create(a, "detached", shared());
		sync(a);
		KaleidoIntCnt.attach(b, "deleted", null, hb);
		Recorder hd = new Recorder();
		KaleidoIntCnt bDetached = KaleidoIntCnt.attach(b, "detached", null, hd);
		sync(b);
		await(hd.told(OnState.Code.OK_ATTACH));

		// Only bob's copy is detached; alice's counter of the same key is still used below.
		assertTrue(bDetached.detach());
		sync(b);
		await(hd.told(OnState.Code.OK_DETACH));

		// Alice's delete is reported as OK_DELETE to both handlers, to bob's by push.
		assertTrue(deleted.delete());
		sync(a);
		await(ha.told(OnState.Code.OK_DELETE));
		await(hb.told(OnState.Code.OK_DELETE));

		// created and deleted before it ever reached the server
		Recorder local = new Recorder();
		KaleidoIntCnt neverSent = KaleidoIntCnt.create(a, "never-sent", null, local);
		// A create and a delete both still queued locally end in OK_DELETE after a single sync.
		assertTrue(neverSent.delete());
		sync(a);
		await(local.told(OnState.Code.OK_DELETE));

		detached.inc(3);
		// After unload the key stays in the client, and getDataType returns a counter that still
		// holds the 3.
		detached.unload();
		assertTrue(a.contains("detached"));
		KaleidoIntCnt reloaded = a.getDataType("detached");
		assertEquals(3, reloaded.get());
	}

	@Test
	public void usersAreQueriedAndMade() throws Exception {
		// Without a connection, queryUser returns null instead of a future.
		assertNull(client("offline", "alice").queryUser("bob"));
		KaleidoClient a = connected("a", "alice");
		// The workspace suffix makes carol's name new in each test; she does not exist until
		// queryUserForMasterUser is called with true, after which queryUser finds the same user.
		assertNull(a.queryUser("carol-" + workspace).get(10, TimeUnit.SECONDS).getUser());
		KaleidoUser carol = a.queryUserForMasterUser("carol-" + workspace, true, null).get(10, TimeUnit.SECONDS).getUser();
		assertNotNull(carol);
		assertEquals(carol, a.queryUser("carol-" + workspace).get(10, TimeUnit.SECONDS).getUser());

		KaleidoIntCnt ca = KaleidoIntCnt.create(a, "for-carol", null);
		// Alice's default ACL keeps other users out, so carol can attach and write only through
		// this grant.
		ca.addPermittedUserPermission(carol, Permission.READ_WRITE);
		sync(a);
		KaleidoClient c = connected("c", "carol-" + workspace);
		KaleidoIntCnt cc = KaleidoIntCnt.attach(c, "for-carol", null);
		sync(c);
		cc.inc(9);
		sync(c);
		await(valueIs(ca, 9));
	}

	@Test
	public void attachingWithASnapshot() throws Exception {
		KaleidoClient a = connected("a", "alice");
		KaleidoClient b = connected("b", "bob");
		KaleidoIntCnt ca = KaleidoIntCnt.create(a, "snap", shared(), 5);
		ca.inc(2);
		sync(a);
		Recorder hb = new Recorder();
		// With a snapshot attach, onSnapshot reports old value 0 and new value 7 once the attach
		// completes.
		KaleidoIntCnt cb = KaleidoIntCnt.attach(b, "snap", new DataTypeOptions.Builder().setAttachingWithSnapshot(true).build(), hb);
		final int[] snapshot = new int[] { -1, -1 };
		cb.setRemoteOperationHandler(new KaleidoIntCnt.OperationHandler() {
			@Override
			public void onValueChanged(KaleidoIntCnt counter, int oldValue, int newValue) {
			}

			@Override
			public void onSnapshot(KaleidoIntCnt counter, int oldValue, int newValue) {
				snapshot[0] = oldValue;
				snapshot[1] = newValue;
			}
		});
		sync(b);
		await(hb.told(OnState.Code.OK_ATTACH));
		assertEquals(7, cb.get());
		await(() -> snapshot[1] == 7);
		assertEquals(0, snapshot[0]);
	}

	static PrivOperations.Operation inc(int clientNum, int seq, int delta) {
		// An increment by delta, stamped as if client clientNum made it at sequence seq.
		PrivOperations.Operation op = new KaleidoIntCnt.IncOperation(delta);
		op.setOpId(new OperationId(clientNum, seq, seq, Short.MIN_VALUE));
		return op;
	}

	static PrivOpQueuePack.OpQueuePack pack(KaleidoIntCnt counter, long lamport, PrivOperations.Operation... ops) {
		// One pack for counter's dtuid and key, holding the given operations and a checkpoint at
		// lamport with seq 0.
		return new PrivOpQueuePack.OpQueuePack(counter.getDtuid(), counter.getKey(), (byte) 1, Short.MIN_VALUE,
				new PrivOpQueue.OpQueue(new java.util.LinkedList<PrivOperations.Operation>(java.util.Arrays.asList(ops))),
				new PrivCheckPoint.CheckPoint(lamport, 0), (byte) 0, new PrivDataTypeSpec.FullDataTypeSpec());
	}

	@Test
	public void operationsAPackRepeatsCountOnce() throws Exception {
		// the client: of a pack's operations, only (server lamport - its lamport) - (server seq - its seq) are new
		KaleidoIntCnt counter = new KaleidoIntCnt(new PrivUid.Dtuid(), "k", 1, new PrivDataProperty.DataProperty(null, null, null, null));
		counter.setFullState(FullDataState.ATTACHED);
		// From lamport 0 with no local seq, (2 - 0) - (0 - 0) = 2 operations are new, so the
		// counter goes 1 + 2 = 3.
		counter.applyOpQueuePack(pack(counter, 2, inc(2, 1, 1), inc(2, 2, 2)));
		assertEquals(3, counter.get());
		// Now at lamport 2, (3 - 2) - (0 - 0) = 1 operation is new, so only the +4 applies: 3 + 4
		// = 7.
		counter.applyOpQueuePack(pack(counter, 3, inc(2, 1, 1), inc(2, 2, 2), inc(2, 3, 4)));
		assertEquals(7, counter.get());
		assertEquals(3, counter.getCheckPoint().getLamport());

		// the server: a push whose reply was lost is sent again; its operations are stored once
		KaleidoClient a = client("a", "alice");
		PushSyncAgent agent = new PushSyncAgent();
		assertFalse(a.connect(agent).get(10, TimeUnit.SECONDS).isError());
		KaleidoIntCnt ca = KaleidoIntCnt.create(a, "resent", shared());
		sync(a);
		ca.inc(1);
		ca.inc(2);
		// The two incs go straight through the agent, and the counter never sees that reply; the
		// next sync sends them again, and the server keeps one copy, so value, lamport and seq are
		// all 3.
		PrivProtocol.ClientPushPull lost = new PrivProtocol.ClientPushPull(((KaleidoClientImpl) a).getClientId().getNum(), 0,
				Collections.singletonList(ca.createOpQueuePack()));
		assertEquals(OnSync.OK, agent.sendRequest(lost).code);
		sync(a);
		assertEquals(3, ca.get());
		assertEquals(3, ca.getCheckPoint().getLamport());
		assertEquals(3, ca.getCheckPoint().getSeq());
		KaleidoClient b = connected("b", "bob");
		KaleidoIntCnt cb = KaleidoIntCnt.attach(b, "resent", null);
		sync(b);
		assertEquals(3, cb.get());
	}

	@Test
	public void createWithADtuidInUseTakesAFreshOne() throws Exception {
		KaleidoClient a = connected("a", "alice");
		KaleidoClient b = connected("b", "bob");
		KaleidoIntCnt ca = KaleidoIntCnt.create(a, "first", shared());
		sync(a);
		KaleidoClientImpl impl = (KaleidoClientImpl) b;
		// A counter built with ca's dtuid skips create's fresh id; after b's first sync it holds
		// another dtuid, and the second sync attaches it.
		KaleidoIntCnt twin = new KaleidoIntCnt(ca.getDtuid(), "second", impl.getClientId().getNum(),
				PrivKaleidoData.KaleidoDataTypeImpl.createDataProperty(impl, shared()));
		twin.init(4);
		impl.createKaleidoData(twin);
		sync(b);
		assertFalse(ca.getDtuid().equals(twin.getDtuid()));
		sync(b);
		assertEquals(DataTypeState.ATTACHED, twin.getState());
		KaleidoIntCnt other = KaleidoIntCnt.attach(a, "second", null);
		sync(a);
		assertEquals(4, other.get());
	}
}
