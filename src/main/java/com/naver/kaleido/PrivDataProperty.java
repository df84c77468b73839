package com.naver.kaleido;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class PrivDataProperty {
	/**
	 * A data type's owner, ACEs and custom settings. A property operation carries only the entries
	 * it changes (null for the rest) and is merged into the data type's property.
	 */
	static class DataProperty {
		private PrivUid.Dtuid owner;
		private PrivKaleidoAce.Ace publicAce;
		private Map<PrivUid.Dtuid, PrivKaleidoAce.Ace> users;
		private Map<String, String> customs;
		private PrivTimestamp.Timestamp ownerTimestamp;

		DataProperty(PrivUid.Dtuid owner, PrivKaleidoAce.Ace publicAce, Map<PrivUid.Dtuid, PrivKaleidoAce.Ace> users,
				Map<String, String> customs) {
			this(owner, publicAce, users, customs, null);
		}

		DataProperty(PrivUid.Dtuid owner, PrivKaleidoAce.Ace publicAce, Map<PrivUid.Dtuid, PrivKaleidoAce.Ace> users,
				Map<String, String> customs, PrivTimestamp.Timestamp ownerTimestamp) {
			this.owner = owner;
			this.publicAce = publicAce;
			this.users = users;
			this.customs = customs;
			this.ownerTimestamp = ownerTimestamp;
		}

		// nullable: null bytes give null, else an empty property
		static DataProperty fromBytes(byte[] bytes, boolean nullable) {
			if (bytes == null)
				return nullable ? null : new DataProperty(null, null, null, null);
			return PrivProtocol.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), DataProperty.class);
		}

		byte[] toBytes() {
			return PrivProtocol.GSON.toJson(this).getBytes(StandardCharsets.UTF_8);
		}

		void setOwner(PrivUid.Dtuid owner) {
			this.owner = owner;
		}

		PrivUid.Dtuid getOwner() {
			return owner;
		}

		void updateCustom(String name, String value, PrivTimestamp.Timestamp timestamp) {
			if (customs == null)
				customs = new HashMap<String, String>();
			customs.put(name, value);
		}

		PrivKaleidoAce.Ace getPublicAce() {
			return publicAce;
		}

		Map<PrivUid.Dtuid, PrivKaleidoAce.Ace> getPermittedUserAcl() {
			return users;
		}

		// the owner may always write, a permitted user as its ACE says, others as the public ACE says
		boolean isWritable(PrivUid.Dtuid user, UserType userType) {
			if (Objects.equals(owner, user))
				return true;
			PrivKaleidoAce.Ace ace = users == null ? null : users.get(user);
			if (ace != null)
				return PrivPermission.FullPermission.fromCode(ace.getCode()) == PrivPermission.FullPermission.READ_WRITE;
			PublicPermission pp = publicAce == null ? null : PublicPermission.fromCode(publicAce.getCode());
			return pp != null && (userType == UserType.ANONYMOUS ? pp.allWrite : pp.loginWrite);
		}

		/**
		 * Takes the entries the change sets; a user's ACE of NONE removes the user.
		 */
		void merge(DataProperty change, PrivTimestamp.Timestamp timestamp) {
			if (change.owner != null) {
				owner = change.owner;
				ownerTimestamp = timestamp;
			}
			if (change.publicAce != null)
				publicAce = new PrivKaleidoAce.Ace(PublicPermission.fromCode(change.publicAce.getCode()), timestamp);
			if (change.users != null) {
				if (users == null)
					users = new HashMap<PrivUid.Dtuid, PrivKaleidoAce.Ace>();
				for (Map.Entry<PrivUid.Dtuid, PrivKaleidoAce.Ace> e : change.users.entrySet()) {
					if (e.getValue().getCode() == PrivPermission.FullPermission.NONE.code)
						users.remove(e.getKey());
					else
						users.put(e.getKey(), e.getValue());
				}
			}
			if (change.customs != null) {
				for (Map.Entry<String, String> e : change.customs.entrySet())
					updateCustom(e.getKey(), e.getValue(), timestamp);
			}
		}

		@Override
		public String toString() {
			return PrivProtocol.GSON.toJson(this);
		}
	}
}
