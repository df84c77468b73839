/*
 * Implements the client side of a Kaleido workspace connection. It keeps the client identifier,
 * its ONLINE/OFFLINE state, the data manager with its storage, and the sync agent used to reach
 * the server. connect hands the agent to ConnectCall, which uses the phase counter to let one
 * attempt run at a time. That attempt either creates the client on the server, when it has no
 * server-assigned number, or activates it, and reports one OnConnect result through a future and
 * an optional handler. Server replies reach requestHandlers, whose error codes overwrite the
 * pending result, and pushed operations go to the data manager.
 */
package com.naver.kaleido;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class KaleidoClientImpl implements KaleidoClient {
    //Logger
    final static Logger log = LoggerFactory.getLogger(KaleidoClientImpl.class);
    /**
     * Log prefix rebuilt by setHeader from the client number, or from Integer.MIN_VALUE when cid
     * is null.
     */
    private LogUtils.LogHeader header;

    //Key
    private ClientId cid; //unique key to identify client

    private KaleidoUser owner;

    //Status
    private ClientState state; // client state
    private SyncAgent syncAgent;

    //Data
    private DataManager dataManager;
    private Storage storage;

    private String workspaceKey;

    private PrivAuthentication privAuthentication;

    private KaleidoAcl defaultAcl;

    /**
     * Callbacks given to each sync agent in setSyncAgent; the agent calls them when server
     * messages arrive, so they may run on the agent's threads rather than the caller's.
     */
    RequestHandlers requestHandlers = new RequestHandlers() {

        @Override
        public void handleServerPushOnly(PrivProtocol.ServerPushOnly msg) {
            dataManager.applyServerPushOnly(msg.opQueuePackMap);
        }

        @Override
        public void handleClientActivateReply(PrivProtocol.ClientActivateReply msg) {
            log.info("{}{}receives REQ: {}", header, cid, msg);
            // Code 1 records nothing, so sendClientActivate later records the OnSync outcome
            // itself. Each negative code records its own error, which sendClientActivate then
            // keeps because connectCall.onConnect has changed. Any other code reaches the
            // ERR_INTERNAL result after the switch.
            switch (msg.code) {
                case 1: /*kaleido server has the client*/
                    return;

                case -1: //invalid sync agent
                    // getClient() is used because inside this anonymous class "this" would be the
                    // handler object, not the client.
                    connectCall.finishWithCode(new OnConnect(getClient(), OnConnect
                            .Code.ERR_INVALID_SYNCAGENT, syncAgent.getSyncType().name() + " syncAgent is invalid."));
                    return;
                case -2: // invalid client Id
                    connectCall.finishWithCode(new OnConnect(getClient(), OnConnect
                            .Code.ERR_INVALID_CUID, "Client \"" + getClientId().getLocalKey() + "\" has been deleted in the Kaleido Cloud."));
                    return;
                case -3: //invalid client authentication
                    connectCall.finishWithCode(new OnConnect(getClient(), OnConnect
                            .Code.ERR_NOT_MATCHED_CUID, "Encountered internal error."));
                    return;
                case -4: // invalid owner
                    connectCall.finishWithCode(new OnConnect(getClient(), OnConnect
                            .Code.ERR_NOT_MATCHED_OWNER, "Authenticated user is invalid"));
                    return;
            }
            connectCall.finishWithCode(new OnConnect(getClient(), OnConnect
                    .Code.ERR_INTERNAL, "Unexpected case."));
        }

        @Override
        public void handleClientPushPullReply(PrivProtocol.ClientPushPullReply msg) {
            dataManager.applyOpQueuePackList(msg.opQueuePacks);
        }
    };

    private PushPullTask pushPullTask = null;

    /**
     * Leaves the client OFFLINE with no sync agent; init must run before use so storage and data
     * types are prepared and the authentication knows its client.
     */
    KaleidoClientImpl(ClientId cid, PrivAuthentication privAuthentication, String wkeyStr, Storage storage) {
        this.cid = cid;
        //set status
        this.state = ClientState.OFFLINE;

        // Built before the DataManager because the manager is constructed with it, and the same
        // task is later handed to every sync agent.
        this.pushPullTask = new PushPullTask(cid);

        this.storage = storage;
        //create dataManager
        this.dataManager = new DataManager(cid, storage, pushPullTask);

        this.connectCall = new ConnectCall();

        this.workspaceKey = wkeyStr;
        this.owner = new KaleidoUser();

        this.privAuthentication = privAuthentication;

        this.defaultAcl = KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_NONE);

        setHeader();

    }

    /**
     * Runs once after construction; the storage rewrite and the datatype prefetch happen before
     * the client is registered with its authentication.
     */
    void init() {
        // check if the id is valid. if not, delete it from DB and insert it again
        if (cid.getKey() == null) {
            // Deleting first keeps one row per client; the new row gets the current time as both
            // timestamps and the OFFLINE state code set by the constructor.
            storage.deleteClient(cid);
            storage.insertClient(cid, System.currentTimeMillis(), System.currentTimeMillis(), state.getCode());
        }
        //prefetch all datatype information
        dataManager.prefetchAllDatatypes();

        //set state to offline
        setState(ClientState.OFFLINE);

        privAuthentication.setClient(this);
    }

    void setHeader() {
        int num;
        //log header
        if (cid != null) {
            num = cid.getNum();
        } else {
            num = Integer.MIN_VALUE;
        }

        header = new LogUtils.LogHeader(null, num);

    }

    /**
     * Nulls dataManager, pushPullTask, storage and cid, so the client must not be used afterwards:
     * getName, isServerAuthorized and other callers dereference these fields and would throw
     * NullPointerException.
     */
    synchronized void destroy() {

        //disconnect
        disconnect();

        //clear dataManager
        dataManager.destroy();
        dataManager = null;

        //clear pushPullTask
        pushPullTask.finish();
        pushPullTask = null;

        //clear storage
        storage = null;

        //clear other reference
        cid = null;

    }

    //Methods for client creat/activate
    void sendClientCreate() {
        //make send request
        PrivProtocol.ClientCreate msg
                = new PrivProtocol.ClientCreate(cid.getCuid(), syncAgent.getType());

        //send request
        RequestSendResult sendResult
                = syncAgent.sendRequest(msg);

        //inform app developers if anything wrong; an error in the reply below replaces it
        handleErrorCode(sendResult.code);

        //handle result
        if (sendResult.code == OnSync.OK) {
            // The cast relies on a ClientCreate request being answered with a ClientCreateReply
            // whenever the send result is OK.
            handleClientCreateReply((PrivProtocol.ClientCreateReply) sendResult.reply);
        }

    }

    /**
     * Runs on the ConnectCall thread and blocks there until the agent's network future completes.
     */
    void sendClientActivate() {
        // Remembered so that, after the wait, a result written meanwhile by
        // handleClientActivateReply can be told apart by reference from this earlier value.
        OnConnect beforeReply = connectCall.onConnect;
        //setOnline with exiting clientId -> clientActivate process will starts
        syncAgent.setOnline(cid);

        try {

            OnSync onSync = syncAgent.getNetworkFuture().get();

            //set state by the result
            setState(onSync.isOk() ? ClientState.ONLINE : ClientState.OFFLINE);

            //inform app developers if anything wrong, unless the reply has told its own error
            if (connectCall.onConnect == beforeReply)
                handleErrorCode(onSync);

        } catch (Exception e) {
            log.info("{}Fail to activate client :{}", header, e.getMessage());

            // Any failure while waiting, including interruption or an exception from the future,
            // ends the attempt as ERR_INTERNAL.
            connectCall.finishWithCode(new OnConnect(this, OnConnect.Code.ERR_INTERNAL,
                    syncAgent.getSyncType().name() + " syncAgent fail to activate client."));
        }
    }

    /**
     * Turns a transport outcome into the pending OnConnect. For example, ERR_AUTHENTICATION gives
     * code ERR_AUTHENTICATION with "fail to authenticate for " plus the agent's sync type name
     * plus " syncAgent."; ERR_NETWORK_FAIL, ERR_TIMEOUT, ERR_CLIENT_CORRUPTED and any unlisted
     * value all give ERR_INTERNAL with different text.
     */
    void handleErrorCode(OnSync onSync) {

        OnConnect.Code code;
        String msg = null;
        switch (onSync) {
            case OK:
                code = OnConnect.Code.OK;
                msg = "Connected successfully for ";
                break;

            case ERR_NETWORK_FAIL:
                code = OnConnect.Code.ERR_INTERNAL;
                msg = "fail to connect for ";
                break;

            case ERR_TIMEOUT:
                code = OnConnect.Code.ERR_INTERNAL;
                msg = "time out for ";
                break;

            case ERR_CLIENT_CORRUPTED:
                code = OnConnect.Code.ERR_INTERNAL;
                msg = "client is corrupted for ";
                break;

            case ERR_AUTHENTICATION:
                code = OnConnect.Code.ERR_AUTHENTICATION;
                msg = "fail to authenticate for ";
                break;

            default:
                code = OnConnect.Code.ERR_INTERNAL;
                msg = "internal error for ";
                break;
        }

        connectCall.finishWithCode(new OnConnect(this, code, msg + syncAgent.getSyncType().name() + " syncAgent."));
    }

    /**
     * On success it stores the server-assigned number and owner in cid, the user and the storage
     * row, then rekeys all data types. Only after that does it go ONLINE and hand the now complete
     * cid to the agent.
     */
    void handleClientCreateReply(PrivProtocol.ClientCreateReply msg) {
        byte code = msg.code;
        switch (code) {
            // Only code 1 reaches the client update below; every other code records its error and
            // returns before cid, storage or state change.
            case 1: //OK
                break;

            case -101://Invalid Sync Agent
                connectCall.finishWithCode(new OnConnect(this, OnConnect.Code
                        .ERR_INVALID_SYNCAGENT, "Invalid sync agent."));
                return;
            case -102://Invalid Client Authentication
                connectCall.finishWithCode(new OnConnect(this, OnConnect.Code
                        .ERR_NOT_MATCHED_AUTHENTICATION, "Authenticated user is not matched."));
                return;

            default:
                connectCall.finishWithCode(new OnConnect(this, OnConnect
                        .Code.ERR_INTERNAL, "Unexpected case."));
                return;
        }

        //update client
        cid.setNum(msg.getClientNum());

        cid.setOwner(msg.owner);

        owner.setUid(msg.owner);

        // The owner's uid is persisted as bytes together with the server's creation time.
        storage.updateClient(cid, msg.createTime, owner.getUid().toBytes());

        //update all datatype records
        dataManager.updateClientId();

        //changes state to ONLINE
        setState(ClientState.ONLINE);

        //update header
        setHeader();

        log.info("{}Client Created: {} with {}", header, cid, syncAgent.toString());

        if (syncAgent != null) { //cuid is set
            syncAgent.setOnline(cid);
        }

    }


    @Override
    public <T extends KaleidoDataType> T getDataType(@Nonnull String dname) {
        return getDataType(dname, null);
    }

    @Override
    public <T extends KaleidoDataType> T getDataType(@Nonnull String name, DataHandler<? extends KaleidoDataType> dataHandler) {
        return doGetDataType(name, null, null, dataHandler);
    }

    <T extends KaleidoDataType> T doGetDataType(@Nonnull String name, DataType dataType, PrivDataTypeSpec.FullDataTypeSpec fullSpec, DataHandler<? extends KaleidoDataType> dataHandler) {
        // The cast is unchecked, so a caller asking for the wrong subtype gets a
        // ClassCastException only where the result is assigned.
        return (T) dataManager.getDatatype(name, dataType, fullSpec, dataHandler);
    }

    @Override
    public int sizeOfDataTypes() {
        return dataManager.sizeOfAttachedData();
    }

    @Override
    public boolean contains(@Nonnull String name) {
        return dataManager.contains(name);
    }

    @Override
    public boolean contains(@Nonnull KaleidoDataType kaleidoDataType) {
        return dataManager.contains(kaleidoDataType.getKey());
    }

    void createKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl kaleidoDataTypeImpl) {
        dataManager.createKaleidoData(kaleidoDataTypeImpl);
    }

    void attachKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl kaleidoDataTypeImpl) {
        dataManager.attachKaleidoData(kaleidoDataTypeImpl);
    }

    @Override
    public Future<OnSync> sync(BasicHandler<OnSync> handler) {
        if (syncAgent == null) {
            // Without an agent no sync is attempted; the caller gets a finished future holding
            // ERR_NETWORK_FAIL, and the handler, if any, receives that value.
            return (new SimpleFutureCall<OnSync>(OnSync.ERR_NETWORK_FAIL)).getFuture(handler);
        }

        return syncAgent.sync(handler);
    }

    @Override
    public Set<String> getKeySetOfAttachedDataTypes() {
        return dataManager.getKeySetOfAttachedDataTypes();
    }

    @Override
    public Map<String, KaleidoDataType> getAndLoadAllDataTypes() {
        return dataManager.getAndLoadAllDataTypes();
    }

    @Override
    public Future<OnSync> sync() {
        return sync(null);
    }

    @Override
    public boolean isConnected() {
        return state == ClientState.ONLINE;
    }

    @Override
    public String getName() {
        return cid.getLocalKey();
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public Authentication getAuthentication() {
        return privAuthentication.getAuthentication();
    }

    @Override
    public void setAuthentication(Authentication authentication) {
        if (authentication == null) {
            throw new KaleidoRuntimeException("the authentication is null.");
        }

        if (!AuthValidator.checkAuthType(getClientId().getOwnerType(), authentication)) {
            throw new KaleidoRuntimeException("improper authentication is set.");
        }

        privAuthentication.setAuthentication(authentication);

        if (syncAgent != null) {
            syncAgent.setAuthentication(privAuthentication);
        }
    }

    @Override
    public String getSyncType() {
        if (syncAgent != null) {
            return syncAgent.getSyncType().name();
        } else {
            return "NONE";
        }
    }

    @Override
    public String toString() {
        return String.format("Kaleido Client [Workspace key : %s, State : %s] %s", workspaceKey, getState().name(), dataManager);
    }

    /**
     * A number of Integer.MIN_VALUE means the server has not yet assigned one; call() then takes
     * the create path instead of activation.
     */
    boolean isServerAuthorized() {
        return (cid.getNum() != Integer.MIN_VALUE);
    }

    ClientId getClientId() {
        return cid;
    }

    synchronized ClientState getState() {
        return state;
    }

    /**
     * Not synchronized, unlike getState; it only swaps the field and logs the transition, for
     * example "OFFLINE -> ONLINE".
     */
    void setState(ClientState state) {
        ClientState oldState = this.state;
        this.state = state;
        log.info("{}changes state {} -> {}", header, oldState.name(), this.state.name());
    }


    @Override
    public Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
        // Disconnects only when ONLINE, then connects whether or not the disconnect ran.
        if (state == ClientState.ONLINE) {
            //disconnect
            disconnect();
        }

        //connect
        return connect(syncAgent, handler);

    }

    @Override
    public Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent) {
        return reconnect(syncAgent, null);
    }

    @Override
    public Future<OnConnect> connect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
        // If the current agent is already online, the supplied agent is ignored and an OK result
        // naming that supplied agent's sync type is returned at once.
        if (this.syncAgent != null && this.syncAgent.isOnline()) {
            OnConnect onConnect = new OnConnect(this, OnConnect.Code.OK,
                    syncAgent.getSyncType().name() + " syncAgent has already connected.");
            return (new SimpleFutureCall<OnConnect>(onConnect)).getFuture(handler);
        }

        //activate / connect
        return connectCall.getFuture(syncAgent, handler);
    }

    @Override
    public Future<OnConnect> connect(@Nonnull SyncAgent syncAgent) {
        return connect(syncAgent, null);
    }


    @Override
    public Future<UserQueryResult> queryUser(String userId) {
        return queryUserForMasterUser(userId, false, null);
    }

    @Override
    public Future<UserQueryResult> queryUser(String userId, BasicHandler<UserQueryResult> handler) {
        return queryUserForMasterUser(userId, false, handler);
    }

    @Override
    public Future<UserQueryResult> queryUserForMasterUser(String userId, boolean makeIfNotExist, BasicHandler<UserQueryResult> handler) {
        if (!isConnected()) {
            // Returns null rather than a future when the client is not ONLINE, so callers must
            // check for it.
            return null;
        }

        return (new UserQueryCall()).getFuture(userId, makeIfNotExist, handler);
    }

    //Methods for syncAgent
    private void setSyncAgent(SyncAgent syncAgent) {

        // Wires the agent before any request is sent: authentication first, then the shared
        // push-pull task and the reply callbacks.
        this.syncAgent = syncAgent;

        //set authentication
        this.syncAgent.init(privAuthentication);

        this.syncAgent.setPushPullTask(pushPullTask);

        this.syncAgent.setRequestHandlers(requestHandlers);

    }

    /**
     * Requires a non-null agent; both callers reach it only when one is set.
     */
    private void unsetSyncAgent() {
        syncAgent.dispose();
        syncAgent = null;
    }

    @Override
    public void disconnect() {

        // Returns early when OFFLINE, so an agent kept after a failed activation is not disposed
        // here.
        if (state == ClientState.OFFLINE) {
            log.info("{}Client has already been disconnected", header);
            return;
        }

        //unset sync agent
        if (syncAgent != null) { //should be disposed
            syncAgent.setOffline();
            unsetSyncAgent();
        }

        //set state
        setState(ClientState.OFFLINE);
    }

    @Override
    public KaleidoAcl getDefaultAcl() {
        // Getter and setter both build a new KaleidoAcl from the given one, so callers never hold
        // the stored instance.
        return new KaleidoAcl(defaultAcl);
    }

    @Override
    public void setDefaultAcl(KaleidoAcl acl) {
        this.defaultAcl = new KaleidoAcl(acl);
    }

    /**
     * Gives the anonymous requestHandlers access to the client object.
     */
    KaleidoClient getClient() {
        return this;
    }

    //concurrency control
    AtomicInteger phase = new AtomicInteger(1);
    /**
     * Carries a handler and its result so the handler can run on a separate thread and not block
     * the connect thread.
     */
    private static class ClientRunnable implements Runnable {

        final BasicHandler<OnConnect> handler;
        final OnConnect result;

        ClientRunnable(BasicHandler<OnConnect> handler, OnConnect result) {
            this.handler = handler;
            this.result = result;
        }

        @Override
        public void run() {
            handler.handle(result);
        }
    }

    private ConnectCall connectCall;

    private class ConnectCall implements Callable<OnConnect> {

        /**
         * Volatile so that callers losing the phase race, spinning in getFuture, see the future
         * once the winner publishes it.
         */
        volatile Future<OnConnect> future;
        OnConnect onConnect;
        BasicHandler<OnConnect> handler = null;
        /**
         * The handler is stored before the race, so call() uses whichever handler was stored last.
         * With phase at 1 the caller moves it to 0, wires the agent and submits this call.
         * Otherwise it returns the running attempt's future, or starts over through connect if the
         * attempt has already ended.
         */
        Future<OnConnect> getFuture(SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
            //set handler
            this.handler = handler;

            //concurrency control: for one reason, we can have more than one connect requests at the same time
            if (phase.compareAndSet(1, 0)) {

                //set syncAgent and activate PushPullTask
                setSyncAgent(syncAgent);

                // Each winning connect gets a new single-thread executor, and call() runs on that
                // thread, which ends with it.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                this.future = executor.submit(this);
                executor.shutdown();

                return future;

            } else { //in case of failed CAS
                Future<OnConnect> running;
                // Busy-waits between the CAS by the winner and its assignment of future; phase
                // returning to 1 means the attempt ended and future was cleared.
                while ((running = this.future) == null) { //wait until task is begin
                    if (phase.get() == 1) //the attempt has ended meanwhile
                        return connect(syncAgent, handler);
                }

                return running;
            }

        }

        /**
         * Plain overwrite: the last writer wins, which lets a reply's specific error replace the
         * generic result.
         */
        void finishWithCode(OnConnect onConnect) {
            this.onConnect = onConnect;
        }

        /**
         * Both the create and the activate path leave a result in onConnect before the try below
         * reads it.
         */
        @Override
        public OnConnect call() throws Exception {

            //activate
            if (!isServerAuthorized()) { //fail -> create -> activate
                sendClientCreate();
            } else { //identifier exist -> activate
                sendClientActivate();
            }

            //connecting return state, unset syncAgent
            try {
                // On an error the agent is disposed and cleared, but the state is left as set by
                // the create or activate path.
                if (onConnect.isError()) {
                    //unset syncAgent
                    unsetSyncAgent();
                }

                //run handler on the thread
                if (handler != null) {

                    new Thread(new ClientRunnable(handler, onConnect)).start();
                }

                //return onConnect
                return onConnect;
            } finally{
                // Always reopens the phase and clears the future, even if the handler thread fails
                // to start, so later connects are not locked out.
                phase.set(1); //reset phase
                this.future = null; // reset future
            }
        }

    }

    /**
     * Each query builds a new instance with its own single-thread executor, so concurrent queries
     * share no state.
     */
    private class UserQueryCall implements Callable<UserQueryResult> {
        private Future<UserQueryResult> future;
        BasicHandler<UserQueryResult> handler = null;
        private boolean makeIfNotExist;
        private String userId;

        Future<UserQueryResult> getFuture(String userId, boolean makeIfNotExist, BasicHandler<UserQueryResult> handler) {
            //set handler
            this.handler = handler;
            this.userId = userId;
            this.makeIfNotExist = makeIfNotExist;

            ExecutorService executor = Executors.newSingleThreadExecutor();
            this.future = executor.submit(this);
            executor.shutdown();

            return future;
        }

        @Override
        public UserQueryResult call() throws Exception {
            // Posts the client number, user id and creation flag, using the configured Kaleido
            // timeout in whole units from Config.
            final UserQueryResult result = UserQueryHttpRequest.post(new PrivProtocol.ClientUserQuery(cid.getNum(), userId, makeIfNotExist)
                    , privAuthentication, Config.Kaleido.getTimeout().intValue());

            if (handler != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handler.handle(result);
                    }
                }).start();
            }

            return result;
        }
    }

}
