/*
 * Tracks a client's data types in memory, keeps them in step with local storage, and routes server
 * op-queue packs to them. Each data type sits in either the loaded map or the prefetched map, both
 * keyed by its user-facing key, and keyMapper turns a Dtuid into that key plus the integer row key
 * the storage layer uses. prefetchAllDatatypes fills the prefetched map from storage, getDatatype
 * moves an entry into the loaded map by restoring its stored state and operations, and unload
 * moves it back. Incoming packs are resolved by key or Dtuid and applied under the data type's
 * write lock, and error packs become state changes and handler callbacks. As the DataBroker, it
 * also serves the data types' own calls to persist operations, roll back and schedule push/pull
 * work.
 */
package com.naver.kaleido;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "unchecked", "rawtypes" })
final class DataManager implements DataBroker {

	static final Logger log = LoggerFactory.getLogger(DataManager.class);
	
	// Every storage call passes this id, and updateClientId pushes it to the loaded data types.
	private ClientId clientId;
	private Storage4DataType storage;
	
	// loaded data types by key
	private Map<String, PrivKaleidoData.KaleidoDataTypeImpl> datatypes; 
	// prefetched but not yet loaded data types by key
	private Map<String, PrivKaleidoData.KaleidoDataTypeImpl> prefetch; 
	// dtuid -> (data type key, storage key)
	private Map<PrivUid.Dtuid, AbstractMap.SimpleEntry<String, Integer>> keyMapper; 
	
	// Queue of data types awaiting push/pull: addUpdatedDatatype schedules one, removeDatatypes
	// drops it.
	private PushPullTask pushPullTask;
	
	DataManager(ClientId clientId,
			Storage4DataType storage,
			PushPullTask pushPullTask) {
		this.clientId = clientId;
		this.storage = storage;

		// ConcurrentHashMap lets loops over these maps, such as loadAllPrefetchedDataTypes, keep
		// running while entries are removed without a ConcurrentModificationException.
		datatypes = new ConcurrentHashMap<String, PrivKaleidoData.KaleidoDataTypeImpl>();
		prefetch = new ConcurrentHashMap<String, PrivKaleidoData.KaleidoDataTypeImpl>();
		keyMapper = new ConcurrentHashMap<PrivUid.Dtuid, AbstractMap.SimpleEntry<String, Integer>>();
		this.pushPullTask = pushPullTask;
	}
	
	// Only loaded data types are disconnected; prefetched ones are just dropped. The fields are
	// nulled afterwards, so any later call that touches them throws NullPointerException.
	void destroy() {
		for (PrivKaleidoData.KaleidoDataTypeImpl impl : datatypes.values()) {
			impl.disconnect();
		}
		datatypes.clear();
		prefetch.clear();
		keyMapper.clear();
		
		datatypes = null;
		prefetch = null;
		keyMapper = null;
		pushPullTask = null;
	}
	
	int sizeOfAttachedData() {
		return datatypes.size() + prefetch.size();
	}
	
	// The clientId field is never reassigned here, so the new id must already be held in that
	// object. Only loaded data types are updated; each one's storage row is found through
	// keyMapper.
	void updateClientId() {
		for (PrivKaleidoData.KaleidoDataTypeImpl impl : datatypes.values()) {
			impl.updateClientId(clientId);
			storage.updateDatatypeOwner(clientId, getStorageKey(impl.getDtuid()));
		}
	}
	
	// Registration comes first so the storage row and keyMapper entry exist before create runs.
	// Broker callbacks such as insertLocalOperation find the storage key through keyMapper and
	// would get -1 without it.
	void createKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		registerKaleidoData(impl);
		
