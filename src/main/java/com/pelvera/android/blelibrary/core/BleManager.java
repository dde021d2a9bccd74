package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.blelibrary.core.callback.FailCallback;
import com.pelvera.android.blelibrary.core.data.Data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Base of a manager for one Bluetooth LE device. Requests (connect, read, write, enable
 * notifications...) are queued and run one at a time on the main thread, each one starting when
 * the previous one has ended, since Android's GATT client runs a single operation at a time.
 * <p>
 * Subclasses give a {@link BleManagerGattCallback} that tells whether the device has the required
 * services and queues the requests that set the device up on connection. A connect request
 * completes once those have run.
 */
public abstract class BleManager<C extends BleManagerCallbacks> {
    private static final String TAG = "BleManager";

    /** Client Characteristic Configuration descriptor, written to enable notifications. */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler;
    protected C mCallbacks;

    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bluetoothDevice;
    private boolean bConnected;
    private boolean bReady;
    private boolean bDebugMode;
    private int nMtu = 23;

    /** Requests queued by the user, run in order. */
    private final LinkedList<Request> taskQueue = new LinkedList<>();
    /** Requests queued by initialize(), run before any user request while the device gets ready. */
    private LinkedList<Request> initQueue;
    private boolean bCollectingInit;
    private Request currentRequest;
    private ConnectRequest connectRequest;
    private boolean bOperationInProgress;
    private boolean bUserDisconnected;

    private final HashMap<BluetoothGattCharacteristic, ValueChangedCallback> valueChangedCallbacks = new HashMap<>();

    public BleManager(@NonNull final Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public void setGattCallbacks(@NonNull final C callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * The callback that checks the services and sets the device up. Called when connecting, not
     * from the constructor.
     */
    @NonNull
    protected abstract BleManagerGattCallback getGattCallback();

    public void setDebugMode(final boolean bDebugMode) {
        this.bDebugMode = bDebugMode;
    }

    /**
     * Library log output. Debug and lower priorities are only written in debug mode.
     */
    public void log(final int priority, @NonNull final String message) {
        if (bDebugMode || priority >= Log.WARN)
            Log.println(priority, TAG, message);
    }

    public void DebugLog(final String sMessage) {
        log(Log.DEBUG, sMessage == null ? "null" : sMessage);
    }

    public boolean isConnected() {
        return bConnected;
    }

    public boolean isReady() {
        return bReady;
    }

    public int getMtu() {
        return nMtu;
    }

    //region Requests

    @NonNull
    public ConnectRequest connect(@NonNull final BluetoothDevice device) {
        if (device == null)
            throw new NullPointerException("Bluetooth device not specified");
        return new ConnectRequest(device).setManager(this);
    }

    @NonNull
    public DisconnectRequest disconnect() {
        final DisconnectRequest request = new DisconnectRequest();
        request.setManager(this);
        return request;
    }

    @NonNull
    protected ReadRequest readCharacteristic(@Nullable final BluetoothGattCharacteristic characteristic) {
        return new ReadRequest(characteristic).setManager(this);
    }

    @NonNull
    protected WriteRequest writeCharacteristic(@Nullable final BluetoothGattCharacteristic characteristic,
                                               @Nullable final Data data) {
        return new WriteRequest(Type.WRITE, characteristic, data == null ? null : data.getValue()).setManager(this);
    }

    @NonNull
    public WriteRequest enableNotifications(@Nullable final BluetoothGattCharacteristic characteristic) {
        return new WriteRequest(Type.ENABLE_NOTIFICATIONS, characteristic,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).setManager(this);
    }

    @NonNull
    public WriteRequest enableIndications(@Nullable final BluetoothGattCharacteristic characteristic) {
        return new WriteRequest(Type.ENABLE_INDICATIONS, characteristic,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE).setManager(this);
    }

    @NonNull
    public MtuRequest requestMtu(final int mtu) {
        return new MtuRequest(Type.REQUEST_MTU, mtu).setManager(this);
    }

    /**
     * Where the notifications and indications of the characteristic go. Setting it again replaces
     * the earlier receiver.
     */
    @NonNull
    public ValueChangedCallback setNotificationCallback(@Nullable final BluetoothGattCharacteristic characteristic) {
        final ValueChangedCallback callback = new ValueChangedCallback();
        synchronized (valueChangedCallbacks) {
            valueChangedCallbacks.put(characteristic, callback);
        }
        return callback;
    }

    //endregion

    //region Queue

    void enqueue(@NonNull final Request request) {
        // Requests queued from initialize() go to the init queue, in order, before anything else.
        if (Looper.myLooper() == handler.getLooper() && bCollectingInit && initQueue != null) {
            initQueue.add(request);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                taskQueue.add(request);
                nextRequest(false);
            }
        });
    }

