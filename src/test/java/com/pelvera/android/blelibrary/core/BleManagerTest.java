package com.pelvera.android.blelibrary.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.pelvera.android.blelibrary.core.callback.FailCallback;
import com.pelvera.android.script.ble.BleTelitManager;
import com.pelvera.android.script.ble.TelitUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Telit serial manager over Robolectric's GATT: connecting discovers the service and runs the
 * set-up requests (credit notifications and the credits write) before the connect request ends,
 * then reads and writes run one at a time, in order, through the request queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleManagerTest {
    private final List<String> events = new ArrayList<>();

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, TelitUuid uuid, int nProperties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid.toUuid(), nProperties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(BleManager.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID, 0));
        service.addCharacteristic(c);
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectThenReadAndWriteThroughTheQueue() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");

        BluetoothGattService service = new BluetoothGattService(TelitUuid.Service.toUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int nWrite = BluetoothGattCharacteristic.PROPERTY_WRITE;
        characteristic(service, TelitUuid.Rx, nWrite);
        BluetoothGattCharacteristic tx = characteristic(service, TelitUuid.Tx, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(service, TelitUuid.RxCredits, nWrite);
        characteristic(service, TelitUuid.TxCredits, BluetoothGattCharacteristic.PROPERTY_NOTIFY);

        BleTelitManager manager = new BleTelitManager(app);
        manager.connect(device).done(d -> events.add("ready")).fail((d, s) -> events.add("connect failed " + s)).enqueue();
        // Queued while connecting: runs only once the device is ready.
        tx.setValue("T=21.5".getBytes(StandardCharsets.UTF_8));
        manager.readCharacteristic(tx).with((d, data) -> events.add("read " + data.getStringValue(0))).enqueue();
        idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        assertTrue(events.isEmpty());

        shadowGatt.notifyConnection(device.getAddress());
        idle();
        assertEquals(Arrays.asList("ready", "read T=21.5"), events);
        assertTrue(manager.isReady());
        // The set-up wrote the credits (250); text goes to Rx with CRLF, padded to 20 bytes.
        assertArrayEquals(new byte[]{(byte) 250}, shadowGatt.getLatestWrittenBytes());
        manager.writeString("AT");
        idle();
        assertArrayEquals(Arrays.copyOf("AT\r\n".getBytes(StandardCharsets.UTF_8), 20), shadowGatt.getLatestWrittenBytes());

        // A read and a refused write queued together: each ends once, in order, and the queue goes on.
        tx.setValue("T=21.6".getBytes(StandardCharsets.UTF_8));
        manager.readCharacteristic(tx).with((d, data) -> events.add("read " + data.getStringValue(0))).done(d -> events.add("read done")).enqueue();
        shadowGatt.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        manager.writeCharacteristic(tx, null).fail((d, s) -> events.add("write failed " + s)).enqueue();
        manager.readCharacteristic(null).fail((d, s) -> events.add("null read " + s)).enqueue();
        idle();
        assertEquals(Arrays.asList("ready", "read T=21.5", "read T=21.6", "read done", "write failed " + FailCallback.REASON_REQUEST_FAILED,
                "null read " + FailCallback.REASON_NULL_ATTRIBUTE), events);

        // Notifications reach the callback set for the characteristic.
        manager.setNotificationCallback(tx).with((d, data) -> events.add("notified " + data.getStringValue(0)));
        shadowGatt.getGattCallback().onCharacteristicChanged(gatt, tx, "T=22".getBytes(StandardCharsets.UTF_8));
        idle();
        assertEquals("notified T=22", events.get(events.size() - 1));

        // The device goes away: the manager forgets the link and later requests fail at once.
        shadowGatt.notifyDisconnection(device.getAddress());
        idle();
        assertFalse(manager.isConnected());
        manager.readCharacteristic(tx).fail((d, s) -> events.add("after loss " + s)).enqueue();
        idle();
        assertEquals("after loss " + FailCallback.REASON_DEVICE_DISCONNECTED, events.get(events.size() - 1));

        // A device that does not answer fails the connect request when its time is up.
        manager.connect(device).timeout(5000).fail((d, s) -> events.add("connect failed " + s)).enqueue();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("connect failed " + FailCallback.REASON_TIMEOUT, events.get(events.size() - 1));
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());
    }
}
