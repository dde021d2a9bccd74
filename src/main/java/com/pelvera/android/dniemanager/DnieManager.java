/*
 * Reads an electronic identity card either through NFC reader mode or through a USB smart-card
 * reader. It reports each phase through a DnieCallback and keeps the outcome in a DnieReadResult.
 * One instance from getInstance holds the CAN number, password, callback and flags that choose
 * which data groups and certificates to read, and these must be set before enableReader or
 * enableUsbReader starts a read. NFC reads arrive through onTagDiscovered. USB reads go through
 * onSmartCardReady, either directly or from UsbStatusReceiver once a reader is attached and
 * permitted. Certificates come from a KeyStore served by the DnieProvider that the constructor
 * installs.
 */
package com.pelvera.android.dniemanager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvera.android.dniemanager.card.DataGroup;
import com.pelvera.android.dniemanager.card.Dnie;
import com.pelvera.android.dniemanager.connections.DnieNfcConnection;
import com.pelvera.android.dniemanager.exceptions.InvalidDniePasswordException;
import com.pelvera.android.dniemanager.provider.DnieLoadStoreParameter;
import com.pelvera.android.dniemanager.provider.DnieProvider;
import com.pelvera.android.dniemanager.tools.DnieTools;
import com.pelvera.android.dniemanager.usb.UsbCcidConnection;

import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import xone.utils.IntentUtils;

/**
 * Esta es la clase básica que debe usar el desarrollador para leer el DNIe. La lectura del DNIe
 * puede realizarse por NFC o sobre un lector de tarjetas USB
 */
public final class DnieManager implements NfcAdapter.ReaderCallback {

    /**
     * A custom broadcast action used both in the permission PendingIntent and in the receiver's
     * filter, so the two must stay equal.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.dniemanager.USB_PERMISSION";
    private final Context context;
	/**
	 * Singleton created lazily by getInstance, so the configuration fields below persist between
	 * reads.
	 */
	private static DnieManager instance;
	/**
	 * Required whenever either certificate flag is set. It is cleared after an
	 * InvalidDniePasswordException, so a later certificate read fails at the start until a new
	 * password is set.
	 */
	private String sPassword;
	/**
	 * Passed only to the NFC connection; the USB path does not use it.
	 */
	private String sCanNumber;
	private boolean bReadEfcom;
	/**
	 * Controls three data groups at once: 1, 11 and 13.
	 */
	private boolean bReadProfileData;
	private boolean bReadUserImage;
	private boolean bReadSignatureImage;
	private boolean bReadAuthenticationCertificate;
	private boolean bReadSignatureCertificate;
    private DnieCallback callback;
	/**
	 * Weak so the singleton does not keep the activity alive; disableReader needs it to turn
	 * reader mode off.
	 */
	private WeakReference<Activity> weakReferenceActivity;
    /**
     * Replaced at the start of each read, before any data is fetched, so after a failure it holds
     * whatever was read up to that point.
     */
    private DnieReadResult dnieReadResult;

