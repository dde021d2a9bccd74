package com.pelvera.android.script.runnables;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class SerialPortReadRunnableTest {

    @Test(timeout = 5000)
    public void readAllWithNothingWaitingReturnsWhatArrivesOnALiveStream() throws Exception {
        // A serial line: nothing is waiting at first, then "ok" arrives, and the stream never ends.
        InputStream is = new InputStream() {
            private final byte[] data = "ok".getBytes();
            private int nPos = -1;

            @Override
            public int available() {
                return nPos < 0 ? 0 : data.length - nPos;
            }

            @Override
            public int read() throws InterruptedIOException {
                nPos = Math.max(nPos, 0);
                if (nPos < data.length) return data[nPos++];
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                return -1;
            }
        };
        SerialPortReadRunnable runnable = new SerialPortReadRunnable(is, -1);
        runnable.run();
        assertEquals("ok", runnable.getResultString());
    }

    @Test
    public void readOfMoreThanArrivedReturnsOnlyTheArrivedBytes() throws Exception {
        SerialPortReadRunnable runnable = new SerialPortReadRunnable(new ByteArrayInputStream("ok".getBytes()), 4);
        runnable.run();
        assertEquals("ok", runnable.getResultString());
    }
}
