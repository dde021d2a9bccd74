package com.pelvera.android.framework.callables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.script.runtimeobjects.DemoAppScripts;
import com.pelvera.interfaces.BarcodeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Function;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneDataObject;

/**
 * A barcode generated with ZXing and shown to the camera turned by 90 degrees is decoded from the
 * preview frame (after the frame is rotated) and reported to the script's onCodeScanned function;
 * a code the script accepted is not reported again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DemoApp.App.class)
public class ScanCallableTest extends DemoAppScripts {

    @Test
    public void generatedBarcodeIsDecodedBackFromARotatedFrame() throws Exception {
        // Preview frame (luminance plane) with the code's bars lying horizontally.
        final int nSize = 400;
        byte[] frame = frameWithCode(nSize, nSize, 160);

        Function onCodeScanned = (Function) DemoApp.run(appData, "javascript",
                "var n = 0;\n"
                + "(function (e) { n++; appData.setGlobalMacro('##CODE##', n + ':' + e.code + '|' + e.format); return n > 1; });");
        XOneCameraView view = new XOneCameraView(app);
        XoneDataObject customer = appData.GetCollection("Clientes").CreateObject();
        CopyOnWriteArrayList<BarcodeData> accepted = new CopyOnWriteArrayList<>();

        for (int i = 0; i < 3; i++)
            new ScanCallable(view, customer, "CAMARA", onCodeScanned, accepted, "v1", false, "code128",
                    new MultiFormatReader(), frame, nSize, nSize, null).call();
        // The first report is refused by the script (false), so the code fires again; once
        // accepted, later frames with it are not reported.
        assertEquals("2:XONE-4711|CODE_128", appData.GetGlobalMacro("##CODE##"));
        assertEquals(Arrays.asList(new BarcodeData("XONE-4711", "CODE_128")), accepted);

        // A frame without a code reports nothing.
        Arrays.fill(frame, (byte) 255);
        accepted.clear();
        new ScanCallable(view, customer, "CAMARA", onCodeScanned, accepted, "v1", false, "code128",
                new MultiFormatReader(), frame, nSize, nSize, null).call();
        assertTrue(accepted.isEmpty());
    }

    @Test
    public void barcodeInANonSquareFrameIsDecodedAfterAQuarterTurn() throws Exception {
        // Portrait frame 240x400 with the code's bars lying horizontally: only the rotated frame,
        // which is 400 wide and 240 tall, can be read.
        final int nWidth = 240, nHeight = 400;
        byte[] frame = frameWithCode(nWidth, nHeight, 80);

        Function onCodeScanned = (Function) DemoApp.run(appData, "javascript",
                "(function (e) { return true; });");
        CopyOnWriteArrayList<BarcodeData> accepted = new CopyOnWriteArrayList<>();
        // ScanCallable holds the view weakly, so the test keeps it reachable through the call.
        XOneCameraView view = new XOneCameraView(app);
        new ScanCallable(view, appData.GetCollection("Clientes").CreateObject(), "CAMARA",
                onCodeScanned, accepted, "v1", false, "code128", new MultiFormatReader(), frame, nWidth,
                nHeight, null).call();
        Reference.reachabilityFence(view);
        assertEquals(Arrays.asList(new BarcodeData("XONE-4711", "CODE_128")), accepted);
    }

    /** A white frame of the given size with the code's bars lying horizontally, from row 50 and the given column. */
    private static byte[] frameWithCode(int nWidth, int nHeight, int nLeft) throws Exception {
        BitMatrix code = new Code128Writer().encode("XONE-4711", BarcodeFormat.CODE_128, 300, 80);
        byte[] frame = new byte[nWidth * nHeight];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getWidth(); y++)
            for (int x = 0; x < code.getHeight(); x++)
                if (code.get(y, x))
                    frame[(y + 50) * nWidth + x + nLeft] = 0;
        return frame;
    }
}
