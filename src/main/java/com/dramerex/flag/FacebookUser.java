/*
 * Serializable leaderboard entry kept in FlagSaveData. Equality and hashing use only id. Ordering
 * sorts by ascending score and breaks ties by id, so a sorted list puts the lowest score first.
 */
package com.dramerex.flag;

import java.io.Serializable;

class FacebookUser implements java.io.Serializable, Comparable<FacebookUser> {
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public int score;

	@Override
	public boolean equals(Object o) {
		try {
			// A null argument, a non-FacebookUser argument or a null id throws inside the try, so
			// the catch turns it into false.
			return id.equals(((FacebookUser)o).id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public int compareTo(FacebookUser user) {
		if (user.score > score) {
			return -1;
		} else if (user.score < score) {
			return 1;
		} else {
			return id.compareTo(user.id);
		}
	}
	
	@Override
	public String toString() {
		return "id: " + id + ", name: " + name + ", score: " + score;
	}
}