	/**
	 * Runs on the NFC reader-mode callback for each discovered tag and performs the whole read
	 * synchronously. Progress always reports 0 and 10, then 20 to 80 only for steps that are
	 * enabled and available, then 100. For example, with only the user image requested, the
	 * callback sees 0, 10, 30 and 100.
	 */
	@Override
	public void onTagDiscovered(Tag tag) {
        try {
            // Validation runs before any card I/O, so a missing password fails fast with
            // IllegalArgumentException, which the general catch passes to onDnieReadError.
            if ( (bReadAuthenticationCertificate || bReadSignatureCertificate) && TextUtils.isEmpty(sPassword)) {
                throw new IllegalArgumentException("Password cannot be null when reading user certificates");
            }

            if (callback == null) {
                throw new IllegalArgumentException("Callback argument cannot be null");
            }

            callback.onProgressUpdated(0, getString(R.string.dnie_establishing_secure_connection));

            DnieNfcConnection lConnection = new DnieNfcConnection(tag, sCanNumber);
            Dnie lDnie = new Dnie(lConnection);

            callback.onProgressUpdated(10, getString(R.string.dnie_reading_efcom));

            dnieReadResult = new DnieReadResult();

            if (bReadEfcom) {
                dnieReadResult.setEfcom(lDnie.getEfcom());
            }

            // Each data group is read only if it is requested and the card reports it as
            // available, so missing groups are left unset in the result without raising an error.
            if (bReadProfileData && lDnie.isDataGroupAvailable(DataGroup.DataGroup1)) {
                callback.onProgressUpdated(20, getString(R.string.dnie_reading_user_data));
                dnieReadResult.setDataGroup1(lDnie.getDataGroup1());
            }

            if (bReadUserImage && lDnie.isDataGroupAvailable(DataGroup.DataGroup2)) {
                callback.onProgressUpdated(30, getString(R.string.dnie_reading_user_photo));
                dnieReadResult.setDataGroup2(lDnie.getDataGroup2());
            }

            if (bReadSignatureImage && lDnie.isDataGroupAvailable(DataGroup.DataGroup7)) {
                callback.onProgressUpdated(40, getString(R.string.dnie_reading_user_signature));
                dnieReadResult.setDataGroup7(lDnie.getDataGroup7());
            }

            // Groups 11 and 13 share the profile flag with group 1.
            if (bReadProfileData && lDnie.isDataGroupAvailable(DataGroup.DataGroup11)) {
                callback.onProgressUpdated(50, getString(R.string.dnie_reading_secondary_user_data));
                dnieReadResult.setDataGroup11(lDnie.getDataGroup11());
            }

            if (bReadProfileData && lDnie.isDataGroupAvailable(DataGroup.DataGroup13)) {
                callback.onProgressUpdated(60, getString(R.string.dnie_reading_extra_user_data));
                dnieReadResult.setDataGroup13(lDnie.getDataGroup13());
            }

            if (bReadAuthenticationCertificate || bReadSignatureCertificate) {
                // The password is given to the Dnie before the KeyStore is loaded from it, and the
                // keys are then fetched with a null key password.
                lDnie.setPassword(sPassword);
                // Looked up by provider name, which relies on the constructor having installed
                // DnieProvider.
                KeyStore lKeyStore = KeyStore.getInstance("DnieKeyStore", "DnieProvider");
                lKeyStore.load(new DnieLoadStoreParameter(lDnie));

                if (bReadAuthenticationCertificate) {
                    callback.onProgressUpdated(70, getString(R.string.dnie_reading_authentication_certificate));
                    dnieReadResult.setAuthenticationPublicKey((PublicKey) lKeyStore.getKey("AuthenticationPublicKey", null));
                    dnieReadResult.setAuthenticationPrivateKey((PrivateKey) lKeyStore.getKey("KprivAutenticacion", null));
                    dnieReadResult.setAuthenticationCertificate((X509Certificate) lKeyStore.getCertificate("CertAutenticacion"));
                    dnieReadResult.setAuthenticationCertificateChain((X509Certificate[]) lKeyStore.getCertificateChain("CertAutenticacion"));
                }

                if (bReadSignatureCertificate) {
                    callback.onProgressUpdated(80, getString(R.string.dnie_reading_signature_certificate));
                    dnieReadResult.setSignaturePublicKey((PublicKey) lKeyStore.getKey("SignaturePublicKey", null));
                    dnieReadResult.setSignaturePrivateKey((PrivateKey) lKeyStore.getKey("KprivFirmaDigital", null));
                    dnieReadResult.setSignatureCertificate((X509Certificate) lKeyStore.getCertificate("CertFirmaDigital"));
                    dnieReadResult.setSignatureCertificateChain((X509Certificate[]) lKeyStore.getCertificateChain("CertFirmaDigital"));
                }
            }

            callback.onProgressUpdated(100, getString(R.string.dnie_finished));
            callback.onDnieRead(dnieReadResult);
        } catch (InvalidDniePasswordException lInvalidDniePasswordException) {
            // Forgetting the rejected password makes the caller supply a new one before another
            // certificate read, instead of the next tag reusing it.
            sPassword = null;
            this.callback.onDnieReadError(lInvalidDniePasswordException);
        } catch (Exception e) {
            // Any other failure, including the validation errors above, goes to onDnieReadError,
            // and the partial dnieReadResult stays available.
            this.callback.onDnieReadError(e);
        }
	}

