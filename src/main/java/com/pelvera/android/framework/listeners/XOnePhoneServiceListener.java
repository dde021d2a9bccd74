package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.pelvera.android.framework.xoneApp;

/**
 * Keeps the last mobile service state reported by the system. One instance per process.
 */
public class XOnePhoneServiceListener extends PhoneStateListener {

    private static volatile XOnePhoneServiceListener instance;

    private volatile ServiceState serviceState;

    private XOnePhoneServiceListener() {
        super();
        serviceState = new ServiceState();
        serviceState.setStateOutOfService();
    }

    /**
     * Created and registered on first use; null when there is no application or telephony.
     */
    public static XOnePhoneServiceListener getInstance() {
        if (instance != null)
            return instance;
        synchronized (XOnePhoneServiceListener.class) {
            if (instance != null)
                return instance;
            final xoneApp app = xoneApp.get();
            if (app == null)
                return null;
            final TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null)
                return null;
            final XOnePhoneServiceListener listener;
            if (Looper.myLooper() == null) {
                // A PhoneStateListener must be created on a thread with a looper.
                final XOnePhoneServiceListener[] holder = new XOnePhoneServiceListener[1];
                Handler mainHandler = new Handler(Looper.getMainLooper());
                final Object lock = new Object();
                synchronized (lock) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                holder[0] = new XOnePhoneServiceListener();
                                lock.notifyAll();
                            }
                        }
                    });
                    try {
                        while (holder[0] == null)
                            lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
                listener = holder[0];
            } else {
                listener = new XOnePhoneServiceListener();
            }
            try {
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            instance = listener;
            return instance;
        }
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        this.serviceState = serviceState;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }
}