		impl.create();
	}
	
	// Unlike createKaleidoData, it only schedules a push/pull and does not call create.
	void attachKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		registerKaleidoData(impl);
		
		sync(impl);
	}
	
	// The order is: set the broker, insert the storage row to get its key, map Dtuid to (key,
	// storage key), then publish into the loaded map. A reused key overwrites the loaded entry,
	// and a prefetched entry with the same key is left in place.
	void registerKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		impl.setDataBroker(this); 
		
		int storageKey = storage.insertDatatype(clientId, impl);
		
		keyMapper.put(impl.getDtuid(), new AbstractMap.SimpleEntry<String, Integer>(impl.getKey(), storageKey));

		datatypes.put(impl.getKey(), impl);
	}

	// Throws only if the key is in neither map; otherwise the entry is removed from all three
	// maps. The storage row is not touched here, so updateState deletes it first.
	void unregisterKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		String datatypeKey = impl.getKey();
		if ((datatypes.get(datatypeKey) == null) && 
				(prefetch.get(datatypeKey) == null)) {
			throw new KaleidoRuntimeException("There is no such data type '" + datatypeKey + "'");
		}
		keyMapper.remove(impl.getDtuid());
		prefetch.remove(datatypeKey);
		datatypes.remove(datatypeKey);
		
		log.info("{}KaleidoDataType {} has been unregistered from DataManager", headL(null), datatypeKey);
	}
	
	// Log prefix built from the client id and the Dtuid, or from an empty string when dtuid is
	// null.
	String headL(PrivUid.Dtuid dtuid) {
		return new LogUtils.LogHeader(clientId, (dtuid != null ? dtuid.toString() : "")).toString();
	}
	
	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder();
		strb.append("[");
		strb.append(datatypes.size());
		strb.append(" attached Datatypes : {");
		for (String key : datatypes.keySet()) {
			strb.append(key);
			strb.append(" ");
		}
		strb.append("}]");
		return strb.toString();
	}

	boolean contains(String key) {
		return datatypes.containsKey(key) || prefetch.containsKey(key);
	}

	// A loaded hit is only type-checked. A prefetched hit is checked and restored under its write
	// lock, then moved to the loaded map by loadDatatype. Returns null if the key is unknown or
	// has no storage key. The prefetched instance is still returned if restore leaves it
	// MEMORY_ONLY and it stays in prefetch.
	PrivKaleidoData.KaleidoDataTypeImpl getDatatype(String key, DataType type, PrivDataTypeSpec.FullDataTypeSpec typeSpec, DataHandler<? extends KaleidoDataType> dataHandler) {
		PrivKaleidoData.KaleidoDataTypeImpl impl = datatypes.get(key);
		if (impl == null) {
			impl = prefetch.get(key);
			if (impl == null) {
				return null;
			}
			
			// The write lock covers both the spec check and the restore, so
			// applyOpQueuePackWithLock on another thread cannot interleave with the load. finally
			// releases it on the early return too.
			try {
				impl.writeLock();
				checkAndSetTypeSpec(impl, type, typeSpec);	
				
				int datatypeKey = getStorageKey(impl.getDtuid());
				// -1 means keyMapper has no entry for this Dtuid.
				if (datatypeKey < 0)
					return null;
				
				RecordKaleidoData recordDatatype = storage.getRawDataType(clientId, datatypeKey);
				
				impl.setFullState(recordDatatype.state);
				impl.setSnapshot(recordDatatype.snapshot);
				impl.setOpId(recordDatatype.opId);
				
				loadDatatype(datatypeKey, impl, dataHandler);
				
			} finally {
				impl.writeUnlock();
			}
			return impl;
		}

		// A loaded data type needs an exactly equal spec; an equivalent one is not adopted here.
		checkTypeSpec(impl, type, typeSpec);

		return impl;
	}
	
	// Does nothing when type is null or differs from the data type's type. For the same type: an
	// equal spec passes, an equivalent spec replaces the stored one, and anything else throws,
	// including a null typeSpec.
	private void checkAndSetTypeSpec(PrivKaleidoData.KaleidoDataTypeImpl impl, DataType type, PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
		if (type != null && impl.getType() == type) {
			
			if (typeSpec != null && impl.getFullTypeSpec().equals(typeSpec)) {
				return;
			} else if (typeSpec != null && impl.getFullTypeSpec().equivalent(typeSpec)) {
				impl.setFullTypeSpec(typeSpec);
				return;
			} else {
				throw new KaleidoRuntimeException(type.name() + typeSpec + " \"" + impl.getKey() + "\"  has been already "
						+ "attached with a different type: " + impl.getType().name() + impl.getFullTypeSpec().toString());
			}
		}
		
		return;
	}
	
	// Same rule as checkAndSetTypeSpec but with no equivalent-spec branch, so the stored spec
	// never changes.
	private void checkTypeSpec(PrivKaleidoData.KaleidoDataTypeImpl impl, DataType type, PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
		if (type != null && impl.getType() == type) {
			if (typeSpec != null && impl.getFullTypeSpec().equals(typeSpec))
				return; 
			else 
				throw new KaleidoRuntimeException(type.name() + typeSpec + " \"" + impl.getKey() + "\"  has been already "
						+ "attached with a different type: " + impl.getType().name() + impl.getFullTypeSpec().toString());
		}
		return;
	}

	// Applies no operations. It only compares Lamport clocks and schedules a pull for loaded data
	// types that are behind. For example, a local Lamport of 5 against a pack's 7 schedules one,
	// while 7 against 7 does nothing. Packs for prefetched or unknown data types are skipped.
	void applyServerPushOnly(List<PrivOpQueuePack.OpQueuePack> opQueuePackList) {

		for (PrivOpQueuePack.OpQueuePack opQueuePack : opQueuePackList) {
			
			String datatypeKey;
			// An empty key means the pack names its data type only by Dtuid.
			if (opQueuePack.getKey().equals(""))
				datatypeKey = getDatatypeKey(opQueuePack.getDtuid());
			else
				datatypeKey = opQueuePack.getKey();
			
			if (datatypeKey == null) {
				log.info("{}There is no data type whose Dtuid is {} during applyServerPushOnly", headL(opQueuePack.getDtuid()), opQueuePack.getDtuid());
				continue;
			}
			
			PrivKaleidoData.KaleidoDataTypeImpl impl = datatypes.get(datatypeKey);
			if (impl == null)
				continue; 

			PrivCheckPoint.CheckPoint myCp = impl.getCheckPoint();
			PrivCheckPoint.CheckPoint cp = opQueuePack.getCheckPoint();

			if (myCp.getLamport() < cp.getLamport()) {
				pushPullTask.addUpdatedDatatype(impl);
				log.info("{}needs to update data type {} : {} < {}", headL(opQueuePack.getDtuid()), datatypeKey, myCp, cp);
			}
		}
	}

	// synchronized makes whole batches run one after another. Each pack is resolved by key, or by
	// Dtuid when the key is empty, and unknown packs are logged and skipped.
	synchronized void applyOpQueuePackList(List<PrivOpQueuePack.OpQueuePack> opQueuePackList) {
		
		for (PrivOpQueuePack.OpQueuePack opQueuePack : opQueuePackList) {
			
			String datatypeKey = opQueuePack.getKey();
			if (datatypeKey.equals(""))
				datatypeKey = getDatatypeKey(opQueuePack.getDtuid());
			
			if (datatypeKey == null) {
				log.error("{}There is no data type whose Dtuid is {} during applyOpQueuePackList", headL(opQueuePack.getDtuid()), opQueuePack.getDtuid());
				continue;
			}
			
			// Prefetched data types still go through the pack handling, such as the error and
			// attach bits, but are not given the operations in memory.
			boolean needToApply = true;
			PrivKaleidoData.KaleidoDataTypeImpl impl = datatypes.get(datatypeKey);
			if (impl == null) {
				needToApply = false;
				
				impl = prefetch.get(datatypeKey);
				if (impl == null) {
					log.error("{}There is no data type whose name is {} during applyOpQueuePackList", headL(opQueuePack.getDtuid()), opQueuePack.getKey());
					continue;
				}
			}
			applyOpQueuePackWithLock(impl, opQueuePack, needToApply);		
		}
	}
	
	// The lock is released even when applyOpQueuePack throws, including the
	// KaleidoRuntimeException from handleError.
	boolean applyOpQueuePackWithLock(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOpQueuePack.OpQueuePack opQueuePack, boolean needToApply) {
		try {
			impl.writeLock();
			return applyOpQueuePack(impl, opQueuePack, needToApply);					
		} finally {
			impl.writeUnlock();
		}
	}

	boolean applyOpQueuePack(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOpQueuePack.OpQueuePack opQueuePack, boolean needToApply) {
		
		try {
			// A false flag is re-checked under the lock. If getDatatype loaded the data type since
			// the caller looked, it is no longer in prefetch and the operations are applied.
			if (!needToApply) {
				if (prefetch.containsKey(impl.getKey())) {
					needToApply = false;
				} else {
					needToApply = true;
				}
			}	
			
			log.info("{}applies CP:{} , {}", headL(impl.getDtuid()), impl.getCheckPoint(), opQueuePack);

			// Error packs never reach the data type's own applyOpQueuePack and always yield false.
			if (opQueuePack.hasErrorBit()) {
				handleError(impl, opQueuePack);			
				return false;
			} else {			
				if (opQueuePack.hasAttachBit()) {
					// The server's Dtuid replaces the local one. The keyMapper entry moves to the
					// new Dtuid with its key and storage key kept, so later lookups by the
					// server's Dtuid resolve.
					AbstractMap.SimpleEntry<String, Integer> entry = keyMapper.remove(impl.getDtuid());
					impl.setDtuid(opQueuePack.getDtuid());
					keyMapper.put(impl.getDtuid(), entry);
				}

				if (needToApply) 
					impl.applyOpQueuePack(opQueuePack);		
				return true;
			}
		} catch (SQLiteLoggerException e) {
			log.error("{}fails to store remote operations", headL(impl.getDtuid()));
			rollBack(impl);
			impl.invokeDataHandlerForErrorDiskFull();
			return false;
		}	
	}
	
	Set<String> getKeySetOfAttachedDataTypes() {
		// A new set, so callers can change it without touching either map.
		Set<String> keySet = new HashSet<String>(datatypes.keySet());
		keySet.addAll(prefetch.keySet());
		return keySet;
	}
	
	// Data types that fail to load stay in prefetch and are left out of the result. The returned
	// map is a fresh copy of the loaded entries.
	Map<String, KaleidoDataType> getAndLoadAllDataTypes() {
		
		loadAllPrefetchedDataTypes();
		
		Map<String, KaleidoDataType> metaset = new HashMap<String, KaleidoDataType>();
		for (Map.Entry<String, PrivKaleidoData.KaleidoDataTypeImpl> entry : datatypes.entrySet()) {
			metaset.put(entry.getKey(), entry.getValue());
		}
		return metaset;
	}
	
	private void loadAllPrefetchedDataTypes() {
		Set<String> keySet = prefetch.keySet();
		for (String datatypeKey : keySet) {
			PrivKaleidoData.KaleidoDataTypeImpl impl = prefetch.get(datatypeKey);
			// Passing the data type's own type and spec makes checkAndSetTypeSpec pass, and the
			// null handler leaves none attached.
			getDatatype(datatypeKey, impl.getType(), impl.getFullTypeSpec(), null); 
		}
	}

	@Override
	public void storeOpQueuePack(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOpQueuePack.OpQueuePack opQueuePack, boolean needToApply) {

		// The storage key comes from the pack's Dtuid, not the data type's.
		int storageKey = getStorageKey(opQueuePack.getDtuid());
		storage.insertOpQueuePack(clientId, storageKey, opQueuePack.getCheckPoint(), opQueuePack.getOperations(), needToApply);

		log.info("{}succeed to store {} remote operations", headL(impl.getDtuid()), opQueuePack.getOperations().size());
	}

	// Restores opId, checkpoint, state, snapshot and property from the stored row, then replays
	// local operations from the stored opId's Lamport. On any exception the data type becomes
	// MEMORY_ONLY, loses its broker and is unloaded back to a freshly prefetched copy.
	@Override
	public void rollBack(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		try {
			RecordKaleidoData row = storage.loadDatatype(clientId, impl.getKey()).getValue();
			
			impl.setOpId(row.opId);
			impl.setCheckPoint(row.cp);			
			impl.setFullState(row.state);			
			impl.setSnapshot(row.snapshot);

			impl.setProperty(row.property);
			
			PrivOpQueue.OpQueue opQueue = storage.getOperationsFromLocalLamport(clientId, getStorageKey(impl.getDtuid()), row.opId.getLamport());

			impl.restore(opQueue, false);
			
		} catch (Exception e) {
			impl.setFullState(FullDataState.MEMORY_ONLY);
			impl.setDataBroker(null); 
			unload(impl);
			log.error("{}fails to roll back: the data type is disabled", headL(impl.getDtuid()));
		} 
	}
	
	private String getDatatypeKey(PrivUid.Dtuid dtuid) {
		AbstractMap.SimpleEntry<String, Integer> entry = keyMapper.get(dtuid);
		if (entry == null)
			return null;
		else
			return entry.getKey();
	}
	
	// -1 stands for a Dtuid with no mapping; callers pass it on to storage or test for it.
	private int getStorageKey(PrivUid.Dtuid dtuid) {
		AbstractMap.SimpleEntry<String, Integer> entry = keyMapper.get(dtuid);		
		if (entry == null)
			return -1;
		else
			return entry.getValue();
	}
	
	// Most codes set MEMORY_ONLY and notify the handler. ERR_NOT_ATTACHED throws instead,
	// ERR_CREATE_DUPLICATE_DTUID retries under a new Dtuid without a callback, and unlisted codes
	// do nothing.
	private void handleError(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOpQueuePack.OpQueuePack errOpQueuePack) {
		
		// The queue must start with an ErrorOperation. poll removes it, so
		// ERR_NO_AUTHORITY_TO_READ can poll again for the SnapshotOperation that follows.
		PrivOperations.ErrorOperation errOp = (PrivOperations.ErrorOperation)(errOpQueuePack.getOpQueue().poll());
		OnState<? extends KaleidoDataType> onState = null;

		switch (errOp.getResult()) {			
		case ERR_NOT_EXIST:
			// The same server code reads as a failed attach while attaching, and otherwise as a
			// data type deleted elsewhere.
			if (impl.getFullState() == FullDataState.ATTACHING) {
				onState = OnState.create(impl, OnState.Code.ERR_ATTACH_FAIL, "no data type exists for the specified key.",
						impl.getClass());
			} else {
				onState = OnState.create(impl, OnState.Code.ERR_DELETED_UNTRACEABLY, impl.getClass());
			}
			impl.updateFullState(FullDataState.MEMORY_ONLY);

			break;
		case ERR_NOT_ATTACHED:
			impl.updateFullState(FullDataState.MEMORY_ONLY);
			throw new KaleidoRuntimeException("it is failed to attach data type due to the protocol violation");
		case ERR_NOT_ATTACHED_NO_AUTHORTY:
			impl.updateFullState(FullDataState.MEMORY_ONLY);
			onState = OnState.create(impl, OnState.Code.ERR_ATTACH_FAIL, "the client has no authority to attach the data type.",
					impl.getClass());
			break;
		case ERR_CREATE_KEY_USED:
			// The data type is only taken out of the push/pull queue, and its state is unchanged.
			pushPullTask.removeDatatypes(impl);
			onState = OnState.create(impl, OnState.Code.ERR_CREATE_KEY_CONFLICT, impl.getClass());
			break;
		case ERR_CREATE_DUPLICATE_DTUID:
			// The storage row and key are kept under a fresh Dtuid, the row is rewritten and the
			// data type is scheduled again, so the create is retried.
			AbstractMap.SimpleEntry<String, Integer> entry = keyMapper.remove(impl.getDtuid());
			impl.setDtuid(new PrivUid.Dtuid());
			keyMapper.put(impl.getDtuid(), entry);       
			
			storage.updateDatatype(getStorageKey(impl.getDtuid()), impl); 
			pushPullTask.addUpdatedDatatype(impl);
			return;
		case ERR_ATTACH_WRONG_TYPE:
			impl.updateFullState(FullDataState.MEMORY_ONLY);
			onState = OnState.create(impl, OnState.Code.ERR_ATTACH_FAIL,
					"incorrect type is specified in the attach methods.", impl.getClass());
			break;
		case ERR_NO_AUTHORITY_TO_READ:
			PrivOperations.SnapshotOperation snap = (PrivOperations.SnapshotOperation) errOpQueuePack.getOpQueue().poll();
			impl.setProperty(snap.getProperty());
			impl.updateFullState(FullDataState.MEMORY_ONLY);
			onState = OnState.create(impl, OnState.Code.ERR_AUTHORITY_CHANGED, "it is no more allowed to read the data type.",
					impl.getClass());
			break;
		case ERR_NO_AUTHORITY_TO_WRITE:
			onState = doNoAuthorityToWrite(errOpQueuePack, impl);
			break;
		case ERR_NO_AUTHORITY_TO_CREATE:
			impl.updateFullState(FullDataState.MEMORY_ONLY);
			onState = OnState.create(impl, OnState.Code.ERR_AUTHORITY_CHANGED, "you do not have any authorities to create",
					impl.getClass());
			break;
		case ERR_PROTOCOL_VIOLATION:
			log.error("{}occurred ERR_PROTOCOL_VIOLATION : {}", headL(impl.getDtuid()), impl.toDumpData());
			impl.updateFullState(FullDataState.MEMORY_ONLY);
			onState = OnState.create(impl, OnState.Code.ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION,
					"protocol violation with unknown error", impl.getClass());
			break;
		default:
			break;
		}
		if (onState != null) {
			impl.callDataHandlerForStateChanged(onState);
		}
		return;
	}
	
	@SuppressWarnings("unchecked")
	OnState<? extends KaleidoDataType> doNoAuthorityToWrite(PrivOpQueuePack.OpQueuePack opQueuePack, PrivKaleidoData.KaleidoDataTypeImpl impl) {
		// The clone, marked MEMORY_ONLY, keeps the pre-reset contents for the handler, while impl
		// itself is reset to the server snapshot in the pack.
		PrivKaleidoData.KaleidoDataTypeImpl cloned = PrivDataFactory.DataFactory.clone(impl);				
		cloned.setFullState(FullDataState.MEMORY_ONLY);
		
		impl.resetToSnapshot(opQueuePack);

		if (opQueuePack.hasDetachBit()) 
			pushPullTask.addUpdatedDatatype(impl);
		if (opQueuePack.hasDeleteBit())
			impl.updateFullState(FullDataState.MEMORY_ONLY);

		return OnState.<KaleidoDataType> create(cloned, OnState.Code.ERR_AUTHORITY_CHANGED, 
				"it is not allowed to modify the data type, and some local operations are ignored", cloned.getClass());		 
	}

	// Each stored data type gets this broker and its keyMapper entry without being restored. It is
	// still scheduled when its checkpoint seq trails the highest stored seq, for example 3 against
	// 5.
	void prefetchAllDatatypes() {
		
		Map<Integer, PrivKaleidoData.KaleidoDataTypeImpl> preload = storage.prefetchAllDatatypes(clientId);
		
		for (Map.Entry<Integer, PrivKaleidoData.KaleidoDataTypeImpl> entry : preload.entrySet()) {
			int storageKey = entry.getKey();
			PrivKaleidoData.KaleidoDataTypeImpl impl = entry.getValue();
			
			impl.setDataBroker(this); 
			
			int requiredSeq = storage.getMaxSeq(clientId, storageKey);
			if (impl.getCheckPoint().getSeq() < requiredSeq) {
				pushPullTask.addUpdatedDatatype(impl);				
			}
			
			keyMapper.put(impl.getDtuid(), new AbstractMap.SimpleEntry<String, Integer>(impl.getKey(), storageKey));			
			prefetch.put(impl.getKey(), impl);
		}
	}
	
	// Replays stored operations after the data type's Lamport. Only a data type not left
	// MEMORY_ONLY moves from prefetch to the loaded map and gets an OK_LOAD callback.
	private PrivKaleidoData.KaleidoDataTypeImpl loadDatatype(int storageKey, PrivKaleidoData.KaleidoDataTypeImpl impl, DataHandler<? extends KaleidoDataType> dataHandler) {

		impl.setDataBroker(this); 
		impl.setDataHandler(dataHandler); 
		PrivOpQueue.OpQueue opQueue = storage.getOperationsFromLocalLamport(clientId, storageKey, impl.getLamport());

		impl.restore(opQueue, true);
		
		if (impl.getState() != DataTypeState.MEMORY_ONLY) {

			int opMinSeq = impl.getCheckPoint().getSeq();
			// A checkpoint seq below the data type's own seq, for example 4 against 6, schedules a
			// push/pull.
			if (opMinSeq < impl.getSeq()) {
				pushPullTask.addUpdatedDatatype(impl);
			}

			keyMapper.put(impl.getDtuid(), new AbstractMap.SimpleEntry<String, Integer>(impl.getKey(), storageKey));
			datatypes.put(impl.getKey(), impl);
			
			prefetch.remove(impl.getKey()); 
			impl.callDataHandlerForStateChanged(OnState.create(impl, OnState.Code.OK_LOAD, impl.getClass()));			
		} 
		return impl;
	}
	
	// Replays stored pack operations after the Lamport and stops at the first failure, leaving
	// them stored. Stored pack operations are deleted only when every one succeeded.
	private boolean applyOpQueuePackOperations(int storageKey, PrivKaleidoData.KaleidoDataTypeImpl impl) {
		
		for (PrivOperations.Operation op : storage.getOpQueuePackOpFromLocalLamport(clientId, storageKey, impl.getLamport())) {
			PrivOperations.OpQueuePackOperation oqop = (PrivOperations.OpQueuePackOperation) op;

			log.info("{}applies OpQueuePackOperation: ({}) {}", headL(impl.getDtuid()), op.getLocalLamport() * (-1), op);
			impl.setCheckPoint(oqop.getCheckPoint());
			impl.setFullState(oqop.getFullDataState());			
			if(applyOpQueuePack(impl, oqop.getOpQueuePack(), true) == false) {
				return false;
			}
		}
		try {
			storage.deleteOpQueuePackOperations(clientId, storageKey);
			return true;
		} catch (SQLiteLoggerException e) {
			return false;
		}
	}

	@Override
	public void deleteNoOperation(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOperations.Operation op) {
		Integer storageKey = getStorageKey(impl.getDtuid());
		storage.deleteNoOperation(clientId, storageKey, op);
	}

	@Override
	public void insertLocalOperation(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOperations.Operation op) {
		Integer storageKey = getStorageKey(impl.getDtuid());
		storage.insertLocalOperation(clientId, storageKey, op);
	}

	// A data type with no storage key is dropped from the push/pull queue. Otherwise an operation
	// seq past the checkpoint, for example 8 against 7, schedules one.
	@Override
	public void deliverOperation(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOperations.Operation op) {		
		if (getStorageKey(impl.getDtuid()) < 0) {
			pushPullTask.removeDatatypes(impl);
			return;
		}
		if (op.getSeq() > impl.getCheckPoint().getSeq()) {
			pushPullTask.addUpdatedDatatype(impl);
		}
	}

	@Override
	public void sync(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		pushPullTask.addUpdatedDatatype(impl);
	}

	@Override
	public <T extends KaleidoDataType> Replayer<T> getReplayer(PrivKaleidoData.KaleidoDataTypeImpl impl, List<PrivOperations.Operation> opList) {
		// A null opList picks the ReplayerImpl constructor without an operation list.
		Integer storageKey = getStorageKey(impl.getDtuid());
		return opList == null ? new ReplayerImpl<T>(storage, clientId, storageKey) : new ReplayerImpl<T>(storage, clientId, storageKey, opList);		
	}
	
	@Override
	public PrivOpQueue.OpQueue getOpQueueFromSeq(PrivKaleidoData.KaleidoDataTypeImpl impl, int fromSeq) {
		Integer storageKey = getStorageKey(impl.getDtuid());
		LinkedList<PrivOperations.Operation> opList = storage.getLocalOperationsFromSeq(clientId, storageKey, fromSeq);
		return new PrivOpQueue.OpQueue(opList);
	}

	@Override
	public void resetToSnapshot(PrivKaleidoData.KaleidoDataTypeImpl impl, PrivOpQueue.OpQueue opQueue) {
		storage.resetToSnapshot(clientId, getStorageKey(impl.getDtuid()), impl, opQueue);
	}

	@Override
	public PrivUid.Dtuid getOwner() {
		return clientId.getOwner();
	}

	@Override
	public ClientId getClientId() {
		return clientId;
	}
	
	// The in-memory instance is replaced by a fresh copy prefetched from its storage row. If the
	// old one was queued, the copy takes its place so the pending sync still happens.
	@Override
	public void unload(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		String datatypeKey = impl.getKey();
		datatypes.remove(datatypeKey);
		
		PrivKaleidoData.KaleidoDataTypeImpl prefetched = storage.prefetchDatatype(clientId, getStorageKey(impl.getDtuid()));
		prefetched.setDataBroker(this); 
		prefetch.put(datatypeKey, prefetched);
		
		if (pushPullTask.contains(impl)) {
			pushPullTask.removeDatatypes(impl);
			pushPullTask.addUpdatedDatatype(prefetched);
		}
	}

	@Override
	public void updateState(PrivKaleidoData.KaleidoDataTypeImpl impl) {
		// The row is deleted before unregistering because getStorageKey needs the keyMapper entry
		// that unregistering removes.
		if (impl.getFullState() == FullDataState.MEMORY_ONLY) {
			storage.deleteDatatype(clientId, getStorageKey(impl.getDtuid()), impl.getKey());
			unregisterKaleidoData(impl);			
			impl.setDataBroker(null); 
		} else {
			// Only loaded data types have their storage row rewritten; for prefetched ones nothing
			// is written.
			if (datatypes.containsKey(impl.getKey())) {
				storage.updateDatatype(getStorageKey(impl.getDtuid()), impl); 
			} else if (prefetch.containsKey(impl.getKey())) {
				
			}
			if (impl.getFullState() == FullDataState.LOCALLY_STORED)
				pushPullTask.addUpdatedDatatype(impl); 
		}
	}

	@Override
	public boolean changeDataKey(String oldKey, String newKey) {
		
		// Only the loaded map is consulted, so it fails if newKey is loaded or oldKey is not
		// loaded. The storage key is kept, and no storage call is made here.
		if (datatypes.containsKey(newKey) || 		
				(datatypes.containsKey(oldKey) == false))
			return false;
		else {
			
			PrivKaleidoData.KaleidoDataTypeImpl impl = datatypes.remove(oldKey);
			AbstractMap.SimpleEntry<String, Integer> entry = keyMapper.get(impl.getDtuid());
			datatypes.put(newKey, impl);
			keyMapper.put(impl.getDtuid(),  new AbstractMap.SimpleEntry<String, Integer>(newKey, entry.getValue()));
			
			return true;
		}
	}

	@Override
	public boolean syncable() {
		return true;
	}
}
