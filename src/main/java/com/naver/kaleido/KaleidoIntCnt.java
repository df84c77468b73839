/*
 * Keeps one replicated int counter whose only operation is an increment by a delta: inc, dec,
 * multi and div all become an IncOperation passed to the inherited execute. Static create builds a
 * new counter with an initial value on the given client. attach and attachOrCreate first ask
 * checkAttach for an existing counter; otherwise they build a fresh instance and give it to
 * attachCommon with the attach-or-create flag. A remote increment goes through incRemote, which
 * returns a Runnable that reports the old and new value to a registered
 * KaleidoIntCnt.OperationHandler, and snapshots carry the value as a single int.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

/**
 * An integer counter which is synchronized among clients that use the same key of this counter.
 */
public final class KaleidoIntCnt extends PrivKaleidoData.KaleidoDataTypeImpl implements KaleidoDataType {
    /**
     * Current count; changed only by init, setSnapshot and incLocal, and int overflow wraps.
     */
    private int value = 0;


    //Constructure
    KaleidoIntCnt(PrivUid.Dtuid dtuid, String name, int creatorNum, PrivDataProperty.DataProperty dataProperty) {
        super(dtuid, name, PrivDataType.FullDataType.INTCNT, new PrivDataTypeSpec.FullDataTypeSpec(), creatorNum, dataProperty);

    }