    private void nextRequest(final boolean bForce) {
        if (bForce) {
            bOperationInProgress = false;
            currentRequest = null;
        }
        if (bOperationInProgress)
            return;

        Request request = null;
        if (initQueue != null) {
            request = initQueue.poll();
            if (request == null) {
                // Initialization is over: the device is ready and the connect request completes.
                initQueue = null;
                bReady = true;
                final BluetoothDevice device = bluetoothDevice;
                if (mCallbacks != null && device != null)
                    mCallbacks.onDeviceReady(device);
                final ConnectRequest pending = connectRequest;
                connectRequest = null;
                if (pending != null)
                    pending.notifySuccess(device);
            }
        } else if (connectRequest != null) {
            // Still connecting: user requests wait.
            return;
        }

        if (request == null)
            request = taskQueue.poll();
        if (request == null)
            return;

        bOperationInProgress = true;
        currentRequest = request;
        try {
            execute(request);
        } catch (SecurityException e) {
            // Missing Bluetooth permission (BLUETOOTH_CONNECT from Android 12 on).
            log(Log.ERROR, "Request " + request.type + " failed: " + e.getMessage());
            if (connectRequest == request)
                connectRequest = null;
            request.notifyFail(bluetoothDevice, FailCallback.REASON_REQUEST_FAILED);
            nextRequest(true);
        }
    }

    private void execute(@NonNull final Request request) {
        final BluetoothDevice device = request.type == Type.CONNECT ? ((ConnectRequest) request).getDevice() : bluetoothDevice;

        if (!isBluetoothEnabled()) {
            DebugLog("Request " + request.type + " failed: Bluetooth is disabled");
            request.notifyFail(device, FailCallback.REASON_BLUETOOTH_DISABLED);
            nextRequest(true);
            return;
        }

        request.notifyStarted(device);

        switch (request.type) {
            case CONNECT:
                executeConnect((ConnectRequest) request);
                return;
            case DISCONNECT:
                executeDisconnect(request);
                return;
            default:
                break;
        }

        final BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null || !bConnected) {
            request.notifyFail(device, FailCallback.REASON_DEVICE_DISCONNECTED);
            nextRequest(true);
            return;
        }

        final BluetoothGattCharacteristic characteristic = request.characteristic;
        boolean bStarted;
        switch (request.type) {
            case READ:
                if (characteristic == null) {
                    failNullAttribute(request, device);
                    return;
                }
                DebugLog("Reading characteristic " + characteristic.getUuid());
                bStarted = gatt.readCharacteristic(characteristic);
                break;
            case WRITE:
                if (characteristic == null) {
                    failNullAttribute(request, device);
                    return;
                }
                DebugLog("Writing characteristic " + characteristic.getUuid());
                characteristic.setValue(((WriteRequest) request).getData());
                bStarted = gatt.writeCharacteristic(characteristic);
                break;
            case ENABLE_NOTIFICATIONS:
            case ENABLE_INDICATIONS: {
                final BluetoothGattDescriptor descriptor = characteristic == null ? null
                        : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                if (descriptor == null) {
                    failNullAttribute(request, device);
                    return;
                }
                DebugLog("Enabling " + (request.type == Type.ENABLE_NOTIFICATIONS ? "notifications" : "indications")
                        + " for " + characteristic.getUuid());
                gatt.setCharacteristicNotification(characteristic, true);
                descriptor.setValue(((WriteRequest) request).getData());
                bStarted = gatt.writeDescriptor(descriptor);
                break;
            }
            case REQUEST_MTU:
                DebugLog("Requesting MTU " + ((MtuRequest) request).getRequiredMtu());
                bStarted = gatt.requestMtu(((MtuRequest) request).getRequiredMtu());
                break;
            default:
                request.notifyInvalid();
                nextRequest(true);
                return;
        }

