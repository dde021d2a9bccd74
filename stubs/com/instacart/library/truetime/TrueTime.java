/*
 * Stand-in for instacart TrueTime (com.instacart.library.truetime): not the vendor's code. Only the
 * members this app calls. initialize() asks the NTP host once (plain SNTP over UDP port 123) and
 * keeps the clock offset; now() is the device clock corrected by that offset.
 */
package com.instacart.library.truetime;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int TIMEOUT_MS = 30000;
    /** Seconds from 1900-01-01 (NTP era) to 1970-01-01. */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private static final TrueTime INSTANCE = new TrueTime();
    private static volatile boolean bInitialized;
    private static volatile long nClockOffset;

    private String sNtpHost = "time.google.com";

    public static TrueTime build() {
        return INSTANCE;
    }

    public synchronized TrueTime withNtpHost(String sNtpHost) {
        this.sNtpHost = sNtpHost;
        return this;
    }

    public static boolean isInitialized() {
        return bInitialized;
    }

    /**
     * Blocks on the network; call off the main thread.
     */
    public void initialize() throws IOException {
        final String sHost;
        synchronized (this) {
            sHost = sNtpHost;
        }

        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress address = InetAddress.getByName(sHost);

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // LI = 0, VN = 3, Mode = 3 (client)
            buffer[0] = 0x1B;
            long nRequestTime = System.currentTimeMillis();
            writeTimestamp(buffer, 40, nRequestTime);

            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long nResponseTime = System.currentTimeMillis();

            long nOriginate = readTimestamp(buffer, 24);
            long nReceive = readTimestamp(buffer, 32);
            long nTransmit = readTimestamp(buffer, 40);
            if (nTransmit == 0) {
                throw new IOException("Invalid answer from NTP host " + sHost);
            }

            // Standard SNTP offset: ((T2 - T1) + (T3 - T4)) / 2
            nClockOffset = ((nReceive - nOriginate) + (nTransmit - nResponseTime)) / 2;
            bInitialized = true;
        } finally {
            socket.close();
        }
    }

    public static Date now() {
        if (!bInitialized) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(System.currentTimeMillis() + nClockOffset);
    }

    private static long readTimestamp(byte[] buffer, int nOffset) {
        long nSeconds = read32(buffer, nOffset);
        long nFraction = read32(buffer, nOffset + 4);
        return (nSeconds - OFFSET_1900_TO_1970) * 1000 + (nFraction * 1000L) / 0x100000000L;
    }

    private static long read32(byte[] buffer, int nOffset) {
        return ((long) (buffer[nOffset] & 0xFF) << 24) | ((buffer[nOffset + 1] & 0xFF) << 16)
                | ((buffer[nOffset + 2] & 0xFF) << 8) | (buffer[nOffset + 3] & 0xFF);
    }

    private static void writeTimestamp(byte[] buffer, int nOffset, long nTimeMillis) {
        long nSeconds = nTimeMillis / 1000 + OFFSET_1900_TO_1970;
        long nFraction = (nTimeMillis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[nOffset + i] = (byte) (nSeconds & 0xFF);
            nSeconds >>= 8;
            buffer[nOffset + 4 + i] = (byte) (nFraction & 0xFF);
            nFraction >>= 8;
        }
    }
}
