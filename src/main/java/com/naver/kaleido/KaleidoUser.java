package com.naver.kaleido;

import java.util.Objects;

/**
 * A user of the service, known by its uid (assigned by the server) and its user id.
 */
public class KaleidoUser {
	private PrivUid.Dtuid uid;
	private String userId;

	KaleidoUser() {
	}

	KaleidoUser(KaleidoUser user) {
		this(user.uid, user.userId);
	}

	KaleidoUser(PrivUid.Dtuid uid, String userId) {
		this.uid = uid;
		this.userId = userId;
	}

	PrivUid.Dtuid getUid() {
		return uid;
	}

	void setUid(PrivUid.Dtuid uid) {
		this.uid = uid;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof KaleidoUser && Objects.equals(uid, ((KaleidoUser) obj).uid);
	}

	@Override
	public int hashCode() {
		return uid == null ? 0 : uid.hashCode();
	}

	@Override
	public String toString() {
		return userId + "(" + uid + ")";
	}
}
