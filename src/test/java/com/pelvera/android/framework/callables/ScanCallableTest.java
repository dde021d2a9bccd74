package com.pelvera.android.framework.callables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.evernote.android.job.JobConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.jaltemex.db.DriverManager;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.BarcodeData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Function;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * A barcode generated with ZXing and shown to the camera turned by 90 degrees is decoded from the
 * preview frame (after the frame is rotated) and reported to the script's onCodeScanned function;
 * a code the script accepted is not reported again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScanCallableTest.App.class)
public class ScanCallableTest {
    /** android-job's services are missing from the test manifest. */
    public static class App extends xoneApp {
        @Override public void onCreate() { JobConfig.setForceAllowApi14(true); super.onCreate(); }
    }

    private xoneApp app;
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // scripts run interpreted
        for (Field cached : new Field[]{XOneJavascript.class.getDeclaredField("xoneContextFactory"),
                com.pelvera.android.utils.Utils.class.getDeclaredField("appContext")}) { // as in a new process
            cached.setAccessible(true);
            cached.set(null, null);
        }
        XOneJavascript.reset();
        app.initAllApp();
        app.setAppName("demo");
        File exec = new File(app.getExecutionPath());
        new File(exec, "bd").mkdirs();
        for (String name : new String[]{"license.ini", "app.ini", "mappings.xml", "bd/gestion.db"})
            Files.copy(new File("examples/demo", name).toPath(), new File(exec, name).toPath());
        appData = (XoneApplication) app.appData();
        appData.setDatemask("ymd");
        assertEquals(0, appData.InitMasterData(new File(exec, "license.ini")));
        try (InputStream in = new FileInputStream(new File(exec, "mappings.xml"))) {
            appData.LoadConfigFile(exec.getAbsolutePath(), null, in, false, 1);
        }
        appData.setObjectPrefix("gen");
        assertTrue(appData.Initialize("sqlite:" + new File(exec, appData.getDataBasePath()).getAbsolutePath()));
    }

    @After
    public void close() throws Exception {
        appData.TerminateApp();
        DriverManager.disposeConnection(new File(app.getExecutionPath(), "bd/gestion.db"));
    }

    @Test
    public void generatedBarcodeIsDecodedBackFromARotatedFrame() throws Exception {
        // Preview frame (luminance plane) with the code's bars lying horizontally.
        final int nSize = 400;
        BitMatrix code = new Code128Writer().encode("XONE-4711", BarcodeFormat.CODE_128, 300, 80);
        byte[] frame = new byte[nSize * nSize];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getWidth(); y++)
            for (int x = 0; x < code.getHeight(); x++)
                if (code.get(y, x))
                    frame[(y + 50) * nSize + x + 160] = 0;

        Function onCodeScanned = (Function) appData.RunScript("test", "javascript",
                "var n = 0;\n"
                + "(function (e) { n++; appData.setGlobalMacro('##CODE##', n + ':' + e.code + '|' + e.format); return n > 1; });",
                new ScriptContext((XoneDataObject) null));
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
}