    /**
     * A single receiver instance, registered by enableUsbReader and unregistered by itself after a
     * read attempt, so the permission answer reaches the same object that asked for it.
     */
    final UsbStatusReceiver usbReceiver = new UsbStatusReceiver();

    /**
     * Runs the same read sequence and progress scale as onTagDiscovered, but over a USB CCID
     * connection to the given reader.
     */
    public void onSmartCardReady(UsbDevice aUsbDevice) {
        try {
            if ( (bReadAuthenticationCertificate || bReadSignatureCertificate) && TextUtils.isEmpty(sPassword)) {
                throw new IllegalArgumentException("Password cannot be null when reading user certificates");
            }

            if (callback == null) {
                throw new IllegalArgumentException("Callback argument cannot be null");
            }

            callback.onProgressUpdated(0, getString(R.string.dnie_establishing_secure_connection));

            UsbCcidConnection connection = new UsbCcidConnection(getUsbManager(), aUsbDevice);
            Dnie lDnie = new Dnie(connection);

            callback.onProgressUpdated(10, getString(R.string.dnie_reading_efcom));

            dnieReadResult = new DnieReadResult();

            if (bReadEfcom) {
                dnieReadResult.setEfcom(lDnie.getEfcom());
            }

            if (bReadProfileData && lDnie.isDataGroupAvailable(DataGroup.DataGroup1)) {
                callback.onProgressUpdated(20, getString(R.string.dnie_reading_user_data));
                dnieReadResult.setDataGroup1(lDnie.getDataGroup1());
            }

            if (bReadUserImage && lDnie.isDataGroupAvailable(DataGroup.DataGroup2)) {
                callback.onProgressUpdated(30, getString(R.string.dnie_reading_user_photo));
                dnieReadResult.setDataGroup2(lDnie.getDataGroup2());
            }

            if (bReadSignatureImage && lDnie.isDataGroupAvailable(DataGroup.DataGroup7)) {
                callback.onProgressUpdated(40, getString(R.string.dnie_reading_user_signature));
                dnieReadResult.setDataGroup7(lDnie.getDataGroup7());
            }

            if (bReadProfileData && lDnie.isDataGroupAvailable(DataGroup.DataGroup11)) {
                callback.onProgressUpdated(50, getString(R.string.dnie_reading_secondary_user_data));
                dnieReadResult.setDataGroup11(lDnie.getDataGroup11());
            }

            if (bReadProfileData && lDnie.isDataGroupAvailable(DataGroup.DataGroup13)) {
                callback.onProgressUpdated(60, getString(R.string.dnie_reading_extra_user_data));
                dnieReadResult.setDataGroup13(lDnie.getDataGroup13());
            }

            if (bReadAuthenticationCertificate || bReadSignatureCertificate) {
                lDnie.setPassword(sPassword);
                KeyStore lKeyStore = KeyStore.getInstance("DnieKeyStore", "DnieProvider");
                lKeyStore.load(new DnieLoadStoreParameter(lDnie));

                if (bReadAuthenticationCertificate) {
                    callback.onProgressUpdated(70, getString(R.string.dnie_reading_authentication_certificate));
                    dnieReadResult.setAuthenticationPublicKey((PublicKey) lKeyStore.getKey("AuthenticationPublicKey", null));
                    dnieReadResult.setAuthenticationPrivateKey((PrivateKey) lKeyStore.getKey("KprivAutenticacion", null));
                    dnieReadResult.setAuthenticationCertificate((X509Certificate) lKeyStore.getCertificate("CertAutenticacion"));
                    dnieReadResult.setAuthenticationCertificateChain((X509Certificate[]) lKeyStore.getCertificateChain("CertAutenticacion"));
                }

                if (bReadSignatureCertificate) {
                    callback.onProgressUpdated(80, getString(R.string.dnie_reading_signature_certificate));
                    dnieReadResult.setSignaturePublicKey((PublicKey) lKeyStore.getKey("SignaturePublicKey", null));
                    dnieReadResult.setSignaturePrivateKey((PrivateKey) lKeyStore.getKey("KprivFirmaDigital", null));
                    dnieReadResult.setSignatureCertificate((X509Certificate) lKeyStore.getCertificate("CertFirmaDigital"));
                    dnieReadResult.setSignatureCertificateChain((X509Certificate[]) lKeyStore.getCertificateChain("CertFirmaDigital"));
                }
            }

            callback.onProgressUpdated(100, getString(R.string.dnie_finished));
            callback.onDnieRead(dnieReadResult);
        } catch (InvalidDniePasswordException lInvalidDniePasswordException) {
            sPassword = null;
            this.callback.onDnieReadError(lInvalidDniePasswordException);
        } catch (Exception e) {
            this.callback.onDnieReadError(e);
        }
    }

