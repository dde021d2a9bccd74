/*
 * Writes a byte array, or a slice of it, to an OutputStream when run.
 */
package com.pelvera.android.script.runnables;

import com.pelvera.android.threading.RunnableWithException;

import java.io.IOException;
import java.io.OutputStream;

public class SerialPortWriteRunnable extends RunnableWithException<Void> {
    private final OutputStream os;
    private final byte[] dataBuffer;
    private final int nOffset;
    private final int nLength;

    /**
     * Whole-array form uses offset 0 and the array's length, so a null array fails here rather
     * than at run.
     */
    public SerialPortWriteRunnable(OutputStream os, byte[] dataBuffer) {
        this.os = os;
        this.dataBuffer = dataBuffer;
        this.nOffset = 0;
        this.nLength = dataBuffer.length;
    }

    public SerialPortWriteRunnable(OutputStream os, byte[] dataBuffer, int nOffset, int nLength) {
        this.os = os;
        this.dataBuffer = dataBuffer;
        this.nOffset = nOffset;
        this.nLength = nLength;
    }

    /**
     * Offset and length reach OutputStream.write as given, which throws IndexOutOfBoundsException
     * when they fall outside the array.
     */
    @Override
    public void run() throws IOException {
        os.write(dataBuffer, nOffset, nLength);
    }
}
