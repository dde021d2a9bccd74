/*
 * Declares the lifecycle and messaging of a hotswap server transport: starting and stopping,
 * secure or insecure listening, sending HotswapMessage objects and closing the client socket. It
 * also gives access to the app, Android Context, resources and the HotswapServer behind it.
 * Methods returning HotswapServerTransport allow chained calls.
 */
package com.pelvera.interfaces;

import android.content.Context;
import android.content.res.Resources;

import com.pelvera.absclass.HotswapMessage;

import java.io.IOException;

import org.json.JSONException;

public interface HotswapServerTransport {

    /**
     * Interface fields are implicitly public static final.
     */
    int DEFAULT_PORT = 8443;

    HotswapServer      getImplementation  ();
    void               regenerateCertificates(KeyStoreLocation keyStoreLocation)             throws Exception;
    HotswapServerTransport   start         ()                                                throws Exception;
    IXoneAndroidApp           getApp         ();
    Context            getContext     ();
    Resources          getResources   ();
    CharSequence       getText        (int nId);
    int                getPort        ();
    HotswapServerTransport   listenInsecure()                                                throws Exception;
    HotswapServerTransport   listenSecure  ()                                                throws Exception;
    boolean            isStarted      ();
    boolean            isClientConnected();
    HotswapServerTransport   send          (HotswapMessage hotswapMessage) throws IOException, JSONException;
    /**
     * Unlike send, this declares no checked exceptions, so callers need not catch IOException or
     * JSONException.
     */
    HotswapServerTransport   sendSafe      (HotswapMessage hotswapMessage);
    HotswapServerTransport   close         ();
    HotswapServerTransport   closeClientSocket ();
    HotswapServerTransport   stop          ();

    /**
     * Passed to regenerateCertificates to choose where the key store lives.
     */
    enum KeyStoreLocation {
        AndroidKeyStore,
        FrameworkKeyStore,
        CloudKeyStore,
        ExternalKeyStore
    }
}
