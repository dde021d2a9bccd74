/*
 * Connects over BLE to a device that exposes the Telit Terminal IO service and reacts to GATT
 * events until the link can be used as a serial port. connect() stores its arguments and calls
 * connectGatt with this object as the callback. Once the link is up, services are either reused or
 * discovered and the four characteristics are looked up. A chain of descriptor writes then enables
 * TX credits indications, then TX notifications, and finally sends credits. The first TX credits
 * indication marks the port connected and runs the script callback. The GATT callbacks set
 * bConnected and bConnectOperationFinished, and blockUntilConnected() polls them.
 */
package com.pelvera.android.script.callbacks;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.ble.TelitUuid;
import com.pelvera.android.script.exceptions.ConnectionException;
import com.pelvera.android.script.runtimeobjects.BleSerialPort;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.Function;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleSerialPortTelitGattCallback extends BluetoothGattCallback {
    private final static String TAG = "BleSerialPort";

    /**
     * The owning port supplies the adapter, the context and the debug flag, receives errors via
     * handleError and runs the script callback. It must be non-null, because the constructor
     * dereferences it at once.
     */
    private final BleSerialPort bleSerialPort;
    private final BluetoothAdapter btAdapter;
    private final Context context;

    /**
     * Set by connect() and read later by connectAsync() and blockUntilConnected(), so they always
     * hold the values of the latest connect call that got past the already-connected check.
     */
    private String sMacAddress;
    private long nConnectTimeout;
    private boolean bAutoConnect;

    /**
     * Assigned by connectAsync() and set to null when a disconnect is final or a reconnect cannot
     * start. The write helpers throw IOException while it is null.
     */
    private BluetoothGatt btGatt;

    /**
     * Becomes true on the first TX credits indication, not at the link-level connect, so the port
     * counts as connected only once the remote has granted credits.
     */
    private boolean bConnected;
    /**
     * False from connectAsync() until the attempt ends. A credits indication, a final disconnect,
     * a failed reconnect or disconnect() sets it true. While it is false, a drop triggers a
     * reconnect and blockUntilConnected() keeps polling.
     */
    private boolean bConnectOperationFinished;

    /**
     * Found by getTelitCharacteristics(). Writes go to charRx, granted credits go to
     * charRxCredits, and getCachedResponse() reads the value stored in charTx.
     */
    private BluetoothGattCharacteristic charTx;
    private BluetoothGattCharacteristic charRxCredits;
    private BluetoothGattCharacteristic charTxCredits;
    private BluetoothGattCharacteristic charRx;

    /**
     * Credit count from the latest TX credits indication, read as one unsigned byte (0 to 255).
     */
    private int nReceivedCredits;

    /**
     * Script function run on the first credits indication of a connection; null means none.
     */
    private Function jsOnConnected;

    public BleSerialPortTelitGattCallback(final BleSerialPort bleSerialPort) {
        super();
        // @TargetApi only silences lint, so this runtime check stops older devices from reaching
        // the BLE calls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new UnsupportedOperationException("BleSerialPortTelitGattCallback is not available on API levels below 18 (Android 4.3)");
        }
        this.bleSerialPort = bleSerialPort;
        this.btAdapter = bleSerialPort.getBluetoothAdapter();
        this.context = bleSerialPort.getContext();
    }

    /**
     * In debug mode only, logs the value as text and in each integer and float format read at
     * offset 0. getIntValue and getFloatValue return null when the value is shorter than the
     * format, and a null appends as "null". For example, a 1-byte value prints numbers for UINT8
     * and SINT8 but null for every wider reading.
     */
    private void DebugLogBleValues(@Nullable final BluetoothGattCharacteristic characteristic) throws UnsupportedEncodingException {
        if (!bleSerialPort.isDebugMode()) {
            return;
        }

        if (characteristic == null) {
            return;
        }

        byte[] bytes = characteristic.getValue();
        if (bytes == null || bytes.length == 0) {
            DebugLog("DebugLogBleValues(): Empty value received");
            return;
        }

        TelitUuid telitUuid = TelitUuid.from(characteristic.getUuid());
        DebugLog(new StringBuilder().append("New value for ").append(telitUuid).append('\n')
                .append("Value as UTF-8 string: ").append(new String(bytes, "UTF-8")).append('\n')
                .append("Value as 8-bit unsigned integer: ").append(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)).append('\n')
                .append("Value as 16-bit unsigned integer: ").append(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0)).append('\n')
                .append("Value as 32-bit unsigned integer: ").append(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)).append('\n')
                .append("Value as 8-bit signed integer: ").append(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0)).append('\n')
                .append("Value as 16-bit signed integer: ").append(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0)).append('\n')
                .append("Value as 32-bit signed integer: ").append(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0)).append('\n')
                .append("Value as 16-bit signed float: ").append(characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 0)).append('\n')
                .append("Value as 32-bit float: ").append(characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 0)).append('\n')
        );
    }

    /**
     * Drops empty messages and everything outside debug mode, so callers can log without checking
     * either.
     */
    private void DebugLog(@Nullable final CharSequence sMessage) {
        if (TextUtils.isEmpty(sMessage)) {
            return;
        }

        if (!bleSerialPort.isDebugMode()) {
            return;
        }

        Utils.DebugLog(TAG, sMessage);
    }

    /**
     * GATT callbacks catch their exceptions and pass them here, so they are reported through the
     * port instead of escaping into the Bluetooth stack's callback thread.
     */
    private void handleError(@NonNull final Throwable t) {
        if (this.bleSerialPort != null) {
            this.bleSerialPort.handleError(t);
        } else {
            t.printStackTrace();
        }
    }

    /**
     * Reads services from btGatt rather than from a callback argument, so connectAsync() must
     * already have stored it, and discovery must be complete. A missing service throws
     * NullPointerException and each missing characteristic throws IllegalStateException. Callers
     * send these to handleError, so the attempt stays unfinished and blockUntilConnected() waits
     * until its timeout.
     */
    private void getTelitCharacteristics() {
        BluetoothGattService serviceTIO = btGatt.getService(TelitUuid.Service.toUuid());
        if (serviceTIO == null) {
            throw new NullPointerException("Cannot obtain Telit Terminal IO service");
        }

        this.charRx = serviceTIO.getCharacteristic(TelitUuid.Rx.toUuid());
        this.charTx = serviceTIO.getCharacteristic(TelitUuid.Tx.toUuid());
        this.charRxCredits = serviceTIO.getCharacteristic(TelitUuid.RxCredits.toUuid());
        this.charTxCredits = serviceTIO.getCharacteristic(TelitUuid.TxCredits.toUuid());

        if (this.charRx == null) {
            throw new IllegalStateException("Cannot obtain RX characteristic");
        }

        if (this.charTx == null) {
            throw new IllegalStateException("Cannot obtain TX characteristic");
        }

        if (this.charRxCredits == null) {
            throw new IllegalStateException("Cannot obtain RX credits characteristic");
        }

        if (this.charTxCredits == null) {
            throw new IllegalStateException("Cannot obtain TX credits characteristic");
        }
    }

    /**
     * Handles the start and end of a link: on connect it begins setup, and on disconnect it either
     * reconnects or tears down. Exceptions from any branch go to handleError.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String s;
        try {
            s = gatt.getDevice().getAddress();

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    DebugLog("Connected to device " + s);

                    //cache GATT
                    List<BluetoothGattService> services = gatt.getServices();
                    // A cached GATT already holds its services, so discovery is skipped and setup
                    // starts here. Otherwise setup continues in onServicesDiscovered().
                    if (services != null && services.size() > 0) {
                        DebugLog("Services already found previously. Service count: " + services.size());

                        getTelitCharacteristics();
                        enableTelitTxCredits();
                    } else {
                        boolean result = gatt.discoverServices();
                        if (result)
                            DebugLog("Remote device service discovery has been started");
                        else
                            DebugLog("Remote device service discovery failed");
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    DebugLog("Disconnecting from device " + s);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    DebugLog("Connecting to device " + s);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    DebugLog("Disconnected from device " + s);

                    //Retry the connection if the connect operation has not finished yet
                    if (!bConnectOperationFinished) {
                        // While the attempt is unfinished, a drop is retried on the same
                        // BluetoothGatt. The method returns before close(), so that object stays
                        // usable. If the retry cannot start, the flags end the attempt, and
                        // blockUntilConnected() stops waiting and reports failure.
                        DebugLog("BLE disconnected state received, but connect operation didn't finish yet. Retrying connection");

                        boolean result = gatt.connect();
                        if (result) {
                            DebugLog("Connection retry operation started successfully");
                        } else {
                            DebugLog("Connection retry operation failed. Clearing flags");

                            btGatt = null;
                            bConnected = false;
                            bConnectOperationFinished = true;
                        }
                        return;
                    }

                    // A finished attempt reaches this path, including one ended by disconnect().
                    // close() releases the client, and the null btGatt makes later writes throw
                    // IOException.
                    DebugLog("Closing BluetoothGatt object and nullifying references");
                    gatt.close();
                    btGatt = null;

                    bConnected = false;
                    bConnectOperationFinished = true;
                    break;
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Looks up the characteristics whatever the status, so a failed discovery surfaces as the
     * lookup exception. Because the catch returns, enableTelitTxCredits() runs only after a
     * successful lookup.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog("Services discovered successfully");
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                DebugLog("Service discovery failed");
            }

            getTelitCharacteristics();
        } catch (Exception e) {
            handleError(e);
            return;
        }

        enableTelitTxCredits();
    }

    /**
     * Inherited method. Implements onCharacteristicRead(). Called after gatt.readCharacteristic().
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only logs the status and the value decoded as UTF-8. A null value makes the String
        // constructor throw, and that exception goes to handleError.
        TelitUuid char_uuid;

        try {
            char_uuid = TelitUuid.from(characteristic.getUuid());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog("onCharacteristicRead() OK: " + char_uuid + " " + "status: " + status);
            } else {
                DebugLog("onCharacteristicRead() error: " + char_uuid + " " + "status: " + status);
            }

            byte[] bytes = characteristic.getValue();

            DebugLog("Value read as UTF-8 string: " + new String(bytes, "UTF-8"));
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Inherited method. Implements onCharacteristicWrite(). Called after the characteristic is set into object and writeCharacteristic() method is executed.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        TelitUuid char_uuid;

        try {
            char_uuid = TelitUuid.from(characteristic.getUuid());

            // A failed write becomes an IOException so it reaches handleError like any other
            // error.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new IOException("onCharacteristicWrite() error: " + char_uuid + " status: " + status);
            }

            DebugLog("onCharacteristicWrite() OK: " + char_uuid + " status: " + status);

            // The credits write from sendCredits() is only logged here. The port is flagged
            // connected by onCharacteristicChanged(), not by this write.
            if (char_uuid == TelitUuid.RxCredits) {
                DebugLog("Credits characteristic written");
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Inherited method. Implements onCharacteristicChanged. It is executed after a characteristic with enabled notifications or indications has changed.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        TelitUuid char_uuid;
        try {
            char_uuid = TelitUuid.from(characteristic.getUuid());

            DebugLog("onCharacteristicChanged(): " + char_uuid);

            DebugLogBleValues(characteristic);

            // The first byte is the number of credits the remote grants (0 to 255). This handler
            // runs on every TX credits indication, but jsOnConnected fires only on the first one
            // per connection.
            if (char_uuid == TelitUuid.TxCredits) {
                //now it is safe to send over serial port
                nReceivedCredits = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                final boolean bWasConnected = bConnected;

                bConnected = true;
                // Marking the attempt finished ends the polling loop in blockUntilConnected(). The
                // return skips the TX branch below.
                bConnectOperationFinished = true;

                if (!bWasConnected && jsOnConnected != null) {
                    bleSerialPort.invokeCallback(jsOnConnected);
                }

                return;
            }

            if (char_uuid == TelitUuid.Tx) {
                // Here app should read what came from serial port and act.
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        TelitUuid descr_uuid = TelitUuid.from(descriptor.getUuid());

        if (status == BluetoothGatt.GATT_SUCCESS) {
            DebugLog("onDescriptorRead() OK: " + descr_uuid + " status: " + status);
        } else {
            DebugLog("onDescriptorRead() error: " + descr_uuid + " status: " + status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        try {
            TelitUuid descr_uuid = TelitUuid.from(descriptor.getUuid());

            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new IOException("onDescriptorWrite() error: " + descr_uuid + " status: " + status);
            }

            DebugLog("onDescriptorWrite() OK: " + descr_uuid + " status: " + status);

            // The written value tells which step completed. Only enableTelitTxCredits() writes the
            // indication value and only enableTelitTx() writes the notification value. Setup
            // therefore runs credits indication, then TX notification, then sendCredits(), and
            // each step starts from the previous step's completion.
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                enableTelitTx();
            } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                sendCredits();
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {

    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {

    }

    /**
     * Inherited method. Implements onReliableWriteCompleted(). Called after completing of calling executeReliableWrite().
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DebugLog("onReliableWriteCompleted() OK. Status: " + status);
        } else {
            DebugLog("onReliableWriteCompleted() error. Status: " + status);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    /**
     * First setup step. setCharacteristicNotification only enables delivery on this side; writing
     * the client configuration descriptor asks the remote to send indications. The next step
     * starts from onDescriptorWrite(), because the Android GATT client accepts one outstanding
     * operation at a time.
     */
    private void enableTelitTxCredits() {
        boolean request_result = btGatt.setCharacteristicNotification(this.charTxCredits, true);

        DebugLog("Enabling TX credits characteristic notification: " + request_result);

        //here the Cycling Credits are enabled and now the remote device can send us a notification for receiving
        BluetoothGattDescriptor descriptor = this.charTxCredits.getDescriptor(TelitUuid.TxAndTxCredits.toUuid());

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        request_result = btGatt.writeDescriptor(descriptor);

        DebugLog("Enabling remotely TX credits characteristic indication: " + request_result);
    }

    /**
     * Second setup step: the same pattern as enableTelitTxCredits(), but it enables notifications
     * on the TX characteristic.
     */
    private void enableTelitTx() {
        boolean request_result = btGatt.setCharacteristicNotification(this.charTx, true);

        DebugLog("Enabling TX characteristic notification: " + request_result);

        BluetoothGattDescriptor descriptor = this.charTx.getDescriptor(TelitUuid.TxAndTxCredits.toUuid());

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        request_result = btGatt.writeDescriptor(descriptor);

        DebugLog("Enabling remotely TX characteristic notification: " + request_result);
    }

    /**
     * Last setup step: grants the remote 25 credits by writing one byte to the RX credits
     * characteristic. The write completes in onCharacteristicWrite().
     */
    private void sendCredits() throws IOException {
        DebugLog("Sending 25 credits");
        doWriteUint8Internal(this.charRxCredits, 25);
    }

    /**
     * Returns the count from the most recent credits indication; nothing in this class lowers it
     * when data is written.
     */
    public int getReceivedCredits() {
        return nReceivedCredits;
    }

    /**
     * Throws IOException while btGatt is null. It first clears charTx's stored value, so
     * getCachedResponse() returns null until a new TX value arrives. It then stores the value as
     * one unsigned byte at offset 0 and queues the write, whose outcome arrives in
     * onCharacteristicWrite().
     */
    private void doWriteUint8Internal(@NonNull final BluetoothGattCharacteristic characteristic, final int value) throws IOException {
        if (btGatt == null) {
            throw new IOException("BLE device not connected");
        }

        //Clear the cached response of the TX characteristic
        charTx.setValue((byte[]) null);

        TelitUuid char_uuid = TelitUuid.from(characteristic.getUuid());

        DebugLog("writeUint8 for characteristic " + char_uuid);

        DebugLog("setValue(): " + characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0));

        //Writing the payload into Telit IO characteristic
        DebugLog("writeCharacteristic(): " + btGatt.writeCharacteristic(characteristic));
    }

    private void doWriteStringInternal(@NonNull final BluetoothGattCharacteristic characteristic, @Nullable final String payload) throws IOException {
        if (btGatt == null) {
            throw new IOException("BLE device not connected");
        }

        //Clear the cached response of the TX characteristic
        charTx.setValue((byte[]) null);

        TelitUuid char_uuid = TelitUuid.from(characteristic.getUuid());

        DebugLog("writeString for characteristic " + char_uuid);

        // The payload gets CRLF appended, is encoded as UTF-8 and is then forced to exactly 20
        // bytes. "AT" becomes A, T, CR, LF plus 16 zero bytes, while a 25-byte encoding keeps only
        // its first 20 bytes and loses the CRLF. A null payload is sent as the text "null".
        DebugLog("setValue(): " + characteristic.setValue(Arrays.copyOf((payload + "\r\n").getBytes("UTF-8"), 20))); //SETTING THE PAYLOAD THAT WILL BE TRANSMITTED

        //Writing the payload into Telit IO characteristic
        DebugLog("writeCharacteristic(): " + btGatt.writeCharacteristic(characteristic));
    }

    /**
     * Both public write methods target the RX characteristic.
     */
    public void writeUint8(final int value) throws IOException {
        doWriteUint8Internal(this.charRx, value);
    }

    public void writeString(@Nullable final String sValue) throws IOException {
        doWriteStringInternal(this.charRx, sValue);
    }

    /**
     * Decodes charTx's stored value from offset 0. It is null after a write until the remote sends
     * a new TX value.
     */
    public String getCachedResponse() {
        return charTx.getStringValue(0);
    }

    /**
     * Returns at once when already connected, so the new arguments and callback are ignored.
     * Otherwise it stores the arguments first, because the callbacks and the wait loop read them
     * from fields.
     */
    public void connect(@NonNull final String sMacAddress, final long nConnectTimeout, final boolean bAsync, final boolean bAutoConnect, @Nullable final Function _jsOnConnected) throws InterruptedException {
        if (this.bConnected) {
            DebugLog("Connect() has been invoked, but the device is already connected. Nothing to do.");
            return;
        }

        this.sMacAddress = sMacAddress;
        this.nConnectTimeout = nConnectTimeout;
        this.bAutoConnect = bAutoConnect;
        this.jsOnConnected = _jsOnConnected;

        if (bAsync) {
            connectAsync();
        } else {
            connectSync();
        }
    }

    /**
     * Forces the wait, since connectAsync() has just reset bConnectOperationFinished.
     */
    private void connectSync() throws InterruptedException {
        connectAsync();
        blockUntilConnected(true);
    }


    /**
     * Throws on the UI thread, on an empty address, or when no device or GATT client is obtained;
     * getRemoteDevice also rejects a malformed address. The flags are cleared before connectGatt
     * so a value left by an earlier connection cannot end the wait early.
     */
    private void connectAsync() {
        DebugLog("Initiating new BLE connection to device " + this.sMacAddress);

        if (Utils.isUiThread()) {
            throw new IllegalStateException("Connect() cannot be called from the UI thread");
        }

        if (TextUtils.isEmpty(this.sMacAddress)) {
            throw new IllegalArgumentException("Empty MAC address");
        }

        BluetoothDevice bluetoothDevice = this.btAdapter.getRemoteDevice(this.sMacAddress);
        if (bluetoothDevice == null) {
            throw new IllegalStateException("Cannot obtain bluetooth device with MAC address " + this.sMacAddress);
        }

        bConnected = false;
        bConnectOperationFinished = false;

        btGatt = bluetoothDevice.connectGatt(context, bAutoConnect, BleSerialPortTelitGattCallback.this);

        if (btGatt == null) {
            throw new IllegalStateException("Cannot obtain bluetooth GATT device with MAC address " + this.sMacAddress);
        }
    }

    /**
     * Unless bForce is set, it waits only while an attempt is unfinished. The loop polls every 50
     * ms until the attempt finishes or nConnectTimeout elapses, then sleeps a further 500 ms. With
     * a 3000 ms timeout and no answer, that is 60 polls and about 3.5 s in total. A zero timeout
     * skips the loop but not the 500 ms. Whatever ended the wait, it throws ConnectionException
     * unless bConnected is true.
     */
    public void blockUntilConnected(boolean bForce) throws InterruptedException {
        if (bForce || !bConnectOperationFinished) {
            final long nStep = 50, nConnectWaitStep = 500;
            long nWaitedTime = 0;
            while (!bConnectOperationFinished && nWaitedTime < nConnectTimeout) {
                TimeUnit.MILLISECONDS.sleep(nStep);
                nWaitedTime += nStep;
            }

            //wait for successfully obtaining credits
            TimeUnit.MILLISECONDS.sleep(nConnectWaitStep);
        }

        if (!bConnected) {
            throw new ConnectionException("BLE connection to device " + this.sMacAddress + " failed");
        }

    }

    /**
     * Marks the attempt finished first, so the STATE_DISCONNECTED event that follows closes the
     * client instead of reconnecting. bConnected is cleared only when that event arrives.
     */
    public void disconnect() {
        this.bConnectOperationFinished = true;
        if (this.btGatt != null) {
            DebugLog("Disconnecting from device " + this.btGatt.getDevice().getAddress());
            this.btGatt.disconnect();
        }
    }
}
