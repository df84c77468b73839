package com.naver.kaleido;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * KaleidoAcl generates default ACL to 'Anyone Login' for 'No Read' and 'No Write'.
 */
public class KaleidoAcl {
    private PublicPermission publicPermission;
    private Map<KaleidoUser, Permission> permittedUsersPermission;

    /**
     * Initializes KaleidoAcl with default values.
     *  - publicPermission : PublicPermission.ALL_NONE_LOGIN_NONE
     *  - permittedUsersPermission : empty
     */
    public KaleidoAcl() {
        this.publicPermission = PublicPermission.ALL_NONE_LOGIN_NONE;
        this.permittedUsersPermission = new HashMap<KaleidoUser, Permission>();
    }

    /**
     * The user map is copied with new KaleidoUser keys, while Permission values are shared. A null
     * source leaves both fields null, and a null user map in the source gives an empty map.
     */
    public KaleidoAcl(KaleidoAcl kaleidoAcl) {
        if (kaleidoAcl != null) {
            this.publicPermission = kaleidoAcl.getPublicPermission();
            this.permittedUsersPermission = new HashMap<KaleidoUser, Permission>();
            Map<KaleidoUser, Permission> users = kaleidoAcl.getPermittedUserPermissions();
            if (users != null) {
                Iterator<KaleidoUser> iterator = users.keySet().iterator();
                while(iterator.hasNext()) {
                    KaleidoUser user = iterator.next();
                    this.permittedUsersPermission.put(new KaleidoUser(user), users.get(user));
                }
            }
        }
    }

    /**
     * Generates KaleidoAcl with a given PublicPermission.
     *
     * @param publicPermission PublicPermission
     * @return KaleidoAcl
     */
    public static KaleidoAcl create(PublicPermission publicPermission) {
        KaleidoAcl acl = new KaleidoAcl();
        acl.setPublicPermission(publicPermission);
        return acl;
    }

    /**
     * Returns null for a null property. Each user is rebuilt from its Dtuid alone, with null as
     * the second argument.
     */
    static KaleidoAcl toKaleidoAcl(PrivDataProperty.DataProperty dataProperty) {
        KaleidoAcl acl = null;
        if (dataProperty != null) {
            PublicPermission pp = PublicPermission.fromCode(dataProperty.getPublicAce().getCode());
            acl = new KaleidoAcl();
            acl.setPublicPermission(pp);

            Map<PrivUid.Dtuid, PrivKaleidoAce.Ace> perms = dataProperty.getPermittedUserAcl();
            if (perms != null) {
                Iterator<PrivUid.Dtuid> iterator = perms.keySet().iterator();
                while (iterator.hasNext()) {
                    PrivUid.Dtuid dtuid = iterator.next();
                    PrivKaleidoAce.Ace ace = perms.get(dtuid);
                    PrivPermission.FullPermission fp = PrivPermission.FullPermission.fromCode(ace.getCode());
                    // Entries whose full permission has no plain Permission are dropped rather
                    // than stored as null.
                    if (fp.getPermission() != null) {
                        // This fills the live map returned by the getter directly.
                        acl.getPermittedUserPermissions().put(new KaleidoUser(dtuid, null), fp.getPermission());
                    }
                }
            }
        }
        return acl;
    }

    /**
     * Get PublicPermission.
     * @return PublicPermission
     */
    public PublicPermission getPublicPermission() { return this.publicPermission; }

    /**
     * Set publicPermission.
     * @param permission PublicPermission
     * @return KaleidoAcl
     */
    public KaleidoAcl setPublicPermission(final @Nonnull PublicPermission permission) {
        this.publicPermission = permission;
        return this;
    }

    /**
     * Get permittedUserPermissions.
     * @return Map<KaleidoUser, Permission>
     */
    public Map<KaleidoUser, Permission> getPermittedUserPermissions() {
        // Returns the live map, not a copy, so changes made through it change this ACL.
        return this.permittedUsersPermission;
    }

