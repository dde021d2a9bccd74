/*
 * Describes an app's setup to callers: context, name, file and database locations, transport mode,
 * replica address, license, frequency and port, a timeout, and a logon step. The long throws
 * clause on doLogon makes callers handle cipher, I/O and concurrency failures, or declare them.
 */
package com.pelvera.interfaces;

import android.content.Context;

import com.pelvera.data.TransportMode;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface IAppDescriptor {
    boolean doLogon() throws NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException,
            BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException, ExecutionException, InterruptedException;
    Context getContext();

    String getAppName();

    File getFiles();

    String getFilesPath();

    String getDatabase();

    TransportMode getTransportMode();

    /**
     * Returns an array, so more than one replica address can be supplied; callers should not
     * assume exactly one entry.
     */
    String[] getReplicaAddress();

    String getReplicaLicense();

    int getReplicaFrequency();

    int getReplicaPort();

    int getTimeout();
}
