/*
 * Checks rules the client library enforces without any server. KaleidoIntCnt.create refuses a null
 * client, empty or too-long keys, a key already held and a client whose Authentication has a null
 * user, while plain attach still accepts that client. A KaleidoAcl copy equals and hashes like its
 * source, and survives a round trip through its data property, until either one changes.
 * DataTypeOptions.Builder refuses null ACLs and the nearest pull sizes outside the configured
 * range. The class points user.dir at a temporary folder for the run.
 */
package com.naver.kaleido;

import static com.naver.kaleido.KaleidoClientTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that clients and counters rest on: checkCreate's refusals, the ACL's copy and
 * equality, the options builder's refusals.
 */
public class KaleidoRulesTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static String workingDir;

	@BeforeClass
	public static void useTempFolder() {
		// setProperty returns the previous value, and it is kept so restoreWorkingDir can put it
		// back after all tests.
		workingDir = System.setProperty("user.dir", folder.getRoot().getAbsolutePath());
	}

	@AfterClass
	public static void restoreWorkingDir() {
		System.setProperty("user.dir", workingDir);
	}

	@Test
	public void createRefusesBadKeysTakenKeysAndAnonymousOwners() {
		final KaleidoClient client = KaleidoClientTest.open("rules");
		// The first 255 characters make a key that create accepts, and the full 256 are refused
		// below, so the limit lies between them.
		final char[] longKey = new char[256];
		Arrays.fill(longKey, 'k');
		KaleidoIntCnt.create(client, new String(longKey, 0, 255), null);
		// Held here so that the second create with the same key is refused.
		KaleidoIntCnt.create(client, "taken", null);

		refused(new Runnable() { public void run() { KaleidoIntCnt.create(null, "key", null); } });
		refused(new Runnable() { public void run() { KaleidoIntCnt.create(client, "", null); } });
		refused(new Runnable() { public void run() { KaleidoIntCnt.create(client, new String(longKey), null); } });
		refused(new Runnable() { public void run() { KaleidoIntCnt.create(client, "taken", null); } });

		// A null user makes this client anonymous: create and attachOrCreate are refused for it,
		// but attach goes through.
		final KaleidoClient anonymous = Kaleido.createClient("rules-anonymous", null, "workspace", new Authentication(null));
		refused(new Runnable() { public void run() { KaleidoIntCnt.create(anonymous, "key", null); } });
		refused(new Runnable() { public void run() { KaleidoIntCnt.attachOrCreate(anonymous, "key", null); } });
		KaleidoIntCnt.attach(anonymous, "key", null);
		// Only the two accepted creates count, the 255-character key and "taken"; the refused
		// calls added nothing.
		assertEquals(2, client.sizeOfDataTypes());
	}

	@Test
	public void aclCopiesAreEqualUntilEitherChanges() {
		KaleidoUser bob = new KaleidoUser(new PrivUid.Dtuid(), "bob");
		KaleidoAcl acl = KaleidoAcl.create(PublicPermission.ALL_READ_LOGIN_WRITE).addPermittedUserPermission(bob, Permission.READ);
		KaleidoAcl copy = new KaleidoAcl(acl);
		assertEquals(acl, copy);
		assertEquals(acl.hashCode(), copy.hashCode());
		// A new KaleidoUser built from bob still finds bob's permission, so lookup goes by user
		// equality, not identity.
		assertEquals(Permission.READ, copy.getPermittedUserPermission(new KaleidoUser(bob)));
		assertEquals(acl, KaleidoAcl.toKaleidoAcl(acl.toDataProperty()));

		// Raising bob to READ_WRITE on the copy leaves acl unchanged, so the copy does not share
		// acl's user permissions.
		copy.addPermittedUserPermission(bob, Permission.READ_WRITE);
		assertNotEquals(acl, copy);
		// Bob is back at READ, but a different public permission still makes the two unequal, so
		// both parts count in equality.
		copy.addPermittedUserPermission(bob, Permission.READ).setPublicPermission(PublicPermission.ALL_NONE_LOGIN_NONE);
		assertNotEquals(acl, copy);
		// With the public permission at ALL_NONE_LOGIN_NONE and bob removed, the copy equals a
		// default KaleidoAcl.
		assertEquals(new KaleidoAcl(), copy.setPublicPermission(PublicPermission.ALL_NONE_LOGIN_NONE).removePermittedUserPermission(bob));
	}

	@Test
	public void optionsBuilderRefusesNullsAndPullSizesOutOfRange() {
		DataTypeOptions.Builder builder = new DataTypeOptions.Builder();
		// min - 1 and max + 1 are the closest refused sizes; each must throw
		// KaleidoRuntimeException, and fail runs only if the setter returned.
		for (Integer size : new Integer[] { Config.Kaleido.getMinPullOperationSize() - 1, Config.Kaleido.getMaxPullOperationSize() + 1 }) {
			try {
				builder.setMaxPullOperationSize(size);
				fail("size " + size + " taken");
			} catch (KaleidoRuntimeException expected) {
			}
		}
		try {
			builder.setAcl(null);
			fail("null ACL taken");
		} catch (NullPointerException expected) {
		}
		try {
			builder.setPublicAcl(null);
			fail("null public permission taken");
		} catch (NullPointerException expected) {
		}
		int max = Config.Kaleido.getMaxPullOperationSize();
		// The top of the range itself is accepted and comes back boxed from the built options.
		assertEquals(Integer.valueOf(max), builder.setMaxPullOperationSize(max).build().getMaxPullOperationSize());
	}
}
