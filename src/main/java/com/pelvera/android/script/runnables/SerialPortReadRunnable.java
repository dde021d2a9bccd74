/*
 * Reads bytes from an input stream once per run and holds them for retrieval as raw bytes or text.
 * A size of -1 takes whatever is waiting, blocking for one byte when nothing is; a positive size
 * reads up to that many bytes in a single call. Callers run the task first, then use the getters,
 * which return empty values until a result exists.
 */
package com.pelvera.android.script.runnables;

import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import xone.utils.ByteArrayBuffer;

public class SerialPortReadRunnable extends RunnableWithException<Void> {
    private final InputStream is;
    private final int nSize;
    private byte[] resultBuffer;

    public SerialPortReadRunnable(InputStream is, int nSize) {
        this.is = is;
        this.nSize = nSize;

        // Only -1 or a positive count passes; -1 selects the read-what-is-available mode in run.
        if (nSize == 0) throw new IllegalArgumentException("Size cannot be 0");
        if (nSize < -1) throw new IllegalArgumentException("Size must be -1 or greater than zero");
    }

    @Override
    public void run() throws IOException {
        if (nSize == -1) {
            int nAvailable = is.available();
            if (nAvailable <= 0) {
                int nTempReadValue;
                ByteArrayBuffer b = new ByteArrayBuffer(0);

                // Nothing waiting yet: block for the first byte, then take what has arrived with
                // it. A live serial stream never reaches its end.
                while ((nTempReadValue = is.read()) != -1) {
                    b.append(nTempReadValue);
                    if (is.available() <= 0) break;
                }
                resultBuffer = b.toByteArray();
            } else {
                resultBuffer = new byte[nAvailable];
                if (is.read(resultBuffer) == -1) {
                    Utils.DebugLog("XOneAndroidFramework",
                            "BluetoothSerialPort.ReadRunnable(): End of input stream reached");
                }
            }
        } else {
            // One read may return fewer than nSize bytes: nSize 64 with 10 bytes waiting gives
            // nRead 10, trimmed below to 10; end of stream gives -1, trimmed to empty.
            resultBuffer = new byte[nSize];
            int nRead = is.read(resultBuffer);
            if (nRead == -1) {
                Utils.DebugLog("XOneAndroidFramework",
                        "BluetoothSerialPort.ReadRunnable(): End of input stream reached");
            }
            // Only the bytes that arrived, not the buffer's unfilled zeros.
            resultBuffer = Arrays.copyOf(resultBuffer, Math.max(nRead, 0));
        }
    }

    public String getResultString() {
        if (resultBuffer == null || resultBuffer.length <= 0) return "";
        else return new String(resultBuffer);
    }

    public byte[] getResultBuffer() {
        // Before run, callers get an empty array instead of null.
        if (resultBuffer == null) return new byte[0];
        else return resultBuffer;
    }

}