    /**
     * Set permittedUsersPermission.
     * @param userPermission Map<KaleidoUser, Permission>
     * @return KaleidoAcl
     */
    public KaleidoAcl setPermittedUserPermissions(final @Nonnull Map<KaleidoUser, Permission> userPermission) {
        // Stores a copy, so later changes to the caller's map do not reach this ACL.
        this.permittedUsersPermission = new HashMap<KaleidoUser, Permission>(userPermission);
        return this;
    }

    /**
     * Get Permission of a specific user.
     * @param user KaleidoUser
     * @return Permission
     */
    public Permission getPermittedUserPermission(final @Nonnull KaleidoUser user) {
        return this.permittedUsersPermission.get(user);
    }

    /**
     * Add a specific Permission for a KaleidoUser.
     * For instance, although an user has 'All None' PublicPermission, the user can have 'Read / Write' permission with
     * this method.
     *
     * @param user KaleidoUser
     * @param permission Permission
     * @return KaleidoAcl
     */
    public KaleidoAcl addPermittedUserPermission(final @Nonnull KaleidoUser user, final @Nonnull Permission permission) {
        this.permittedUsersPermission.put(user, permission);
        return this;
    }

    /**
     * Remove a permitted permission of a specific KaleidoUser.
     * @param user KaleidoUser to be removed
     * @return KaleidoAcl
     */
    public KaleidoAcl removePermittedUserPermission(final @Nonnull KaleidoUser user) {
        this.permittedUsersPermission.remove(user);
        return this;
    }

    /**
     * Only user ids are carried over, as Dtuid keys. An empty user map becomes null rather than an
     * empty map.
     */
    PrivDataProperty.DataProperty toDataProperty() {
        Map<PrivUid.Dtuid, PrivKaleidoAce.Ace> userPermission = null;
        if (this.permittedUsersPermission != null && this.permittedUsersPermission.size() > 0) {
            userPermission = new HashMap<PrivUid.Dtuid, PrivKaleidoAce.Ace>();
            Iterator<Map.Entry<KaleidoUser, Permission>> iterator = this.permittedUsersPermission.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<KaleidoUser, Permission> entry = iterator.next();
                PrivUid.Dtuid uid = entry.getKey().getUid();
                PrivPermission.FullPermission fp = PrivPermission.FullPermission.fromPermission(entry.getValue());
                PrivKaleidoAce.Ace ace = new PrivKaleidoAce.Ace(fp);
                userPermission.put(uid, ace);
            }
        }
        // The public entry always carries the oldest timestamp.
        return new PrivDataProperty.DataProperty(null,
                new PrivKaleidoAce.Ace(this.publicPermission, PrivTimestamp.Timestamp.oldest), userPermission, null);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal ACLs get equal hash codes.
        return this.publicPermission.hashCode() + 32 * this.permittedUsersPermission.hashCode();
    }

    /**
     * Compares for equality. To be equal, this and a specified object must be
     * {@code KaleidoAcl}s and have the same PublicPermission and the same
     * permittedUserPermission.
     * 
     * @param obj The specified object to test for equality.
     * @return {@code true} if equal, {@code false} otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KaleidoAcl)) {
            return false;
        }

        KaleidoAcl acl = (KaleidoAcl)obj;
        // Public permissions are compared by reference, not with equals.
        if (acl.getPublicPermission() != this.publicPermission) {
            return false;
        }

        // Once the sizes match, finding every key of the other map here means both maps have the
        // same key set.
        if (acl.getPermittedUserPermissions().size() != this.permittedUsersPermission.size()) {
            return false;
        }
        Iterator<Map.Entry<KaleidoUser, Permission>> iterator = acl.getPermittedUserPermissions().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<KaleidoUser, Permission> entry = iterator.next();
            if (!this.permittedUsersPermission.containsKey(entry.getKey())) {
                return false;
            }
            if (!this.permittedUsersPermission.get(entry.getKey()).equals(entry.getValue())) {
                return false;
            }
        }

        return true;
    }
}
