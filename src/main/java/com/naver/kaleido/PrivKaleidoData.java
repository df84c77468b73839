/*
 * Provides the shared core of replicated data types. It covers local execution of operations,
 * replay of operations from other clients, and exchange of batched operations (OpQueuePack)
 * through a DataBroker. Local edits enter through execute, which takes the write lock and checks
 * permission and lifecycle state. It then assigns the next operation id, runs the operation
 * locally, and hands it to the broker and to the local send buffer. Incoming packs go through a
 * one-shot OpQueuePackApplier, which reconciles checkpoints, drops duplicates, replays the rest
 * and queues callbacks in a HandlerCaller. That HandlerCaller later runs them on an executor. The
 * FullDataState field decides which steps apply and which meta bits are sent.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.naver.kaleido.OnState.Code;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.DeleteOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.PropertyOperation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//ReentrantReadWriteLocks
// Execute local ops (visible to app): hold write lock + call local data handler.
// Execute remote ops (visible to app): hold write lock + call remote data handler.
// Examine local ops (invisible to app): hold read lock only.
class PrivKaleidoData {
	/**
	 * Abstract base for concrete data types. Subclasses supply snapshot encoding, native-object
	 * conversion, type classes, unload and garbage-collection hooks, and the snapshot handler
	 * runnable, while this class owns ids, checkpoints, state, locking and pack handling.
	 */
	public static abstract class KaleidoDataTypeImpl implements KaleidoDataType {
    
    /**
     * Called while the caller already holds the lock, for example inside doResetToSnapshot, to
     * capture the value before a snapshot replaces it.
     */
    abstract Object getAsNativeObjectWithNoLock();

		static final Logger log = LoggerFactory.getLogger(KaleidoDataTypeImpl.class);
		/**
		 * Sentinel compared by identity: execute returns it when an operation is rejected or fails
		 * to store, and create and delete turn that into false.
		 */
		static final Object NO_OP = new Object();
    
    // 1) data 부분
		private PrivUid.Dtuid					        dtuid;
		private String                          key; //todo. 데이터 키 변경가능한 메소드 필요, 연산으로
		private PrivDataType.FullDataType       type;  
		private PrivDataTypeSpec.FullDataTypeSpec typeSpec;

		/**
		 * Lifecycle state; it selects which operations checkStateForExecute allows, which meta
		 * bits getMetaState sends and how each applier step reacts to a pack.
		 */
		private FullDataState 					        state;
		/**
		 * Carries this client's number, sequence, lamport clock and epoch; execute advances it and
		 * replay syncs it with incoming operations.
		 */
		private OperationId 					        opId;
		/**
		 * Sequence and lamport the server has confirmed; only own operations with a higher seq are
		 * buffered, and forwardCheckPoint only moves it forward.
		 */
		private PrivCheckPoint.CheckPoint	      checkPoint;			// replication info
		/**
		 * Bounded by the configured local buffer size; filled by execute and restore, trimmed by
		 * removeServerReceivedOperations, and read by createOpQueuePack to build outgoing packs.
		 */
		private PrivOpQueue.OpQueue	            localOpBuffer;		// for replication
    
		private PrivDataProperty.DataProperty   prop;
		/**
		 * Set by attachCommon from the options; createOpQueuePack then adds the SNAPSHOT summary
		 * to packs that carry the attach bit.
		 */
		private boolean					attachedOnlyWithSnapshot;
    
    // 2) behavior 부분
		private DataBroker broker;
    /**
     * Receives state changes and remote-operation batches through HandlerCaller; null means those
     * callbacks are skipped.
     */
    private DataHandler<? extends KaleidoDataType> dataHandler;	// for notifying results of localops
    protected OperationHandler opHandler;
    
		protected LogUtils.LogHeader headL;
		/**
		 * Last code delivered to the data handler; ERR_CREATE_KEY_CONFLICT blocks
		 * createOpQueuePack and is the only code under which changeConflictKey renames.
		 */
		private OnState.Code 					resultCode;
    

		/**
		 * Both locks come from one ReentrantReadWriteLock per instance, so readers building packs
		 * wait while execute, replay or unload hold the write side.
		 */
		final ReentrantReadWriteLock.ReadLock readLock;
		final ReentrantReadWriteLock.WriteLock writeLock;

		/**
		 * The ACL from options wins, otherwise the client's default is used. Owner is always
		 * overwritten with the client's owner, and a max pull size from options is stored as a
		 * custom property stamped with Timestamp.oldest.
		 */
		static PrivDataProperty.DataProperty createDataProperty(KaleidoClientImpl client, DataTypeOptions options) {
      KaleidoAcl accessControl;
      
			Integer pullSize = null;
			if (options != null) {
				accessControl = options.getAcl();
				pullSize = options.getMaxPullOperationSize();
			} else {
        accessControl = null;
      }

			if (accessControl == null) {
        accessControl = client.getDefaultAcl(); //each client has its default ACLs.
      }

			PrivDataProperty.DataProperty prop = accessControl.toDataProperty();
			prop.setOwner(client.getClientId().getOwner());

			if (pullSize != null)
				prop.updateCustom("MaxPullSize", pullSize.toString(), PrivTimestamp.Timestamp.oldest);

			return prop;
		}

    /**
     * Rejects a null client, a null or empty key, a key whose length reaches the configured
     * maximum, a key already attached, and anonymous owners. For example, with a maximum of 256 a
     * 255-character key passes and a 256-character key throws.
     */
    static void checkCreate(KaleidoClientImpl client, String key)
    {
      if (client == null)
        throw new KaleidoRuntimeException("Kaleido client is not valid");
      
      if (key == null || key.length() <= 0 || key.length() >= Config.getMaxDataKeyLength())
        throw new KaleidoRuntimeException("The length of the KaleidoDataType key should be between 0 and 256");

      if (client.contains(key))
        throw new KaleidoRuntimeException("KaleidoDataType \"" + key + "\" has already been attached");

      if (client.getAuthentication().getOwnerType().equals(UserType.ANONYMOUS))
        throw new KaleidoRuntimeException("Anonymous can not create a data type.");
    }
    
    /**
     * Returns the client's existing instance for the key, checked against the expected type and
     * spec, or null so the caller builds a new one; anonymous owners are refused only when
     * attachOnCreate is set.
     */
    static <T extends KaleidoDataTypeImpl> T checkAttach(KaleidoClientImpl client, String key, DataType expectedType, 
        FullDataTypeSpec expectedSpec, DataHandler<? extends KaleidoDataType> dataHandler, boolean attachOnCreate)
    {
      if (client == null)
        throw new KaleidoRuntimeException("Kaleido client is not valid");
				
      if (key.length() < 1)
        throw new KaleidoRuntimeException("The KaleidoDataType key must contain at least one character.");
      
      if( attachOnCreate  && client.getAuthentication().getOwnerType().equals(UserType.ANONYMOUS))
        throw new KaleidoRuntimeException("Anonymous can not use attachOrCreate.");
      
      if (client.contains(key)) {
        return (T) client.doGetDataType(key, expectedType, expectedSpec, dataHandler);
      } else
        return null;
    }
    
    /**
     * Sets the handler and registers the data type with the client; the state stays LOCALLY_STORED
     * as set by the constructor.
     */
    static void createCommon(KaleidoClientImpl client, KaleidoDataTypeImpl dataType, 
        DataHandler<? extends KaleidoDataType> dataHandler) 
    {
      dataType.setDataHandler(dataHandler);
      client.createKaleidoData(dataType);
    }
    
    static void attachCommon(KaleidoClientImpl client, KaleidoDataTypeImpl dataType, boolean attachOnCreate, 
        DataTypeOptions options,  DataHandler<? extends KaleidoDataType> dataHandler) 
    {   

      dataType.setDataHandler(dataHandler);
      // The state must be set before create() below, because checkStateForExecute accepts a CREATE
      // operation from ATTACHING_OR_CREATING.
      dataType.attach(attachOnCreate ? FullDataState.ATTACHING_OR_CREATING : FullDataState.ATTACHING); //abstract class에 있음.  
			dataType.attachedOnlyWithSnapshot = (options != null && options.shouldAttachingWithSnapshot());
      client.attachKaleidoData(dataType);
			// For attach-or-create, a CreateOperation is executed, and updateFullState re-applies
			// the same state so a broker, if set by then, is notified through updateState.
			if (attachOnCreate) {
        dataType.create();
        dataType.updateFullState(FullDataState.ATTACHING_OR_CREATING);
      }
    }
    
		// ---------------------------------------------------------------------------------------------------------------
		// 1. Constructor
		// ---------------------------------------------------------------------------------------------------------------
		KaleidoDataTypeImpl(PrivUid.Dtuid dtuid, String key, PrivDataType.FullDataType type, PrivDataTypeSpec.FullDataTypeSpec typeSpec, 
			  int clientNum, DataProperty prop) 
		{
			// Starts LOCALLY_STORED with a fresh opId bound to clientNum, an empty checkpoint and
			// a buffer capped by the config; broker and handlers stay null until set.
			super();

			this.dtuid = dtuid;
			this.key = key;
			this.type = type;
			this.typeSpec = typeSpec;
 
      this.state = FullDataState.LOCALLY_STORED;
			this.opId = new OperationId();
			this.opId.setClientNum(clientNum);
			this.checkPoint = new PrivCheckPoint.CheckPoint(); 
			this.localOpBuffer = new PrivOpQueue.OpQueue(Config.Kaleido.getMaxLocalBuffer());

      
      this.broker = null;
      this.dataHandler = null; // will be set when setDataHandler is called.
      this.opHandler = null;
      
			this.resultCode = null;
			this.prop = prop;
			this.attachedOnlyWithSnapshot = false;
      
			ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
			this.readLock = rwl.readLock();
			this.writeLock = rwl.writeLock();

			// Log prefix embeds the dtuid, so setDtuid rebuilds it.
			this.headL = new LogUtils.LogHeader(null, clientNum, this.dtuid.toString());
		}

    // an ordinary operation execution step is executed with lock, 
    // because all applications are operated as actively by users, not passively.
    Object execute(Operation op) {
      // The write lock covers checking, local execution, storing and buffering, so no replay or
      // other execute interleaves with them.
      this.writeLock.lock();
      try {        
          // precond: datatype state should be stable with the prop state.
          if (!checkStateForExecute(op.getType())) {
            return NO_OP;
          } else { 
            // If executeLocal rejects the operation, rollback() undoes the id given by next(), so
            // a rejected operation consumes no id; for example, seq 5 stays 5 rather than leaving
            // a gap at 6.
            op.setOpId(this.opId.next()); // set new opId
            // Records the state at execution time; restore later uses it to recover the lifecycle
            // state from stored operations.
            op.setDataState(getFullState());

            Object result = op.executeLocal(this);	// execute op first locally, to make sure that this op is valid.
            if (result == NO_OP) {
              op.setOpId(this.opId.rollback());
              return result;
            }

            // In MEMORY_ONLY or without a broker the operation changes memory only and is neither
            // stored nor sent.
            if (state != FullDataState.MEMORY_ONLY && this.broker != null) {
              this.broker.insertLocalOperation(this, op);

              // Only own operations newer than the checkpoint are buffered while syncable; others
              // can still be fetched later from the broker by getLocalOpQueue.
              if (this.broker.syncable() && op.getSeq() > this.checkPoint.getSeq()) {
                localOpBuffer.append(op);
              }

              this.broker.deliverOperation(this, op);
            }

            return result;
          }
      } catch (SQLiteLoggerException e) {
          log.error("{}an error occurs in storing a local operation:{}", headL, e.getMessage());
          broker.rollBack(this);

          invokeDataHandlerForErrorDiskFull();  // set the status of the data as DISK_FULL

      } finally {
        this.writeLock.unlock();
      }
      
      return NO_OP;
    }
    
    /**
     * Reports ERR_CAPACITY_OVERFLOW with the configured capacity limit; the callback runs
     * asynchronously and is skipped without a data handler.
     */
    void invokeDataHandlerForErrorCapacityOverflow() {
      log.warn("Out of capacity: operation is not permitted.");

      if (dataHandler != null) {
        HandlerCaller caller = new HandlerCaller(dataHandler);
        caller.add(OnState.create(this, Code.ERR_CAPACITY_OVERFLOW, Config.Kaleido.getCapacityLimit().intValue(), this.getClass()));
        caller.run();
      }
    }
    
    boolean affordableCapacity(int itemSizeBytes) { 
        return true;
    } 
    
    /**
     * Permission is checked only for stored data with a broker, since the broker supplies owner
     * and owner type. The switch then applies per-type state rules.
     */
    private boolean checkStateForExecute(OperationType type) { 
      if (this.state != FullDataState.MEMORY_ONLY && this.broker != null) { // broker has client information.
        if(!this.prop.isWritable(this.broker.getOwner(), this.broker.getClientId().getOwnerType()) ){
          log.error("\"{}\" ({}) does not allow to execute operations due to no authority", this.key, this.type.name()); 
          return false;
        }
      }
      
      // A CREATE outside ATTACHING_OR_CREATING falls through to the DELETE check, so it also
      // passes in LOCALLY_STORED or ATTACHED. Other types additionally pass in MEMORY_ONLY, while
      // a DELETE in MEMORY_ONLY is logged and refused.
      switch (type) {
        case CREATE:
          if (this.state == FullDataState.ATTACHING_OR_CREATING) {
            return true;
          }
        case DELETE:
          if (this.state == FullDataState.LOCALLY_STORED || this.state == FullDataState.ATTACHED) {
            return true;
          }
          break;
        default:
          if (this.state == FullDataState.LOCALLY_STORED || this.state == FullDataState.ATTACHED || this.state == FullDataState.MEMORY_ONLY) {
            return true;
          }
      }
      
      log.warn("{} is not allowed at {} state.", type.name(), this.state.name());
      return false;
    }
    
		/**
		 * Replays without collecting handler runnables.
		 */
		boolean replayWithNoLock(Operation op) {
      return replayWithNoLock(op, null);
    }

    // Invariants:
    // - caller should guarantee that replaying operation should be in ascending order of opId.
    // - when invoked by DataBroker while transit process, only operations not received yet will be applied.
		boolean replayWithNoLock(Operation op, HandlerCaller<? extends KaleidoDataType> opCaller) {
			// Own non-snapshot operations are deduplicated by seq. With local seq 7, an operation
			// with seq 7 returns false, while one with seq 8 raises seq to 8 and executes.
			if (!(op instanceof SnapshotOperation) && this.getClientNum() == op.getClientNum()) {  
					if (opId.getSeq() >= op.getSeq())
						return false;
					else
						opId.setSeq(op.getSeq());
			}

			// Syncs the local lamport with the operation's before executing it, so the local clock
			// reflects the remote history.
			opId.syncLamport(op.getLamport());

			Object result = op.executeRemote(this);

			// A Runnable result is the remote-operation callback; it is queued only when a caller
			// is given, and HandlerCaller drops it without an op handler.
			if (result != null && opCaller != null && result instanceof Runnable) {
				opCaller.addOpRunnable((Runnable) result);		// ready to execute remote op handlers
      }

			// Stores the local lamport reached after replay on the operation.
			op.setLocalLamport(opId.getLamport());
			
			return true;
		}

		/**
		 * Locked wrapper for callers outside the applier.
		 */
		boolean replay(Operation op) {
			this.writeLock.lock();
			try {
        return replayWithNoLock(op);
			} finally {
				this.writeLock.unlock();
			}
		}

		String getInternalState() {
			return this.opId.toString()+"\n";
		}

		//public
		@Override
		public String getKey() {
			return this.key;
		}

		//public
		@Override
		public DataType getType() {
			return this.type.type;
		}

		//public
		@Override
		public DataTypeState getState() {
			return this.state.getDataState();
		}

		@Override
		public Code getStateCode() {
			return this.resultCode;
		}

		@Override
		public <T extends KaleidoDataType> Replayer<T> getReplayer() {
      return broker != null ? broker.getReplayer(this, null) : null;
		}
    
    @Override
    public <H extends OperationHandler> H getRemoteOperationHandler() {
      return null;
    }

		//
		// getters and setters
		//
		Dtuid getDtuid() {
			return this.dtuid;
		}

		/**
		 * Rebuilds the log header because it embeds the dtuid.
		 */
		void setDtuid(Dtuid dtuid) {
			this.dtuid = dtuid;
			this.headL = new LogUtils.LogHeader(null, this.getClientNum(), dtuid.toString());
		}

		FullDataType getFullType() {
			return this.type;
		}

		FullDataTypeSpec getFullTypeSpec() {
			return this.typeSpec;
		}

		/**
		 * Lets the subclass rebind its element classes to the new spec.
		 */
		void setFullTypeSpec(FullDataTypeSpec spec) {
			this.typeSpec = spec;
			setTypeClasses(spec);
		}

		@Override
		public DataTypeSpec getTypeSpec() {
			return this.typeSpec;
		}

		int getClientNum() {
			return this.opId.getClientNum();
		}

		PrivCheckPoint.CheckPoint getCheckPoint() {
			return this.checkPoint;
		}

		void setCheckPoint(PrivCheckPoint.CheckPoint checkPoint) {
			this.checkPoint = checkPoint;
			log.info("{}sets checkPoint {}", headL, checkPoint);
		}

		abstract void setTypeClasses(FullDataTypeSpec spec);

		/**
		 * Unlike setFullState, this logs and notifies the broker through updateState when a broker
		 * is present.
		 */
		void updateFullState(FullDataState state) {
			if (this.broker != null) {
				log.info("{}changes state {} -> {}", headL, this.state, state);
			}
			this.state = state;
			if (this.broker != null) {
				this.broker.updateState(this);
			}
		}

		FullDataState getFullState() {
			return this.state;
		}

		/**
		 * Silent state change with no broker notification, used by attach and restore.
		 */
		void setFullState(FullDataState state) {
			this.state = state;
		}
        
		DataProperty getProperty() {  
			return prop;
		}

		@Override
		public void setPublicPermission(PublicPermission perm){
      // A partial property carrying only the public ACE, executed as a PropertyOperation so it
      // passes permission and state checks and is replicated like any edit.
      PrivDataProperty.DataProperty newProp = new PrivDataProperty.DataProperty(null, new PrivKaleidoAce.Ace(perm), null, null, null);
      this.execute(new PrivOperations.PropertyOperation(newProp));
		}

    @Override
    public void changeOwnerForMasterUser(KaleidoUser newOwner) {
      // A null user or uid is ignored silently; the uid is converted into a Dtuid through its
      // string form.
      if (newOwner != null && newOwner.getUid() != null) {
        PrivDataProperty.DataProperty newProp = new PrivDataProperty.DataProperty(Dtuid.fromString(newOwner.getUid().toString()), 
            null, null, null, null);  
        this.execute(new PrivOperations.PropertyOperation(newProp));
      }
    }

		@Override
		public void addPermittedUserPermission(KaleidoUser user, Permission perm){
      HashMap<Dtuid, PrivKaleidoAce.Ace> users = new HashMap<Dtuid, PrivKaleidoAce.Ace>();
      // A one-entry map is used so the property operation touches only this user's ACE.
      users.put(user.getUid(), new Ace(FullPermission.fromPermission(perm)));

      PrivDataProperty.DataProperty newProp = new PrivDataProperty.DataProperty(null, null, users, null, null);
      this.execute(new PrivOperations.PropertyOperation(newProp));
		}

		@Override
		public void removePermittedUserPermission(KaleidoUser user){
      HashMap<Dtuid, PrivKaleidoAce.Ace> users = new HashMap<Dtuid, PrivKaleidoAce.Ace>();
      // Removal is expressed as granting FullPermission.NONE to the user.
      users.put(user.getUid(), new Ace(FullPermission.NONE));

      PrivDataProperty.DataProperty newProp = new PrivDataProperty.DataProperty(null, null, users, null, null);
      this.execute(new PrivOperations.PropertyOperation(newProp));
		}

    void setProperty(byte[] byteProp) { 
      // Replaces the whole property from bytes without taking the lock.
      prop = PrivDataProperty.DataProperty.fromBytes(byteProp, false); 
    }
    
		//public
		@Override
		public DataHandler<? extends KaleidoDataType> getDataHandler() {
			return this.dataHandler;
		}

		//public
		@Override
		public void setDataHandler(DataHandler<? extends KaleidoDataType> dataHandler) {
			this.dataHandler = dataHandler;
		}
    
    void setDataBroker(DataBroker broker){
      this.broker = broker;
    }

		OperationId getOpId() {
			return this.opId;
		}

		PrivTimestamp.Timestamp getTimestamp() {
			// Builds a new Timestamp from the current opId.
			return new PrivTimestamp.Timestamp(this.opId);
		}

		void setOpId(OperationId opId) {
			this.opId = opId;
		}

		int getSeq() {
			return this.getOpId().getSeq();
		}

		void setSeq(int seq) {
			this.getOpId().setSeq(seq);
		}

		abstract void init(Object largeObject);

		abstract void setSnapshot(byte[] snapshot);

		abstract byte[] getSnapshot();

		short getEpoch() {
			return this.getOpId().getEpoch();
		}

		void setEpoch(short epoch) {
			this.getOpId().setEpoch(epoch);
		}

		/**
		 * The epoch only moves forward. The garbage-collection bound is computed in int so it
		 * cannot wrap; for example, epoch -32760 with an obsolete span of 10 gives -32770, which
		 * is below Short.MIN_VALUE, so no collection runs.
		 */
		void setEpochWithGC(short epoch) {
			if (this.getEpoch() >= epoch)
				return;
      
			this.getOpId().setEpoch(epoch);
			int obsolteEpoch = epoch - Config.getObsoleteEpoch();
			if (obsolteEpoch >= Short.MIN_VALUE)
				garbageCollect((short) obsolteEpoch);
		}

		long getLamport() {
			return this.getOpId().getLamport();
		}

		void setLamport(long lamport) {
			this.getOpId().setLamport(lamport);
		}

		boolean isAttached() {
			return this.state == FullDataState.ATTACHED;
		}

		boolean isDeleted() {
			// MEMORY_ONLY is the state reached after delete, detach or disconnect completes.
			return this.state == FullDataState.MEMORY_ONLY;
		}
    
    void invokeDataHandlerForErrorDiskFull() {
      // resultCode is set at once here, and again when the queued callback runs; with no data
      // handler, add skips the callback.
      resultCode = Code.ERR_DISK_FULL; // set the status of the data as ERR_DISK_FULL
      HandlerCaller<?> opCaller = new HandlerCaller(dataHandler, null);
      opCaller.add(OnState.create(this, Code.ERR_DISK_FULL, this.key, this.getClass()));
      opCaller.run();
    }
    
		/**
		 * Default does nothing; subclasses may drop data older than the passed epoch.
		 */
		void garbageCollect(short passedEpoch) {}
		abstract Object getPrintJson();
		abstract String getSummary();

		boolean create() {
			// Goes through execute, so the state and permission checks apply; false means NO_OP
			// was returned.
			Operation op = new CreateOperation(this);
			Object result = execute(op);
			return	result != NO_OP;
		}

		/**
		 * Sets the state silently, without broker notification.
		 */
		void attach(FullDataState state)	{
			log.info("{}attaches", headL);
      setFullState(state);
    }
    
    void attach() {
      attach(FullDataState.ATTACHING);
    }
    

		/**
		 * After this, execute only changes memory, because the state is MEMORY_ONLY and the broker
		 * is null.
		 */
		void disconnect() {
			this.writeLock.lock();
			try {
				this.localOpBuffer.clear();
				this.localOpBuffer = null;
				this.state = FullDataState.MEMORY_ONLY;  // this changing does not call broker interface...
				this.broker = null;
			} finally {
				this.writeLock.unlock();
			}
		}
    
    public void unload() {
      this.writeLock.lock();
      try {
        // The broker is told first, then cleared, so the UNLOADED update below runs without a
        // broker notification.
        if(this.broker != null){
          this.broker.unload(this);
        }
        this.broker = null;

        doUnload();
        this.localOpBuffer.clear();

        this.updateFullState(FullDataState.UNLOADED);
			} finally {
        this.writeLock.unlock();
      }
    }
    
    abstract void doUnload();

		/**
		 * Buffered, unsent operations are renumbered so they are sent under the new client number.
		 */
		void updateClientId(ClientId clientId) {
			this.writeLock.lock();
			try {
				this.opId.setClientNum(clientId.getNum());
				this.prop.setOwner(clientId.getOwner());
				Iterator<Operation> it = this.localOpBuffer.iterator();
				while (it.hasNext()) {
					Operation op = it.next();
					op.setClientNum(clientId.getNum());
				}
			} finally {
				this.writeLock.unlock();
			}
		}

		// replays stored operations; own operations not yet covered by the checkpoint are kept for sending
		KaleidoDataTypeImpl restore(List<Operation> ops, boolean keepLocalOps) {
			// Each operation is restored in order; with keepLocalOps, own operations past the
			// checkpoint are rebuffered. With checkpoint seq 4 and own seqs 3 to 6, only 5 and 6
			// are kept.
			for (Operation op : ops) {
				restore(op);
				if (keepLocalOps && op.getClientNum() == opId.getClientNum() && checkPoint.getSeq() < op.getSeq()) {
					localOpBuffer.append(op);
				}
			}
			return this;
		}

		KaleidoDataTypeImpl restore(Operation op) {
			// Own operations restore the state they were executed in, except ATTACHING, and never
			// leave MEMORY_ONLY.
			if (op.getClientNum() == getClientNum()) {
				if (op.getDataState() != FullDataState.ATTACHING && state != FullDataState.MEMORY_ONLY) {
					setFullState(op.getDataState());
				}
			} else {
				// an operation of another client means that the datatype exists on the server
				switch (state) {
				case ATTACHING:
				case ATTACHING_OR_CREATING:
				case LOCALLY_STORED:
					setFullState(FullDataState.ATTACHED);
					break;
				case LOCAL_DELETING:
					setFullState(FullDataState.DELETING);
					break;
				default:
					break;
				}
			}
			// Replayed without taking the lock.
			replayWithNoLock(op);
			return this;
		}

		@Override
		public boolean detach() {
			this.writeLock.lock();
			try {
				// Only an ATTACHED data type can detach. MEMORY_ONLY is reached later in
				// updateStateLast, when a pack with the detach bit arrives.
				if (this.state != FullDataState.ATTACHED) {
					return false;
        }
        
				this.updateFullState(FullDataState.DETACHING);
        
        if (this.broker != null) {
          this.broker.sync(this);
        }
			} finally {
				this.writeLock.unlock();
			}
      
			return true;
		}

		@Override
		public boolean delete() {
			// Uses execute, so DELETE is accepted only in LOCALLY_STORED or ATTACHED.
			Operation op = new DeleteOperation();
			Object result = execute(op);
			return	result != NO_OP;
		}

		@Override
		public boolean changeConflictKey(String newKey) {
			// Renames only after a key conflict and only if the broker accepts the change. The
			// state then returns to LOCALLY_STORED and the code is cleared, so createOpQueuePack
			// sends again.
			if ((this.resultCode == Code.ERR_CREATE_KEY_CONFLICT) && this.broker != null && this.broker.changeDataKey(this.key, newKey)) {
				this.key = newKey;
				updateFullState(FullDataState.LOCALLY_STORED);
				this.resultCode = null;
				return true;
			}

			return false;
		}

		JsonObject toDumpData() {
			JsonObject jobj = new JsonObject();
			jobj.addProperty("opId", this.opId.toString());
			jobj.addProperty("prop", this.prop.toString());
			jobj.addProperty("type", this.type.toString());
			jobj.addProperty("state", this.state.toString());
			// Only the first and last buffered operations are dumped, along with the count.
			List<Operation> ops = this.localOpBuffer.asList();
			int ops_size = ops.size();
			if (ops_size > 0) {
				jobj.addProperty("localOpBuffer-start", ops.get(0).toString());
				jobj.addProperty("localOpBuffer-end", ops.get(ops_size - 1).toString());
			}
			jobj.addProperty("localOpBuffer-size", ops_size);
			jobj.addProperty("checkPoint", this.checkPoint.toString());
			if (this.resultCode != null)
				jobj.addProperty("resultCode", this.resultCode.toString());
			jobj.addProperty("typeSpec", this.typeSpec.toString());
			return jobj;
		}

		PrivOpQueuePack.OpQueuePack createOpQueuePack() {	
			OpQueuePack newOpqp = null;

			// Returns null when deleted or after a key conflict, so nothing is sent.
			if ((FullDataState.MEMORY_ONLY == this.state) || (this.resultCode == Code.ERR_CREATE_KEY_CONFLICT)) {
				return newOpqp;
			}

			this.readLock.lock();
			try {
				// TODO: change if-conditions
				OpQueue opQueue = getLocalOpQueue(this.checkPoint.getSeq() + 1);
				// The pack's checkpoint seq is the last seq it carries. For example, checkpoint
				// seq 10 with pending operations 11 to 13 gives seq 13, with the lamport
				// unchanged.
				CheckPoint cp = new CheckPoint(this.checkPoint.getLamport(), this.checkPoint.getSeq() + opQueue.size());
				newOpqp = new OpQueuePack(this.dtuid, this.key, this.type.code, this.getEpoch(), opQueue, cp, this.getMetaState(), this.typeSpec);

				// Asks the server for a snapshot on the first attach when options requested it.
				if (newOpqp.hasAttachBit() && this.attachedOnlyWithSnapshot) {
					newOpqp.addSummary(OpQueuePack.SNAPSHOT);
        }
			} finally {
				this.readLock.unlock();
			}

			return newOpqp;
		}

		// caution synchronized access in caller()
    private OpQueue getLocalOpQueue(int seq) {
      // A null result means the buffer cannot serve from that seq; storage is then read through
      // the broker, or an empty queue is used without a broker.
      OpQueue opQueue = localOpBuffer.getNewOpQueueFromSeq(seq);

      if (opQueue == null) {
        opQueue = broker == null ? new OpQueue() : broker.getOpQueueFromSeq(this, seq);
      } 

      return opQueue;
    }

		void resetToSnapshot(OpQueuePack opqp) {
      // Each call builds a fresh one-shot applier.
      new OpQueuePackApplier(opqp).resetToSnapshot();
    }

		// Data communication by means of OpQueuePack
		void applyOpQueuePack(OpQueuePack opqp) {
      new OpQueuePackApplier(opqp).apply();
		}

		void applyOpQueuePackWhenPrefetched(OpQueuePack opqp) {
      new OpQueuePackApplier(opqp).applyWhenPrefetched();
		}
    
    /**
     * Applies one pack; its steps share the caller, the replayed list and the storage-reset flag.
     */
    private class OpQueuePackApplier {
      OpQueuePack opqp;
      HandlerCaller<? extends KaleidoDataType> opCaller;
      /**
       * Becomes true when updateStateZeroth adopts the server's data type, telling the broker to
       * reset stored history when storing the pack.
       */
      boolean resetHistoryInStorage;
      List<Operation> replayedOps;
      
      OpQueuePackApplier(OpQueuePack opqp) {
        this.opqp = opqp;
        opCaller = null;
        resetHistoryInStorage = false;
        replayedOps = new LinkedList<Operation>();
      }
      
      /**
       * Runs with an empty caller, so no callbacks fire. Instead of replaying, it stores the whole
       * pack wrapped in one OpQueuePackOperation, then promotes the state.
       */
      void applyWhenPrefetched() {
        this.opCaller = new HandlerCaller(null, null);  // empty caller
        log.info("{}{} applies OpQueuePack when prefetched with CP:{} state:{}", headL, key, checkPoint, state);
        
        // Captured before updateStateZeroth and forwardCheckPoint change them, so the stored
        // operation keeps the pre-apply state and checkpoint.
        FullDataState serverState = state;
        CheckPoint serverCP = checkPoint.clone();
        
        updateStateZeroth();
        excludeDuplicatedOperations(); // calculate the count of ops to be executed.
        forwardCheckPoint();
        
        storeOpQueuePackWithOpQueuePackOperation(serverState, serverCP); // make OpQueuePackOperation and store whole OpQueuePack
        updateStateFirst();
      }
        
      /**
       * Order matters. Duplicates are counted against the old checkpoint, so
       * excludeDuplicatedOperations must run before forwardCheckPoint. updateStateFirst turns
       * LOCAL_DELETING into DELETING before handleOperations checks for it.
       */
      void apply() {
        this.opCaller = new HandlerCaller(dataHandler, opHandler);
        updateStateZeroth();  // Reset is done here.
        
       if (opqp.hasSnapshotBit())
          doResetToSnapshot(true);
        
        excludeDuplicatedOperations(); // calculate the count of ops to be executed.
        forwardCheckPoint();
        
        updateStateFirst();
        handleOperations();
        
        if (broker != null)
          broker.storeOpQueuePack(KaleidoDataTypeImpl.this, opqp, resetHistoryInStorage);

        // Runs after storing, so buffered operations the server already has are dropped only once
        // the pack is persisted.
        removeServerReceivedOperations(opqp.getCheckPoint()); // remove operations that are included in the OpQueuePack
        updateStateLast();
        
        // Callbacks run last and asynchronously, after all state changes are done.
        opCaller.run();
      }

      void resetToSnapshot() {
         this.opCaller = new HandlerCaller(null, null);
        // A standalone reset replays no local operations.
        doResetToSnapshot(false);
      }
        
      private void doResetToSnapshot(boolean handleOnlyLocalOp) { // called alone or in apply() method.
        // The first queued operation must be the snapshot; polling removes it so later steps see
        // only the remaining operations.
        SnapshotOperation remoteSnapshot = (SnapshotOperation) opqp.getOpQueue().poll();
        log.info("{}resetToSnapshot checkpoint {} vs {}", headL, checkPoint, remoteSnapshot.getServerLamport());

        // A snapshot not newer than the checkpoint's lamport is ignored.
        if (checkPoint.getLamport() >= remoteSnapshot.getServerLamport())
          return;

        Object oldSnapshot = null;
        // The old value is captured only when an op handler will receive it.
        if (this.opCaller.hasOpHandler()) {
           oldSnapshot = getAsNativeObjectWithNoLock();
        }
         
        replayWithNoLock(remoteSnapshot);
        replayedOps.add(remoteSnapshot);
        
        this.opCaller.addSnapshotOp(oldSnapshot);
        checkPoint.setLamport(remoteSnapshot.getServerLamport()); // lamport should be updated
        log.info("{}applies {}, then opId: {}", headL, remoteSnapshot, opId);
        
        // Operation Sync : client will send remaining local operation to the server.
        OpQueue targetLocalOps = handleOnlyLocalOp ? getLocalOpQueue(remoteSnapshot.getSeq() + 1) : null;
        
        // targetLocalOps was read before the buffer is cleared below, because getLocalOpQueue
        // reads localOpBuffer.
        OpQueue validLocalOps = new OpQueue();
        localOpBuffer.clear();
        opId.setSeq(remoteSnapshot.getSeq()); //reset seq by snapshot.
        setEpochWithGC(opqp.getEpoch());

        // A local operation is kept if its epoch is newer than the pack epoch minus the obsolete
        // span. opId is set one below its seq and lamport so the seq check in replayWithNoLock
        // accepts it: op seq 12 sets seq 11, and replay raises it to 12.
        if (targetLocalOps != null && targetLocalOps.size() > 0) {
          for (Operation op : targetLocalOps) {
            if (op.getEpoch() > opqp.getEpoch() - Config.getObsoleteEpoch()) {
              opId.setLamport(op.getLamport() - 1);
              opId.setSeq(op.getSeq() - 1);
              
              if (replayWithNoLock(op, this.opCaller)) { // local and remote op caller should be same.
                localOpBuffer.append(op);
                replayedOps.add(op);
                validLocalOps.append(op);
              }
            } else {
              // The first operation that is too old stops the loop; seq is lowered to just before
              // it.
              if (opId.getSeq() > op.getSeq())
                opId.setSeq(op.getSeq() - 1); 
              
              log.info("{}rejects from {} with opId:{}", headL, op, opId);
              break;
            }
          }
        }
         
        log.info("{}replays local {} operations", headL, validLocalOps.size());
        if (broker != null) broker.resetToSnapshot(KaleidoDataTypeImpl.this, validLocalOps);
        resetHistoryInStorage = false;
      }
      
      /**
       * In ATTACHING_OR_CREATING with the attach bit, the server's data type is adopted: new
       * dtuid, reset opId, cleared buffer, and a storage history reset. The case then falls
       * through to align the checkpoint seq with the pack's.
       */
      private void updateStateZeroth() {
        switch (state) {
          case ATTACHING_OR_CREATING:
            if (opqp.hasAttachBit()) { // i.e., A datatype created by other clients exist.  
              resetDatatype(opqp.getDtuid(), opId.getClientNum());
              resetHistoryInStorage = true;
            }
          case ATTACHING:
            int expectedOpSeq = opqp.getCheckPoint().getSeq();
            if (expectedOpSeq != checkPoint.getSeq()) {
              checkPoint.setSeq(expectedOpSeq); // replay and execute might have stopped...
            } 
            break;
          case DELETING:
          case DETACHING:
          case MEMORY_ONLY:
          case ATTACHED:
          default:
            break; 
        }
      }

      private void excludeDuplicatedOperations() {
        // For example, with checkpoint lamport 100 and seq 5, and a pack checkpoint of 110 and 8,
        // 7 operations are expected; if the queue holds 9, the first 2 are excluded.
        int expectedOpCount = calculateCountOfExpectedOperations(opqp.getCheckPoint());

        // delete invalid ops in the front of queue.
        int removedCount = opqp.getOpQueue().size() - expectedOpCount;
        opqp.exclude(removedCount);
        log.info("{}skips {} operations in OpQueuePack", headL, removedCount);
      }
      
      private void forwardCheckPoint() {
        // Each field takes the larger of the local and server values, so the checkpoint never
        // moves backward.
        CheckPoint serverCP = opqp.getCheckPoint();
        CheckPoint oldCP = checkPoint.clone();
        if (checkPoint.lamport < serverCP.lamport) checkPoint.lamport = serverCP.lamport;
        if (checkPoint.seq < serverCP.seq) checkPoint.seq = serverCP.seq;
        log.info("{}forwards CP {} -> {}", headL, oldCP, checkPoint);
      }
      
      private void removeServerReceivedOperations(CheckPoint serverCP) {
        // Buffered operations up to the server seq are dropped, and opId seq is raised to at least
        // that seq.
        localOpBuffer.removeBy(serverCP.getSeq());  
        if (opId.getSeq() < serverCP.getSeq()) opId.setSeq(serverCP.getSeq());
      }
      
      private void handleOperations() {
        // A data type being deleted ignores remote operations.
        if (FullDataState.DELETING == state) 
          return;

        List<Operation> opList = opqp.getOperations();
        
        boolean hasDeleteOp = false;
        for (Operation op : opList) {
          if (replayWithNoLock(op, this.opCaller)) {
            replayedOps.add(op);
          }  
          // OK_DELETE is queued whenever the pack holds a delete operation, even if its replay was
          // skipped.
          if(op instanceof DeleteOperation) hasDeleteOp = true;
        }
        
        log.info("{}replays {} remote operations", headL, replayedOps.size());
        
        // Remote batches are reported only when something was replayed and a data handler exists.
        if (this.opCaller.hasDataHandler() && broker != null && replayedOps.size() > 0) {
          Replayer replayer = broker.getReplayer(KaleidoDataTypeImpl.this, replayedOps);
          this.opCaller.add(replayer);
        }
        
        if(hasDeleteOp)
          this.opCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DELETE, KaleidoDataTypeImpl.this.getClass()));
      }
      
      private void updateStateFirst() {
        switch (KaleidoDataTypeImpl.this.state) {
          // The first pack after attach or create promotes the data type to ATTACHED and reports
          // OK_ATTACH.
          case ATTACHING_OR_CREATING:
          case ATTACHING:
          case LOCALLY_STORED:
            KaleidoDataTypeImpl.this.updateFullState(FullDataState.ATTACHED);
            this.opCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_ATTACH , KaleidoDataTypeImpl.this.getClass()));
            break;
          // The state is set directly, so the broker is not notified here.
          case LOCAL_DELETING:
            // Local deleting without attaching
            KaleidoDataTypeImpl.this.state = FullDataState.DELETING;
            break;
          case ATTACHED:
          case DETACHING:
            // A detach acknowledgment makes pending local operations obsolete.
            if (opqp.hasDetachBit())
              KaleidoDataTypeImpl.this.localOpBuffer.clear();
            break;
          case DELETING: 
          case MEMORY_ONLY:
          default:
            break; 
          }
      }
      
      private void storeOpQueuePackWithOpQueuePackOperation(FullDataState serverState, CheckPoint serverCP) {
        // A copy of the pack whose queue is replaced by a single operation carrying the original
        // pack and the captured state and checkpoint.
        OpQueuePack opqpWithOpQueuePackOp = new OpQueuePack(opqp);
        OpQueue opQueue = new OpQueue();

        Operation orgOp = new OpQueuePackOperation(serverState, opqp, serverCP); // sent checkpoint should be stored!

        // The local lamport recorded on the wrapper is the negated lamport after syncing with
        // zero.
        opId.syncLamport(0);
        orgOp.setLocalLamport(-opId.getLamport());
        
        opQueue.append(orgOp);
        opqpWithOpQueuePackOp.setOpQueue(opQueue);

        log.info("{}make OpQueuePackOperation:{}", headL, orgOp);
        if (broker != null) { 
          broker.storeOpQueuePack(KaleidoDataTypeImpl.this, opqpWithOpQueuePackOp, resetHistoryInStorage);
        }
      }

      private void updateStateLast() {
        // Delete or detach acknowledged by the pack bits finishes in MEMORY_ONLY; otherwise a
        // newer epoch is adopted with garbage collection.
        if (FullDataState.DELETING == KaleidoDataTypeImpl.this.state && opqp.hasDeleteBit()) {
          KaleidoDataTypeImpl.this.updateFullState(FullDataState.MEMORY_ONLY);
          opCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DELETE , KaleidoDataTypeImpl.this.getClass()));
        } else if (FullDataState.DETACHING == KaleidoDataTypeImpl.this.state && opqp.hasDetachBit()) {
          KaleidoDataTypeImpl.this.updateFullState(FullDataState.MEMORY_ONLY);
          opCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DETACH , KaleidoDataTypeImpl.this.getClass())); 
        } else {
          if (opqp.getEpoch() > KaleidoDataTypeImpl.this.getEpoch()) { //가장 마지막
            // Subtracting Short.MIN_VALUE logs epochs as non-negative, so -32768 prints as 0.
            log.info("{}updates epoch {} -> {}", headL, KaleidoDataTypeImpl.this.getEpoch() - Short.MIN_VALUE, opqp.getEpoch() - Short.MIN_VALUE);
            KaleidoDataTypeImpl.this.setEpochWithGC(opqp.getEpoch());
            // Re-applies the same state so the broker records the new epoch.
            KaleidoDataTypeImpl.this.updateFullState(KaleidoDataTypeImpl.this.state);
          }
        }
      }
      
      // invoked only when this client has operations not-received by the checkpoint.
      private int calculateCountOfExpectedOperations(CheckPoint serverCP) {
        int serverOpCount, localOpCount;
        
        KaleidoDataTypeImpl.this.readLock.lock();  //todo, need condition 
        try {
          // The lamport gap counts all operations the server ordered, and the seq gap counts this
          // client's own; the difference is the number of operations from others.
          serverOpCount = (int) (serverCP.getLamport() - KaleidoDataTypeImpl.this.checkPoint.getLamport());
          localOpCount = serverCP.getSeq() - checkPoint.getSeq();
        } finally {
          KaleidoDataTypeImpl.this.readLock.unlock();
        }
        
        return serverOpCount - localOpCount;
      }
    }
    
		/**
		 * Adopts a server-side identity. Lamport becomes 0 and seq becomes Integer.MIN_VALUE, so
		 * any incoming own seq is newer, and the buffered operations are dropped.
		 */
		private void resetDatatype(Dtuid dtuid, int clientNum) {      
			// 1. init
			setDtuid(dtuid); 

			// 2. opId
			opId.setClientNum(clientNum);
			opId.setLamport(0); 
			opId.setSeq(Integer.MIN_VALUE);

			// 3. clear localOpBuffer.
			localOpBuffer.clear();
		}

		// --------------------------------------------------------------------------------------------------------------------------------------
		// utility class: HandlerCaller
		// --------------------------------------------------------------------------------------------------------------------------------------

    class HandlerCaller<W extends KaleidoDataType> {
      private DataHandler<W> dataHandler;
      private OperationHandler opHandler;
      /**
       * Data-handler callbacks and op-handler callbacks are kept in separate lists so run can
       * order them.
       */
      private List<Runnable> dataRunnables;
      private List<Runnable> opRunnables;  

      HandlerCaller(DataHandler<W> dataHandler) {
        this(dataHandler, null);
      }
      
      HandlerCaller(DataHandler<W> dataHandler, OperationHandler opHandler) {
        this.dataHandler = dataHandler;
        this.opHandler = opHandler;
        this.dataRunnables = new ArrayList<Runnable>();
        this.opRunnables = new ArrayList<Runnable>();        
      }
      
      boolean hasDataHandler() {
        return this.dataHandler != null;
      }

      boolean hasOpHandler() {
        return this.opHandler != null;
      }
      
      /**
       * Does nothing when empty; otherwise a single executor task runs all data runnables, then
       * all op runnables, in insertion order.
       */
      void run() { // data handlers are called before the operation handlers! 
        if (dataRunnables.size() + opRunnables.size() == 0)
          return;

         FixedExecutorService.execute(new Runnable() {
				  public void run() {
					  Iterator<Runnable> dataIt = dataRunnables.iterator();
            while (dataIt.hasNext()) {
              Runnable runnable = dataIt.next();
              runnable.run();
            }
            
            Iterator<Runnable> opIt = opRunnables.iterator();
            while (opIt.hasNext()) {
              Runnable runnable = opIt.next();
              runnable.run();
            }
				  }
			  });
      }

      /**
       * Skipped without a data handler. resultCode is set when the callback runs, not when it is
       * queued.
       */
      void add(final OnState<? extends KaleidoDataType> result) {
        if (this.dataHandler == null) {
          return; 
        }

        this.dataRunnables.add(new Runnable() {
			    @SuppressWarnings("unchecked")
					public void run() {
            if (dataHandler != null) {
              ((KaleidoDataTypeImpl) result.getData()).resultCode = result.getCode();
              dataHandler.onStateChanged((OnState<W>) result);
            }
          }
        });
      }
      
      /**
       * Wraps the replayer in an OnRemote when the callback runs.
       */
      void add(final Replayer<? extends KaleidoDataType> replayer) {
        if (this.dataHandler == null) {
          return;
        }

        this.dataRunnables.add(new Runnable() {
			    @SuppressWarnings("unchecked")
					public void run() {
            if (dataHandler != null) {
              OnRemote<W> onRemote = (OnRemote<W>) OnRemote.create(replayer, 
                  KaleidoDataTypeImpl.this, KaleidoDataTypeImpl.this.getClass());
              dataHandler.onRemoteOperations(onRemote);
            }
          }
        });
      }
      
      /**
       * Dropped when there is no op handler or the runnable is null.
       */
      void addOpRunnable(Runnable opRunnable) { 
         if (this.opHandler == null)
           return; 
				
         if (opRunnable != null) {
           opRunnables.add(opRunnable); 
				 }
			}
      
		 /**
		  * The subclass may return null, in which case nothing is queued.
		  */
		 void addSnapshotOp(Object oldSnapshot) {
       if (opHandler == null)
         return;
       
			 Runnable runnable = getSnapshotOperationHandlerRunnable(oldSnapshot);
			 if (runnable != null)
				 opRunnables.add(runnable);
		 }
		}

		abstract Runnable getSnapshotOperationHandlerRunnable(Object snapshot);

		byte[] encodeTypeSpec() {
			return this.typeSpec.toBytes();
		}

		/**
		 * Maps the lifecycle state to pack bits; for example, ATTACHING_OR_CREATING gives CREATE
		 * or ATTACH, and ATTACHED gives 0. Other states, such as MEMORY_ONLY, throw, though
		 * createOpQueuePack returns earlier for MEMORY_ONLY.
		 */
		private byte getMetaState() {
			byte mstate;
			switch (this.state) {
			case LOCALLY_STORED:
				mstate = OpQueuePack.CREATE;
				break;
			case ATTACHING:
				mstate = OpQueuePack.ATTACH;
				break;
			case ATTACHING_OR_CREATING:
				mstate = OpQueuePack.CREATE | OpQueuePack.ATTACH;
				break;
			case LOCAL_DELETING:
				mstate = OpQueuePack.CREATE | OpQueuePack.DELETE;
				break;
			case DELETING:
				mstate = OpQueuePack.DELETE;
				break;
			case ATTACHED:
				mstate = 0;
				break;
			case DETACHING:
				mstate = OpQueuePack.DETACH;
				break;
			default:
				throw new KaleidoRuntimeException("Cannot send in this state");
			}
			return mstate;
		}

		// ---------------------------------------------------------------------------------------------------------------
		// Json String
		// ---------------------------------------------------------------------------------------------------------------

		String getAsJson() {
			// Serializes a DatatypeJson view with a default Gson.
			GsonBuilder builder = new GsonBuilder();
			Gson gson = builder.create();
			DatatypeJson datatypeJson = new DatatypeJson(this);
			return gson.toJson(datatypeJson);
		}

		static class DatatypeJson {
			String key;

			/**
			 * a byte array encoding type spec, like a FullDatatypeSpec.
			 */
			byte[] typeSepc;

			/**
			 * a human readable concatenated string of type and type spec/class.
			 */
			String type;

			/**
			 * a human readable state value such as "NORMAL" or "DELETED".
			 */
			String state;

			/**
			 * a materialized snapshot as a native object.
			 */
			Object snapshot;

			DatatypeJson(KaleidoDataTypeImpl datatype) {
				key = datatype.getKey();
				typeSepc = datatype.encodeTypeSpec();
				// The spec is decoded back from the bytes just encoded, so the type string matches
				// what typeSepc holds.
				type = datatype.getType().name() + PrivDataTypeSpec.FullDataTypeSpec.fromBytes(typeSepc).toString();
				// States outside the listed cases leave state null, and default Gson omits null
				// fields from the output.
				switch (datatype.getState()) {
				case ATTACHING:
				case LOCALLY_STORED:
					state = datatype.getState().name();
					break;
				case ATTACHED:
					state = "NORMAL";
					break;
				case MEMORY_ONLY:
					state = "DELETED";
					break;
				default:
					break;
				}
				snapshot = datatype.getAsNativeObject();
			}
		}
      
			@Override
			public void setMaxPullSize(int maxPullSize) {
				// An out-of-range size is logged and ignored; otherwise it is replicated as a
				// custom property operation through execute.
				if (maxPullSize < Config.Kaleido.getMinPullOperationSize() 
						|| maxPullSize > Config.Kaleido.getMaxPullOperationSize()) {
					log.error("Available size of operation pulling from server should be between {} and {}", 
							Config.Kaleido.getMinPullOperationSize(), Config.Kaleido.getMaxPullOperationSize());
					return;
				}

				Operation op = PropertyOperation.createForCustom("MaxPullSize", "" + maxPullSize);
				this.execute(op);
			}

			@Override
			public KaleidoAcl getKaleidoAcl() {
				return KaleidoAcl.toKaleidoAcl(this.prop);
			}

			@Override
			public PublicPermission getPublicPermission() {
				PublicPermission res = null;
				// Null when the property has no public ACE.
				if (this.prop.getPublicAce() != null) {
					res = PublicPermission.fromCode(this.prop.getPublicAce().getCode());
        }

				return res;
			}

			@Override
			public int hashCode() {
				// The hash depends on key, dtuid and type, so it changes when changeConflictKey or
				// resetDatatype changes the key or dtuid.
				return key.hashCode() + dtuid.hashCode() * 31 + 31 * type.hashCode() ;
			}

			void callDataHandlerForStateChanged(OnState<? extends KaleidoDataType> onState) {
				// Delivers one state change asynchronously; nothing is queued without a data
				// handler.
				HandlerCaller caller = new HandlerCaller(dataHandler, null);
				caller.add(onState);
				caller.run();
			}

			/**
			 * Exposes the write side to outside callers, who must pair each call with writeUnlock.
			 */
			void writeLock() {
				this.writeLock.lock();
			}

			void writeUnlock() {
				this.writeLock.unlock();
			}
	}

}
