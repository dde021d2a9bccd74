/*
 * Gives JavaScript an object whose on and off functions send the text "ON" or "OFF" to a Bluetooth
 * LE device given by address, and return the text it answers with. Each call first turns on the
 * adapter if needed and connects through this instance's BleTelitMinitsManager, retrying on
 * failure. It then enables indications on the credits characteristic and notifications on the TX
 * characteristic, writes the command, and polls the callback for up to five seconds before
 * disconnecting. The calling thread is blocked throughout by await and sleeps. VBScript access is
 * refused.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.script.ble.BleTelitMinitsManager;
import com.pelvera.android.script.callbacks.GetResponseMinitsCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

@ScriptAllowed
public class MinitsManager extends BaseFunction implements IRuntimeObject {
    /**
     * Found once per class by reflection. Here only on and off carry the annotation, so these are
     * the JavaScript functions this object exposes, under their Java names.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(
            MinitsManager.class, ScriptAllowed.class);
    private final Context context;
    private final IXoneApp appData;
    private final BluetoothAdapter btAdapter;
    private final BleTelitMinitsManager bleTelitMinitsManager;

    public MinitsManager(Context context, IXoneApp appData){
        // The application context is kept rather than the one passed in. It is reused for the
        // adapter, the BLE manager and any instance made by call.
        this.context = context.getApplicationContext();
        this.appData = appData;
        // May be null on hardware without Bluetooth; on and off check for that before any use.
        this.btAdapter = Utils.getNewBluetoothAdapterSafe(this.context);
        // There is one manager per instance, so every connection made by on and off on this object
        // goes through the same manager.
        this.bleTelitMinitsManager = new BleTelitMinitsManager(this.context);
        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable scriptable, Object[] objects){
        // Calling the object as a function yields a fresh instance with its own adapter and BLE
        // manager, rather than returning this one.
        return new MinitsManager(this.context, appData);
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "MinitsManager";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object Invoke(String s, int i, Object[] objects) throws Exception {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        return null;
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) throws XoneScriptException {
        return null;
    }

    private void addJavascriptFunctions(){
        if(lstScriptAllowedMethods.size() <= 0){
            return;
        }

        for (Method method : lstScriptAllowedMethods) {
            // Each wrapper binds its method to this instance, so a script call of on(address) runs
            // against this object's BLE manager.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }
    }

    @ScriptAllowed
    public String on(Object... arguments) throws InterruptedException, DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        final String METHOD_NAME = "On";
        // Exactly one argument, the device address, is required. It is converted to a string
        // before getRemoteDevice parses it.
        Utils.CheckIncorrectParamCount(METHOD_NAME, arguments, 1);
        final String sBtDevice = StringUtils.SafeToString(arguments[0]);
        final int retries = 10;
        int counter = 0;
        if (btAdapter == null)
            throw new IllegalStateException(METHOD_NAME + "(): Device does not have a bluetooth adapter");

        enableBluetooth(METHOD_NAME);

        final BluetoothDevice btDevice = btAdapter.getRemoteDevice(sBtDevice);

        // This connect already retries up to 10 times on RequestFailedException. The loop below
        // then connects once more through the same manager.
        connect(METHOD_NAME, btDevice, retries);


        // A RequestFailedException from this second connect restarts the loop, up to 10 attempts,
        // after which it is rethrown. Any other exception leaves the method.
        while (true) {
            try {

                bleTelitMinitsManager.connect(btDevice).await();
            }
            catch (RequestFailedException rEx) {
                rEx.printStackTrace();
                counter++;
                if (counter >= retries)
                    throw rEx;
                continue;
            }

            final BluetoothGattCharacteristic charCredits = bleTelitMinitsManager.getCharTxCredits();

            // Indications on the credits characteristic are enabled first. The TX callback is
            // registered before TX notifications are enabled, so replies reach mCallback as soon
            // as notifications start.
            bleTelitMinitsManager.enableIndications(charCredits).await();



            final BluetoothGattCharacteristic charTx = bleTelitMinitsManager.getCharTx();

            final GetResponseMinitsCallback mCallback = new GetResponseMinitsCallback();

            bleTelitMinitsManager.setNotificationCallback(charTx).with(mCallback);

            bleTelitMinitsManager.enableNotifications(charTx).await();

            bleTelitMinitsManager.refreshCredits().await();

            Thread.sleep(2000L);

            bleTelitMinitsManager.writeString("ON").await();

            // counter is reused here to count seconds of waiting for the reply, after its retry
            // use above.
            counter = 0;

            // Polls once a second for at most five seconds. If no reply arrives, the loop still
            // ends, and the empty or null response is returned after disconnecting.
            while (TextUtils.isEmpty(mCallback.getResponse()) && (counter < 5)) {
                TimeUnit.SECONDS.sleep(1);
                counter++;
            }

            bleTelitMinitsManager.disconnect().await();

            return mCallback.getResponse();
        }
    }

    @ScriptAllowed
    public String off(Object... arguments) throws InterruptedException, DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        final String METHOD_NAME = "Off";
        Utils.CheckIncorrectParamCount(METHOD_NAME, arguments, 1);
        final String sBtDevice = StringUtils.SafeToString(arguments[0]);
        final int retries = 10;
        int counter = 0;
        if (btAdapter == null)
            throw new IllegalStateException(METHOD_NAME + "(): Device does not have a bluetooth adapter");

        enableBluetooth(METHOD_NAME);

        final BluetoothDevice btDevice = btAdapter.getRemoteDevice(sBtDevice);

        connect(METHOD_NAME, btDevice, retries);

        // Unlike in on, this second connect is not retried, so a RequestFailedException here
        // leaves the method at once.
        bleTelitMinitsManager.connect(btDevice).await();

        final BluetoothGattCharacteristic charCredits = bleTelitMinitsManager.getCharTxCredits();

        bleTelitMinitsManager.enableIndications(charCredits).await();



        final BluetoothGattCharacteristic charTx = bleTelitMinitsManager.getCharTx();

        final GetResponseMinitsCallback mCallback = new GetResponseMinitsCallback();

        bleTelitMinitsManager.setNotificationCallback(charTx).with(mCallback);

        bleTelitMinitsManager.enableNotifications(charTx).await();

        bleTelitMinitsManager.refreshCredits().await();

        Thread.sleep(2000L);

        bleTelitMinitsManager.writeString("OFF").await();

        counter = 0;

        // This is the same five-second reply wait as in on. An empty response is returned as is.
        while(TextUtils.isEmpty(mCallback.getResponse()) && (counter < 5)) {
            TimeUnit.SECONDS.sleep(1);
            counter++;
        }

        bleTelitMinitsManager.disconnect().await();

        return mCallback.getResponse();
    }

    private void connect(String sMethod, BluetoothDevice btDevice, int retries) throws InterruptedException, DeviceDisconnectedException, InvalidRequestException, BluetoothDisabledException, RequestFailedException {
        // This guard makes the loop run at least once, so lastException is set whenever the final
        // throw is reached.
        if (retries <= 0)
            throw new IllegalArgumentException(sMethod + "(): Retries argument must be > 0");

        int counter = 0;

        RequestFailedException lastException = null;

        // Returns on the first successful connect. Each RequestFailedException uses one try; with
        // retries 10, the tenth failure ends the loop and is rethrown. Other exceptions from await
        // propagate without a retry.
        while (counter < retries) {
            try {
                bleTelitMinitsManager.connect(btDevice).await();

                return;
            }
            catch (RequestFailedException ex) {
                //Si falla, se reintenta otra vez
                counter++;
                lastException = ex;
            }
        }

        throw lastException;
    }

    private void enableBluetooth(String sMethod) throws InterruptedException {
        if (btAdapter == null) {
            throw new IllegalStateException(sMethod + "(): Device does not have a bluetooth adapter");
        } else if (!btAdapter.isEnabled()) {
            // A false result from enable means the request itself was refused, which is reported
            // at once instead of waiting.
            if (!btAdapter.enable()) {
                throw new IllegalStateException(sMethod + "(): Cannot enable bluetooth adapter");
            }
        }

        // Android's enable is asynchronous, so this waits in 250 ms steps, calling enable again
        // each time, until the adapter reports it is enabled.
        while (!btAdapter.isEnabled()) {
            Thread.sleep(250);
            btAdapter.enable();
        }
    }

}
