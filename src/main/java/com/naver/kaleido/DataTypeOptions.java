/*
 * Immutable per-data-type settings: an ACL, an optional cap on how many operations are pulled from
 * the server, and a flag for attaching with a snapshot. Values are collected in the mutable
 * Builder, whose setters validate and chain, and build() hands the builder to the package-private
 * constructor, which copies each field.
 */
package com.naver.kaleido;

import javax.annotation.Nonnull;

public final class DataTypeOptions {
    private final KaleidoAcl acl;
    /**
     * Null means no cap was chosen; the builder only stores non-null values that passed its range
     * check.
     */
    private final Integer maxPullOperationSize;
    private final boolean shouldAttachingWithSnapshot;

    public DataTypeOptions() {
        // Builder defaults apply: no ACL, no pull cap, and attaching without a snapshot.
        this(new Builder());
    }

    DataTypeOptions(final Builder builder) {
        this.acl = builder.acl;
        this.maxPullOperationSize = builder.maxPullOperationSize;
        this.shouldAttachingWithSnapshot = builder.shouldAttachingWithSnapshot;
    }

    public KaleidoAcl getAcl() { return this.acl; }
    public boolean shouldAttachingWithSnapshot() { return this.shouldAttachingWithSnapshot; }
    public Integer getMaxPullOperationSize() { return this.maxPullOperationSize; }

    public static class Builder {
        private KaleidoAcl acl;

        private Integer maxPullOperationSize;
        private boolean shouldAttachingWithSnapshot;

        public Builder() {
            this.acl = null;
            this.maxPullOperationSize = null;
            this.shouldAttachingWithSnapshot = false;
        }

        /**
         * The KaleidoAcl reference is shared, not copied, so setPublicAcl on this builder also
         * changes the ACL seen by the source options.
         */
        public Builder(final @Nonnull DataTypeOptions options) {
            this.acl = options.acl;
            this.maxPullOperationSize = options.maxPullOperationSize;
            this.shouldAttachingWithSnapshot = options.shouldAttachingWithSnapshot;
        }

        public Builder setAcl(final @Nonnull KaleidoAcl acl) {
            if (acl == null) { throw new NullPointerException("KaleidoAcl is null"); }
            this.acl = acl;
            return this;
        }

        public Builder setAttachingWithSnapshot(final boolean shouldAttachingWithSnapshot) {
            this.shouldAttachingWithSnapshot = shouldAttachingWithSnapshot;
            return this;
        }

        public Builder setPublicAcl(final @Nonnull PublicPermission permission) {
            if (permission == null) { throw new NullPointerException("PublicPermission cannot be null"); }
            // With no ACL yet, a fresh default ACL gets the permission; otherwise the existing
            // object is changed in place, keeping its per-user entries.
            if (this.acl == null) {
                this.acl = KaleidoAcl.create(permission);
            } else {
                this.acl.setPublicPermission(permission);
            }
            return this;
        }

        public Builder setMaxPullOperationSize(final @Nonnull Integer maxPullOperationSize) {
            if (maxPullOperationSize == null) { throw new NullPointerException("MaxPullOperationSize cannot be null"); }
            // Both bounds are inclusive, so a value equal to either configured limit is accepted.
            if (maxPullOperationSize < Config.Kaleido.getMinPullOperationSize()
                    || maxPullOperationSize > Config.Kaleido.getMaxPullOperationSize()) {
                throw new KaleidoRuntimeException(String.format(
                        "Available size of operation pulling from server should be between %d and %d",
                        Config.Kaleido.getMinPullOperationSize(),
                        Config.Kaleido.getMaxPullOperationSize()
                ));
            }
            this.maxPullOperationSize = maxPullOperationSize;
            return this;
        }

        /**
         * Every DataTypeOptions built from one builder holds the same ACL object.
         */
        public DataTypeOptions build() {
            return new DataTypeOptions(this);
        }
    }
}
