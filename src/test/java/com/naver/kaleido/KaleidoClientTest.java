/*
 * Tests of KaleidoClient as the factory builds it. Before any test, user.dir points at a temporary
 * folder, so each client's file store is created there; afterwards user.dir is restored. Each test
 * uses its own client name, and the name picks the store, so a client built again under a name
 * finds that name's data. The tests cover authentication rules, offline counter arithmetic and its
 * operation log, reopening a store, and ACLs and options.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Clients made through the factory, each on a file store in a temp folder.
 */
public class KaleidoClientTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * setProperty returns the previous user.dir, which is kept here and put back after all tests.
	 */
	private static String workingDir;

	@BeforeClass
	public static void useTempFolder() {
		workingDir = System.setProperty("user.dir", folder.getRoot().getAbsolutePath());
	}

	@AfterClass
	public static void restoreWorkingDir() {
		System.setProperty("user.dir", workingDir);
	}

	/**
	 * Every client shares the password "secret", the workspace and user alice, so tests differ
	 * only by name.
	 */
	static KaleidoClient open(String name) {
		return Kaleido.createClient(name, "secret", "workspace", new Authentication("alice"));
	}

	/**
	 * Passes only if the call throws KaleidoRuntimeException; fail reports a call that returned
	 * normally.
	 */
	static void refused(Runnable call) {
		try {
			call.run();
			fail("not refused");
		} catch (KaleidoRuntimeException expected) {
		}
	}

	@Test
	public void clientOpensItsStoreAndKeepsItsAuthentication() {
		final KaleidoClient client = open("k1");
		assertEquals("k1", client.getName());
		assertEquals("workspace", client.getWorkspaceKey());
		assertEquals("alice", client.getAuthentication().getUserId());
		// A new client is offline, has sync type NONE and holds no data types.
		assertFalse(client.isConnected());
		assertEquals("NONE", client.getSyncType());
		assertEquals(0, client.sizeOfDataTypes());

		// A null authentication, a null user id and a client built without authentication are all
		// refused; a valid replacement is then accepted.
		refused(new Runnable() { public void run() { client.setAuthentication(null); } });
		refused(new Runnable() { public void run() { client.setAuthentication(new Authentication(null)); } });
		refused(new Runnable() { public void run() { Kaleido.createClient("k1-none", null, "workspace", null); } });
		client.setAuthentication(new Authentication("bob"));
		assertEquals("bob", client.getAuthentication().getUserId());
	}

	@Test
	public void counterCountsOfflineAndStoresEachOperation() throws Exception {
		KaleidoClient client = open("k2");
		final CountDownLatch changed = new CountDownLatch(1);
		KaleidoIntCnt cnt = KaleidoIntCnt.create(client, "cnt", null, 10, new DataHandler<KaleidoIntCnt>() {
			public void onStateChanged(OnState<KaleidoIntCnt> onState) { changed.countDown(); }
			public void onRemoteOperations(OnRemote<KaleidoIntCnt> onRemote) { }
		});
		// Starting at 10: inc gives 11, inc(3) gives 14, dec gives 13, multi(2) gives 26, and
		// div(3) gives 8 by integer division.
		assertEquals(11, cnt.inc());
		assertEquals(14, cnt.inc(3));
		assertEquals(13, cnt.dec());
		assertEquals(26, cnt.multi(2));
		assertEquals(8, cnt.div(3));
		assertEquals(8, cnt.get());
		// A counter that has never synced stays LOCALLY_STORED.
		assertEquals(DataTypeState.LOCALLY_STORED, cnt.getState());

		// Attaching with the snapshot option leaves the counter ATTACHING, and its first pack
		// carries the snapshot bit.
		KaleidoIntCnt other = KaleidoIntCnt.attachOrCreate(client, "other", new DataTypeOptions.Builder().setAttachingWithSnapshot(true).build());
		assertEquals(DataTypeState.ATTACHING, other.getState());
		assertTrue(other.createOpQueuePack().hasSnapshotBit());
		// A second attach under the same key returns the same instance, so the client holds two
		// data types, not three.
		assertTrue(other == KaleidoIntCnt.attach(client, "other", null));
		assertEquals(2, client.sizeOfDataTypes());

		ClientId cid = ((KaleidoClientImpl) client).getClientId();
		// A second Storage opened with the same name and password reads the log this client wrote.
		Storage storage = new Storage(new SQLiteLoggerWrapper(new SQLiteLoggerJavaCouchbase("k2", "secret")));
		int key = storage.loadDatatype(cid, "cnt").getKey();
		assertEquals(6, storage.getOperationsFromLocalLamport(cid, key, 0).size()); // create and five changes
		// The highest sequence number equals the six logged operations, and the delete below logs
		// a seventh.
		assertEquals(6, storage.getMaxSeq(cid, key));

		assertTrue(cnt.delete());
		assertEquals(7, storage.getMaxSeq(cid, key));
		assertFalse(changed.await(100, TimeUnit.MILLISECONDS)); // no state notice offline
		// Sync without a connection reports a network failure.
		assertEquals(OnSync.ERR_NETWORK_FAIL, client.sync().get());
	}

	@Test
	public void newClientOfTheSameNameFindsItsCounters() {
		KaleidoClient client = open("k3");
		KaleidoIntCnt.create(client, "a", null, 5).inc(2);
		KaleidoIntCnt.create(client, "b", null).dec();
		((KaleidoClientImpl) client).destroy();

		try { // the store is encrypted with the client's password
			// Reopening under the same name with another password throws SQLiteLoggerException.
			Kaleido.createClient("k3", "other", "workspace", new Authentication("alice"));
			fail("another password is not refused");
		} catch (SQLiteLoggerException expected) {
		}
		// Same name and password: both counters are found, with a at 5 + 2 = 7 and b at 0 - 1 =
		// -1, so a counter created without a value starts at 0.
		KaleidoClient again = open("k3");
		assertTrue(again.contains("a"));
		assertEquals(new HashSet<String>(java.util.Arrays.asList("a", "b")), again.getKeySetOfAttachedDataTypes());
		KaleidoIntCnt a = again.getDataType("a");
		assertEquals(7, a.get());
		assertEquals(8, a.inc());
		assertEquals(-1, ((KaleidoIntCnt) again.getAndLoadAllDataTypes().get("b")).get());
		assertEquals(2, again.getAndLoadAllDataTypes().size());
	}

	@Test
	public void counterTakesTheAclOfItsOptionsOrOfTheClient() {
		KaleidoClient client = open("k4");
		// Without options, a counter takes the client's default ACL, and that default can be
		// replaced first.
		assertEquals(PublicPermission.ALL_NONE_LOGIN_NONE, client.getDefaultAcl().getPublicPermission());
		client.setDefaultAcl(KaleidoAcl.create(PublicPermission.ALL_READ_LOGIN_READ));
		KaleidoIntCnt plain = KaleidoIntCnt.create(client, "plain", null);
		assertEquals(PublicPermission.ALL_READ_LOGIN_READ, plain.getPublicPermission());

		KaleidoUser bob = new KaleidoUser(new PrivUid.Dtuid(), "bob");
		KaleidoAcl acl = KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_WRITE).addPermittedUserPermission(bob, Permission.READ);
		// An ACL given in the options is used as it is.
		KaleidoIntCnt cnt = KaleidoIntCnt.create(client, "cnt", new DataTypeOptions.Builder().setAcl(acl).setMaxPullOperationSize(50).build());
		assertEquals(acl, cnt.getKaleidoAcl());

		cnt.setPublicPermission(PublicPermission.ALL_WRITE_LOGIN_WRITE);
		cnt.addPermittedUserPermission(bob, Permission.READ_WRITE);
		assertEquals(PublicPermission.ALL_WRITE_LOGIN_WRITE, cnt.getPublicPermission());
		assertEquals(Permission.READ_WRITE, cnt.getKaleidoAcl().getPermittedUserPermission(bob));
		cnt.removePermittedUserPermission(bob);
		assertTrue(cnt.getKaleidoAcl().getPermittedUserPermissions().isEmpty());

		cnt.setMaxPullSize(20);
		cnt.setMaxPullSize(0); // out of range: ignored
		// The property keeps the last in-range size, 20, as a JSON string.
		assertTrue(cnt.getProperty().toString().contains("\"MaxPullSize\":\"20\""));

		// Giving ownership to bob sets the owner uid and also changes the ACL.
		cnt.changeOwnerForMasterUser(bob);
		assertEquals(bob.getUid(), cnt.getProperty().getOwner());
		assertNotEquals(acl, cnt.getKaleidoAcl());
	}
}