    public static KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions dataTypeOptions) {
        return create(client, name, dataTypeOptions, 0, null);
    }

    public static KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions dataTypeOptions, int initialValue) {
        return create(client, name, dataTypeOptions, initialValue, null);
    }

    public static KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions dataTypeOptions,
                                       DataHandler<? extends KaleidoDataType> handler) {
        return create(client, name, dataTypeOptions, 0, handler);
    }

    /**
     * The client must be a KaleidoClientImpl or the cast throws ClassCastException. The counter's
     * initial value is set before createCommon runs.
     */
    public static KaleidoIntCnt create(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions dataTypeOptions, int initialValue,
                                       DataHandler<? extends KaleidoDataType> handler) {


        KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;

        //check
        checkCreate(clientImpl, name);

        //create KaleidoIntCnt
        KaleidoIntCnt kic = new KaleidoIntCnt(new PrivUid.Dtuid(), name,
                                              clientImpl.getClientId().getNum(), createDataProperty(clientImpl, dataTypeOptions));

        //init
        kic.init(initialValue);

        //creation common
        createCommon(clientImpl, kic, handler);

        return kic;
    }

    public static KaleidoIntCnt attach(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions dataTypeOptions) {
        return attach(client, name, dataTypeOptions, null);
    }

    public static KaleidoIntCnt attach(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions dataTypeOptions,
                                       DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, name, dataTypeOptions, handler, false);
    }

    public static KaleidoIntCnt attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions dataType) {
        return doAttachOrCreate(client, name, dataType, null, true);
    }

    public static KaleidoIntCnt attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions dataType,
                                               DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, name, dataType, handler, true);
    }

    private static KaleidoIntCnt doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String name, DataTypeOptions dataTypeOptions,
            DataHandler<? extends KaleidoDataType> handler, boolean attachOrCreate) {
        //KaleidoClient
        KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;

        //create DataType spec
        PrivDataTypeSpec.FullDataTypeSpec fullSpec = new PrivDataTypeSpec.FullDataTypeSpec();

        //try to get KaleidoIntCnt
        KaleidoIntCnt kic = (KaleidoIntCnt) checkAttach(clientImpl, name, DataType.INTCNT, fullSpec, handler, attachOrCreate);

        // A non-null result is an existing counter, returned as it is; the supplied options then
        // play no part.
        if (kic != null) { // get KaleidoIntCnt
            return kic;

        } else { //no data or no attach

            //create KaleidoIntCnt
            kic = new KaleidoIntCnt(new PrivUid.Dtuid(), name, clientImpl.getClientId().getNum(), createDataProperty(clientImpl, dataTypeOptions));

            attachCommon(clientImpl, kic, attachOrCreate, dataTypeOptions, handler);

            return kic;
        }

    }

    //API
    public int get() {
        return value;
    }

    public int inc() {
        return inc(1);
    }

    /**
     * Returns the value after the increment; when execute reports NO_OP the current value is
     * returned unchanged.
     */
    public int inc(int counting) {
        Object result = execute(new IncOperation(counting));

        if (result == NO_OP) {
            return value;
        } else {
            return (int) result;
        }
    }

    public int dec() {
        return dec(1);
    }

    /**
     * dec(Integer.MIN_VALUE) negates to Integer.MIN_VALUE itself, so it adds rather than
     * subtracts.
     */
    public int dec(int counting) {
        return inc(-counting);
    }

    /**
     * Multiplication is sent as an increment of the difference, because IncOperation is the only
     * operation. Example: value 6, multi(3) gives v=18, c=6, inc(12), result 18. The lock is
     * released before inc, so the delta comes from the value read here.
     */
    public int multi(int m) {
        readLock.lock();
        int v;
        int c;
        try {
            v = value * m;
            c = value;
        } finally {
            readLock.unlock();
        }

        return inc(v - c);

    }

    /**
     * Integer division truncates toward zero: value 7, div(4) gives v=1, c=7, inc(-6), result 1; m
     * of 0 throws ArithmeticException before any increment.
     */
    public int div(int m) {
        readLock.lock();
        int v;
        int c;
        try {
            v = value / m;
            c = value;
        } finally {
            readLock.unlock();
        }

        return inc(v - c);
    }

    //package methods
    @Override
    void init(Object value) {
        // Unboxes the argument, so it must be an Integer; a null would throw NullPointerException.
        this.value = (int) value;
    }

    @Override
    public Integer getAsNativeObject() {
        try {
            readLock.lock();
            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }


    @Override
    Integer getAsNativeObjectWithNoLock() {
        return this.value;
    }


    @Override
    Integer getPrintJson() {
        return this.value;
    }

    /**
     * Writes the value as one int; setSnapshot reads exactly one int back, so the two must keep
     * the same layout.
     */
    @Override
    byte[] getSnapshot() {
        PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
        serializer.write(value);
        return serializer.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
        PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
        value = deserializer.readInt();

    }

    @Override
    String getSummary() {
        return "value: " + value;
    }

    @Override
    public int getCapacityInBytes() {
        return Integer.BYTES;
    }


    @Override
    void doUnload() {
        //do nothing
    }

    @Override
    void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec spec) {
        //do nothing
    }

    /**
     * oldData must be a boxed int; the new value is read without locking, so the caller is
     * expected to hold the needed lock.
     */
    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldData) {

        int oValue = (int)oldData;
        int nValue = this.getAsNativeObjectWithNoLock();

        final OperationHandler handler = (OperationHandler) opHandler;
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoIntCnt.this, oValue, nValue);
            }
        };
    }

    /**
     * Only a KaleidoIntCnt.OperationHandler is stored; any other handler is ignored and the
     * previous one is kept.
     */
    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        if (handler instanceof OperationHandler) {
            opHandler = handler;
        }
    }

    /**
     * Applies the delta with no locking or replication and returns the new value; both operation
     * paths end here.
     */
    private int incLocal(int delta) {
        value += delta;
        return value;
    }

    private Object incRemote(int delta) {
        RunnableDelivery delivery = new RunnableDelivery();
        // Java evaluates arguments left to right, so the old value is read before incLocal changes
        // it: value 5, delta 3 gives oldValue 5 and newValue 8.
        return delivery.getRunnableOfIncRemote(value, incLocal(delta));
    }

    public interface OperationHandler extends com.naver.kaleido.OperationHandler {

        void onValueChanged(KaleidoIntCnt kaleidoIntCnt, int oldValue, int newValue);

        void onSnapshot(KaleidoIntCnt kaleidoIntCnt, int oldValue, int newValue);

    }

    class RunnableDelivery extends BaseRunnableDelivery {
        RunnableDelivery() {
            super(KaleidoIntCnt.this.opHandler);
        }

        /**
         * Returns null when off() is true; otherwise the Runnable calls onValueChanged with the
         * captured values when it is run.
         */
        Runnable getRunnableOfIncRemote(final int oldValue, final int newValue) {
            if (off()) return null;
            final OperationHandler handler = (OperationHandler) KaleidoIntCnt.this.opHandler;
            return new Runnable() {
                @Override
                public void run() {
                    handler.onValueChanged(KaleidoIntCnt.this, oldValue, newValue);
                }
            };
        }

    }

    /**
     * The value field is the delta, and it is the only state that is serialized or shown as JSON.
     */
    static final class IncOperation extends PrivOperations.Operation {
        private int value;

        IncOperation(int delta) {
            super(PrivOperationType.OperationType.INTCNT_INC);
            this.value = delta;
        }

        /**
         * Leaves the delta at 0 until setSnapshot fills it from bytes.
         */
        IncOperation() {
            super(PrivOperationType.OperationType.INTCNT_INC);
        }

        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();
            serializer.write(value);
            return serializer.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            value = deserializer.readInt();
        }

        @Override
        String toStringOfParams() {
            return "delta:" + value;
        }

        /**
         * Both execute methods cast the target to KaleidoIntCnt; the local path returns the new
         * value, the remote path a notification Runnable or null.
         */
        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
            KaleidoIntCnt kaleidoIntCnt = (KaleidoIntCnt) dataType;
            return kaleidoIntCnt.incLocal(value);
        }

        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl dataType) {
            KaleidoIntCnt kaleidoIntCnt = (KaleidoIntCnt) dataType;
            return kaleidoIntCnt.incRemote(value);
        }

        @Override
        JsonObject getAsJsonObject() {
            JsonObject obj = super.getAsJsonObject();
            obj.addProperty("value", value);
            return obj;
        }
    }
}