        if (!bStarted) {
            request.notifyFail(device, FailCallback.REASON_REQUEST_FAILED);
            nextRequest(true);
        }
    }

    private void failNullAttribute(@NonNull final Request request, final BluetoothDevice device) {
        request.notifyFail(device, FailCallback.REASON_NULL_ATTRIBUTE);
        nextRequest(true);
    }

    private void executeConnect(@NonNull final ConnectRequest request) {
        final BluetoothDevice device = request.getDevice();

        if (bConnected && bReady && device.equals(bluetoothDevice)) {
            // Already connected and ready: nothing to do.
            request.notifySuccess(device);
            nextRequest(true);
            return;
        }

        // A link to another device, or a stale one, is dropped first.
        closeGatt();

        bluetoothDevice = device;
        bUserDisconnected = false;
        connectRequest = request;
        if (mCallbacks != null)
            mCallbacks.onDeviceConnecting(device);

        DebugLog("Connecting to " + device.getAddress());
        final BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            gatt = device.connectGatt(context, false, getGattCallback(), BluetoothDevice.TRANSPORT_LE);
        else
            gatt = device.connectGatt(context, false, getGattCallback());

        if (gatt == null) {
            connectRequest = null;
            request.notifyFail(device, FailCallback.REASON_REQUEST_FAILED);
            nextRequest(true);
            return;
        }
        bluetoothGatt = gatt;

        final long nTimeout = request.getTimeout();
        if (nTimeout > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectRequest != request)
                        return;
                    DebugLog("Connection to " + device.getAddress() + " timed out");
                    connectRequest = null;
                    request.notifyFail(device, FailCallback.REASON_TIMEOUT);
                    bUserDisconnected = true;
                    closeGatt();
                    failQueuedDeviceRequests(device);
                    nextRequest(true);
                }
            }, nTimeout);
        }
        // The request stays current: it ends once the device is ready, or on failure.
    }

    private void executeDisconnect(@NonNull final Request request) {
        final BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null || !bConnected) {
            closeGatt();
            request.notifySuccess(bluetoothDevice);
            nextRequest(true);
            return;
        }
        bUserDisconnected = true;
        if (mCallbacks != null && bluetoothDevice != null)
            mCallbacks.onDeviceDisconnecting(bluetoothDevice);
        DebugLog("Disconnecting from " + bluetoothDevice.getAddress());
        gatt.disconnect();
        // Ends in onConnectionStateChange.
    }

    private void closeGatt() {
        final BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        bConnected = false;
        bReady = false;
        initQueue = null;
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                log(Log.WARN, "Error closing GATT: " + e);
            }
        }
    }

    /**
     * Fails the queued requests that need a connection. Connect and disconnect requests stay.
     */
    private void failQueuedDeviceRequests(final BluetoothDevice device) {
        final Iterator<Request> iterator = taskQueue.iterator();
        while (iterator.hasNext()) {
            final Request request = iterator.next();
            if (request.type != Type.CONNECT && request.type != Type.DISCONNECT) {
                iterator.remove();
                request.notifyFail(device, FailCallback.REASON_DEVICE_DISCONNECTED);
            }
        }
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = null;
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null)
            adapter = manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    //endregion

    //region GATT events (run on the main thread)

    private void onConnectionStateChanged(final BluetoothGatt gatt, final int status, final int newState) {
        if (gatt != bluetoothGatt)
            return;
        final BluetoothDevice device = gatt.getDevice();

        if (status == BluetoothGatt.GATT_SUCCESS && newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
            DebugLog("Connected to " + device.getAddress());
            bConnected = true;
            if (mCallbacks != null)
                mCallbacks.onDeviceConnected(device);
            if (!gatt.discoverServices()) {
                failConnection(device, FailCallback.REASON_REQUEST_FAILED);
            }
            return;
        }

        if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED)
            return;

        // Disconnected, or the connection failed.
        DebugLog("Disconnected from " + device.getAddress() + " (status " + status + ")");
        final boolean bWasConnected = bConnected;
        closeGatt();

        getGattCallback().onDeviceDisconnected();

        final Request request = currentRequest;
        final ConnectRequest pendingConnect = connectRequest;
        connectRequest = null;

        if (request != null && request.type == Type.DISCONNECT) {
            request.notifySuccess(device);
        } else if (pendingConnect != null) {
            if (status != BluetoothGatt.GATT_SUCCESS && mCallbacks != null)
                mCallbacks.onError(device, "Error on connection state change", status);
            pendingConnect.notifyFail(device, status == BluetoothGatt.GATT_SUCCESS
                    ? FailCallback.REASON_DEVICE_DISCONNECTED : status);
        } else if (request != null) {
            request.notifyFail(device, FailCallback.REASON_DEVICE_DISCONNECTED);
        }

        if (bWasConnected && mCallbacks != null) {
            if (!bUserDisconnected)
                mCallbacks.onLinkLossOccurred(device);
            mCallbacks.onDeviceDisconnected(device);
        }

        failQueuedDeviceRequests(device);
        nextRequest(true);
    }

    private void failConnection(final BluetoothDevice device, final int status) {
        final ConnectRequest pending = connectRequest;
        connectRequest = null;
        bUserDisconnected = true;
        closeGatt();
        getGattCallback().onDeviceDisconnected();
        if (pending != null)
            pending.notifyFail(device, status);
        failQueuedDeviceRequests(device);
        nextRequest(true);
    }

    private void onServicesFound(final BluetoothGatt gatt, final int status) {
        if (gatt != bluetoothGatt)
            return;
        final BluetoothDevice device = gatt.getDevice();

        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (mCallbacks != null)
                mCallbacks.onError(device, "Error on discovering services", status);
            failConnection(device, status);
            return;
        }

        final BleManagerGattCallback gattCallback = getGattCallback();
        if (!gattCallback.isRequiredServiceSupported(gatt)) {
            DebugLog("Device " + device.getAddress() + " is not supported");
            if (mCallbacks != null)
                mCallbacks.onDeviceNotSupported(device);
            failConnection(device, FailCallback.REASON_DEVICE_NOT_SUPPORTED);
            return;
        }

        if (mCallbacks != null)
            mCallbacks.onServicesDiscovered(device, false);

        initQueue = new LinkedList<>();
        bCollectingInit = true;
        try {
            gattCallback.initialize();
        } finally {
            bCollectingInit = false;
        }
        // The init requests run now; the connect request ends when they are done.
        nextRequest(true);
    }

    private void onOperationCompleted(final BluetoothGatt gatt, final Type type, final int status,
                                      @Nullable final byte[] value) {
        if (gatt != bluetoothGatt)
            return;
        final Request request = currentRequest;
        if (request == null || !matches(request.type, type))
            return;
        final BluetoothDevice device = gatt.getDevice();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (request instanceof ReadRequest)
                ((ReadRequest) request).notifyValueChanged(device, value);
            request.notifySuccess(device);
        } else {
            if (mCallbacks != null)
                mCallbacks.onError(device, "Error on " + request.type, status);
            request.notifyFail(device, status);
        }
        nextRequest(true);
    }

    private static boolean matches(final Type current, final Type completed) {
        if (completed == Type.ENABLE_NOTIFICATIONS)
            return current == Type.ENABLE_NOTIFICATIONS || current == Type.ENABLE_INDICATIONS;
        return current == completed;
    }

    private void onMtuUpdated(final BluetoothGatt gatt, final int mtu, final int status) {
        if (gatt != bluetoothGatt)
            return;
        final Request request = currentRequest;
        if (status == BluetoothGatt.GATT_SUCCESS)
            nMtu = mtu;
        if (!(request instanceof MtuRequest))
            return;
        if (status == BluetoothGatt.GATT_SUCCESS)
            ((MtuRequest) request).notifyMtuChanged(gatt.getDevice(), mtu);
        onOperationCompleted(gatt, Type.REQUEST_MTU, status, null);
    }

    private void onValueChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                @Nullable final byte[] value) {
        final ValueChangedCallback callback;
        synchronized (valueChangedCallbacks) {
            callback = valueChangedCallbacks.get(characteristic);
        }
        if (callback != null)
            callback.notifyValueChanged(gatt.getDevice(), value);
    }

    private static byte[] copyOf(@Nullable final byte[] value) {
        return value == null ? null : value.clone();
    }

    //endregion

    /**
     * The GATT callback of the manager. Events arrive on a binder thread and are handed to the
     * main thread, where the queue runs.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /**
         * Whether the device has the services and characteristics the manager needs. Found
         * characteristics are usually kept here.
         */
        protected abstract boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt);

        /**
         * Queues the requests that set the device up. They run before the connect request ends.
         */
        protected abstract void initialize();

        /**
         * The device got disconnected; kept characteristics should be released.
         */
        protected abstract void onDeviceDisconnected();

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionStateChanged(gatt, status, newState);
                }
            });
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onServicesFound(gatt, status);
                }
            });
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                               final int status) {
            postCompleted(gatt, Type.READ, status, copyOf(characteristic.getValue()));
        }

        @Override
        public final void onCharacteristicRead(@NonNull final BluetoothGatt gatt,
                                               @NonNull final BluetoothGattCharacteristic characteristic,
                                               @NonNull final byte[] value, final int status) {
            postCompleted(gatt, Type.READ, status, copyOf(value));
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                                final int status) {
            postCompleted(gatt, Type.WRITE, status, null);
        }

        @Override
        public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                            final int status) {
            postCompleted(gatt, Type.ENABLE_NOTIFICATIONS, status, null);
        }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt,
                                                  final BluetoothGattCharacteristic characteristic) {
            postChanged(gatt, characteristic, copyOf(characteristic.getValue()));
        }

        @Override
        public final void onCharacteristicChanged(@NonNull final BluetoothGatt gatt,
                                                  @NonNull final BluetoothGattCharacteristic characteristic,
                                                  @NonNull final byte[] value) {
            postChanged(gatt, characteristic, copyOf(value));
        }

        @Override
        public final void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onMtuUpdated(gatt, mtu, status);
                }
            });
        }

        private void postCompleted(final BluetoothGatt gatt, final Type type, final int status,
                                   @Nullable final byte[] value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onOperationCompleted(gatt, type, status, value);
                }
            });
        }

        private void postChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                 @Nullable final byte[] value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onValueChanged(gatt, characteristic, value);
                }
            });
        }
    }
}
