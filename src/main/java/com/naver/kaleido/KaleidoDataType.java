/*
 * The public view of one data type in a client: its key, kind, state and native value, its
 * handlers, and its ACL and permissions. It also offers detach, delete and conflict-key change,
 * each of which reports success as a boolean.
 */
package com.naver.kaleido;

public interface KaleidoDataType {
	String getKey();

	DataType getType();

	DataTypeState getState();

	OnState.Code getStateCode();

	<T extends KaleidoDataType> Replayer<T> getReplayer();

	<H extends OperationHandler> H getRemoteOperationHandler();

	<H extends OperationHandler> void setRemoteOperationHandler(H handler);

	DataTypeSpec getTypeSpec();

	Object getAsNativeObject();

	int getCapacityInBytes();

	void setPublicPermission(PublicPermission perm);

	void changeOwnerForMasterUser(KaleidoUser newOwner);

	void addPermittedUserPermission(KaleidoUser user, Permission perm);

	void removePermittedUserPermission(KaleidoUser user);

	DataHandler<? extends KaleidoDataType> getDataHandler();

	void setDataHandler(DataHandler<? extends KaleidoDataType> dataHandler);

	boolean detach();

	boolean delete();

	boolean changeConflictKey(String newKey);

	void setMaxPullSize(int maxPullSize);

	KaleidoAcl getKaleidoAcl();

	PublicPermission getPublicPermission();
}
