/*
 * The public contract of a client: getting, counting and listing its data types, syncing, and
 * connecting or reconnecting through a SyncAgent. It also covers querying users, disconnecting,
 * and reading or replacing its authentication and default ACL. Each asynchronous call returns a
 * Future, and each has a form that also takes a BasicHandler of the same result type.
 */
package com.naver.kaleido;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

public interface KaleidoClient {
	<T extends KaleidoDataType> T getDataType(@Nonnull String name);

	<T extends KaleidoDataType> T getDataType(@Nonnull String name, DataHandler<? extends KaleidoDataType> dataHandler);

	int sizeOfDataTypes();

	boolean contains(@Nonnull String name);

	boolean contains(@Nonnull KaleidoDataType kaleidoDataType);

	Future<OnSync> sync(BasicHandler<OnSync> handler);

	Future<OnSync> sync();

	Set<String> getKeySetOfAttachedDataTypes();

	Map<String, KaleidoDataType> getAndLoadAllDataTypes();

	boolean isConnected();

	String getName();

	String getWorkspaceKey();

	Authentication getAuthentication();

	void setAuthentication(Authentication authentication);

	String getSyncType();

	/**
	 * connect and reconnect both take a non-null SyncAgent and give an OnConnect.
	 */
	Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler);

	Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent);

	Future<OnConnect> connect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler);

	Future<OnConnect> connect(@Nonnull SyncAgent syncAgent);

	Future<UserQueryResult> queryUser(String userId);

	Future<UserQueryResult> queryUser(String userId, BasicHandler<UserQueryResult> handler);

	Future<UserQueryResult> queryUserForMasterUser(String userId, boolean makeIfNotExist, BasicHandler<UserQueryResult> handler);

	void disconnect();

	KaleidoAcl getDefaultAcl();

	void setDefaultAcl(KaleidoAcl acl);
}
