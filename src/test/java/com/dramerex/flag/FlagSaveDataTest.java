/*
 * Checks the friends leaderboard in FlagSaveData. Friends are added by id, sorted ascending by
 * score with ties broken by id, and read back by index as "id|name|score" strings. The test also
 * checks that the list survives Java serialization and can be emptied, and that two FacebookUser
 * objects with the same id count as one in a hash set.
 */
package com.dramerex.flag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The friends leaderboard kept in the save data. */
@RunWith(RobolectricTestRunner.class)
public class FlagSaveDataTest {
	/**
	 * Builds a friend entry with only id, name and score set.
	 */
	private static FacebookUser user(String id, String name, int score) {
		FacebookUser user = new FacebookUser();
		user.id = id;
		user.name = name;
		user.score = score;
		return user;
	}

	@Test
	public void leaderboardKeepsOneEntryPerFriendSortedByScore() throws Exception {
		FlagSaveData data = new FlagSaveData(false);
		data.addFriendInfo(user("a", "Ann", 5));
		data.addFriendInfo(user("b", "Bob", 9));
		data.addFriendInfo(user("c", "Cid", 1));
		// A second entry for id a replaces the first, so three friends remain, and Ann counts with
		// 20, not 5.
		data.addFriendInfo(user("a", "Ann", 20));
		data.sortFriendInfo();
		assertEquals(3, data.getLeaderboardLength());
		// Ascending by score: Cid 1, Bob 9, Ann 20, and an index past the end reads as null.
		assertEquals("c|Cid|1", data.getLeaderboardInfo(0));
		assertEquals("a|Ann|20", data.getLeaderboardInfo(2));
		assertNull(data.getLeaderboardInfo(3));

		// Round-trips the data through Java serialization; the sorted order must survive it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(data);
		out.close();
		FlagSaveData read = (FlagSaveData)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("b|Bob|9", read.getLeaderboardInfo(1));

		read.resetFriendInfo();
		assertEquals(0, read.getLeaderboardLength());

		// one friend is one key, also in a hash set
		assertEquals(1, new HashSet<FacebookUser>(Arrays.asList(user("a", "Ann", 5), user("a", "Ann", 20))).size());
	}

	@Test
	public void equalScoresSortById() {
		FlagSaveData data = new FlagSaveData(true);
		data.addFriendInfo(user("z", "Zed", 3));
		data.addFriendInfo(user("m", "Max", 3));
		data.sortFriendInfo();
		// Both scores are 3, so id m sorts before z.
		assertEquals("m|Max|3", data.getLeaderboardInfo(0));
		// Built with true, the data starts with 9000 gold.
		assertEquals(9000, data.getInt("gold"));
	}
}