    @SuppressWarnings({ "WeakerAccess", "DefaultLocale" })
    class UsbStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent aIntent) {
            // Intents without an action are ignored before the device is inspected.
            String sAction = IntentUtils.SafeGetAction(aIntent);
            if (TextUtils.isEmpty(sAction)) {
                DnieTools.DebugLog("Empty action received");
                return;
            }

            // Null when the intent carries no UsbDevice or the device is not a card reader; both
            // actions below rely on this check.
            UsbDevice lSmartCardReaderDevice = DnieManager.getSmartCardReaderDevice(aIntent);

            switch (sAction) {
                case ACTION_USB_PERMISSION:
                    if (lSmartCardReaderDevice == null) {
                        DnieTools.DebugLog("Connected USB device is not a smartcard reader");
                        break;
                    }

                    // A denied permission leaves the receiver registered, so a later attach or
                    // permission broadcast can still start a read.
                    if (IntentUtils.SafeGetBoolean(aIntent, UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        try {
                            onSmartCardReady(lSmartCardReaderDevice);
                        } finally {
                            // Unregistered in a finally block so the receiver is removed even if
                            // the read throws, which stops further attach events from starting
                            // another read.
                            context.unregisterReceiver(usbReceiver);
                        }
                    } else {
                        DnieTools.DebugLog("Permission to access USB device not granted");
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    if (lSmartCardReaderDevice == null) {
                        DnieTools.DebugLog("Connected USB device is not a smartcard reader");
                        break;
                    }

                    DnieTools.DebugLog("Found a smartcard reader");

                    UsbManager lUsbManager = getUsbManager();
                    // When permission is already held, the read starts at once. Otherwise a
                    // permission request is sent, and its answer returns to this receiver as
                    // ACTION_USB_PERMISSION.
                    if (lUsbManager.hasPermission(lSmartCardReaderDevice)) {
                        try {
                            onSmartCardReady(lSmartCardReaderDevice);
                        } finally {
                            context.unregisterReceiver(usbReceiver);
                        }

                        break;
                    }

                    requestUsbPermission(lSmartCardReaderDevice);
                    break;
                default:
                    DnieTools.DebugLog("Unknown action received: " + sAction);
            }
        }
    }

    /**
     * Throws UnsupportedOperationException instead of returning null when the device has no USB
     * service, so every USB entry point fails in the same way.
     */
    UsbManager getUsbManager() {
        Object lService = context.getSystemService(Context.USB_SERVICE);
        if (!(lService instanceof UsbManager)) {
            throw new UnsupportedOperationException("USB manager not found");
        }

        return (UsbManager) lService;
    }

	/**
	 * Private so that instances come only from getInstance.
	 */
	private DnieManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        // Keeps the application context so the long-lived singleton does not hold on to an
        // activity passed in.
        this.context = context.getApplicationContext();

        Provider lProvider = Security.getProvider("DnieProvider");
        if (lProvider == null) {
            // Inserted at position 1, the most preferred slot, then looked up again to confirm the
            // install took effect.
            Security.insertProviderAt(new DnieProvider(), 1);
            lProvider = Security.getProvider("DnieProvider");
            if (lProvider == null) {
                throw new IllegalStateException("Failure installing DnieProvider");
            }
        }

        // Another provider registered under the same name would make the KeyStore lookup in the
        // read methods use a different implementation, so construction fails instead.
        if (!(lProvider instanceof DnieProvider)) {
            throw new IllegalStateException("Installed provider not an instace of DnieProvider");
        }
	}

    private String getString(int aResId) {
        return this.context.getString(aResId);
    }

	/**
	 * Not synchronized. The context argument matters only on the first call; later calls return
	 * the existing instance and ignore it.
	 */
	public static final DnieManager getInstance(Context context) {
        if (instance == null) {
            instance = new DnieManager(context);
        }

        return instance;
	}

	/**
	 * Each setter stores an option for the next read and returns this so calls can be chained;
	 * nothing is validated until a read starts.
	 */
	public DnieManager setCanNumber(String aCanNumber) {
		sCanNumber = aCanNumber;
		return this;
	}

	public DnieManager setPassword(String aPassword) {
		sPassword = aPassword;
		return this;
	}

	public DnieManager setReadEfcom(boolean aReadEfcom) {
		bReadEfcom = aReadEfcom;
		return this;
	}

	public DnieManager setReadProfileData(boolean aReadProfileData) {
		bReadProfileData = aReadProfileData;
		return this;
	}

	public DnieManager setReadUserImage(boolean aReadUserImage) {
		bReadUserImage = aReadUserImage;
		return this;
	}

	public DnieManager setReadSignatureImage(boolean aReadSignatureImage) {
		bReadSignatureImage = aReadSignatureImage;
		return this;
	}

	public DnieManager setReadAuthenticationCertificate(boolean aReadAuthenticationCertificate) {
		bReadAuthenticationCertificate = aReadAuthenticationCertificate;
		return this;
	}

	public DnieManager setReadSignatureCertificate(boolean aReadSignatureCertificate) {
		bReadSignatureCertificate = aReadSignatureCertificate;
		return this;
	}

	public DnieManager setCallback(DnieCallback aCallback) {
        callback = aCallback;
		return this;
	}

	/**
	 * Enables NFC reader mode on the activity with this object as the tag callback; disableReader
	 * turns it off again.
	 */
	public DnieManager enableReader(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity argument cannot be null");
        }

        weakReferenceActivity = new WeakReference<>(activity);

        NfcAdapter lNfcAdapter = getNfcAdapter();
        // Clearing the NDEF push message and its callback stops the activity from offering its own
        // NFC push while reading.
        lNfcAdapter.setNdefPushMessage(null, activity);
        lNfcAdapter.setNdefPushMessageCallback(null, activity);

        // Read NFC-B tags without looking for NDEF content
        int readerFlags = NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
        Bundle options = new Bundle();
        // The system checks tag presence every 250 milliseconds, as set through the reader-mode
        // options.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
        lNfcAdapter.enableReaderMode(activity, this, readerFlags, options);
		return this;
	}

    /**
     * There are three outcomes. With no reader attached, the receiver waits for an attach
     * broadcast. With a permitted reader, the read runs synchronously here. With an unpermitted
     * reader, the receiver is registered first and then permission is requested, so the answer is
     * not missed.
     */
    public DnieManager enableUsbReader() {
        UsbManager lUsbManager = getUsbManager();

        UsbDevice lSmartCardReaderDevice = getConnectedSmartCardReaderDevice();
        if (lSmartCardReaderDevice == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

            context.registerReceiver(usbReceiver, filter);
            return this;
        }

        if (lUsbManager.hasPermission(lSmartCardReaderDevice)) {
            onSmartCardReady(lSmartCardReaderDevice);
            return this;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        // Registration comes before requestUsbPermission so that the permission broadcast has a
        // receiver.
        context.registerReceiver(usbReceiver, filter);
        requestUsbPermission(lSmartCardReaderDevice);
        return this;
    }

	/**
	 * Turns off only NFC reader mode, and does nothing when no activity was recorded, it was
	 * collected, or it is already destroyed; the USB receiver is left as it is.
	 */
	public DnieManager disableReader() {
        Activity lActivity = weakReferenceActivity != null ? weakReferenceActivity.get() : null;
        if (lActivity != null && !lActivity.isDestroyed()) {
            getNfcAdapter().disableReaderMode(lActivity);
        }
        return this;
	}

	private NfcAdapter getNfcAdapter() {
        NfcAdapter lNfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (lNfcAdapter == null) {
            throw new UnsupportedOperationException("NFC adapter not found");
        }

		return lNfcAdapter;
	}

    /**
     * Replaces the WebView's current client with a DnieWebViewClient that wraps it, and returns
     * the same WebView.
     */
    public WebView wrap(WebView aWebView) {
        if (aWebView == null) {
            throw new IllegalArgumentException("WebView argument cannot be null");
        }

        aWebView.setWebViewClient(wrap(aWebView.getWebViewClient()));
        return aWebView;
    }

    /**
     * Each call creates a new wrapper around the given client and this manager.
     */
    public WebViewClient wrap(WebViewClient aWebViewClient) {
        return new DnieWebViewClient(this, aWebViewClient);
    }

    /**
     * The result of the latest read, null before any read, and possibly partial when the last read
     * failed.
     */
    public DnieReadResult getDnieReadResult() {
        return dnieReadResult;
    }

    /**
     * Returns the first attached device that DnieTools accepts as a card reader, in the map's
     * iteration order, or null if there is none.
     */
    private UsbDevice getConnectedSmartCardReaderDevice() {
        UsbManager usbManager = getUsbManager();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        if (deviceList.isEmpty()) {
            return null;
        }

        for (UsbDevice currentDevice : deviceList.values()) {
            if (!DnieTools.isCardReader(currentDevice)) {
                continue;
            }

            return currentDevice;
        }

        return null;
    }

    /**
     * Static so the receiver can call it. Returns null when EXTRA_DEVICE is missing, is not a
     * UsbDevice, or is not a card reader.
     */
    static UsbDevice getSmartCardReaderDevice(Intent intent) {
        Parcelable lUsbDeviceObject = IntentUtils.SafeGetParcelable(intent, UsbManager.EXTRA_DEVICE, null);
        if (!(lUsbDeviceObject instanceof  UsbDevice)) {
            return null;
        }

        UsbDevice lConnectedUsbDevice = (UsbDevice) lUsbDeviceObject;
        if (!DnieTools.isCardReader(lConnectedUsbDevice)) {
            return null;
        }

        return lConnectedUsbDevice;
    }

    /**
     * The system shows a permission dialog and sends the answer as an ACTION_USB_PERMISSION
     * broadcast through this PendingIntent, carrying the device and the granted flag that
     * UsbStatusReceiver reads.
     */
    void requestUsbPermission(UsbDevice currentDevice) {
        UsbManager lUsbManager = getUsbManager();

        lUsbManager.requestPermission(currentDevice,
                PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION), 0));
    }

    @Override
    public String toString() {
        return "DnieManager NFC object";
    }
}
