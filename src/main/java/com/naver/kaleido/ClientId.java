package com.naver.kaleido;

/**
 * A client: its name (local key), its row in storage (key), the number the server assigned
 * (Integer.MIN_VALUE until then), its cuid, and its owner and owner's type.
 */
class ClientId {
	private final String localKey;
	private Integer key;
	private int num = Integer.MIN_VALUE;
	private final PrivUid.Dtuid cuid;
	private PrivUid.Dtuid owner;
	private final UserType ownerType;

	ClientId(String localKey, Integer key, PrivUid.Dtuid cuid, UserType ownerType) {
		this.localKey = localKey;
		this.key = key;
		this.cuid = cuid;
		this.ownerType = ownerType;
	}

	String getLocalKey() { return localKey; }
	Integer getKey() { return key; }
	void setKey(Integer key) { this.key = key; }
	int getNum() { return num; }
	void setNum(int num) { this.num = num; }
	PrivUid.Dtuid getCuid() { return cuid; }
	PrivUid.Dtuid getOwner() { return owner; }
	void setOwner(PrivUid.Dtuid owner) { this.owner = owner; }
	UserType getOwnerType() { return ownerType; }

	@Override
	public String toString() {
		return localKey + "(" + num + ")";
	}
}
