package com.pelvera.android.bugreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A bug report is zipped and posted as multipart form data to the log server given to the task,
 * here a local server; only an HTTP 200 answer counts as sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SendBugReportTaskTest {
    private HttpServer server;
    private final List<byte[]> bodies = new ArrayList<>();
    private volatile int nStatus = 200;
    private volatile String sContentType;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", exchange -> {
            bodies.add(exchange.getRequestBody().readAllBytes());
            sContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            exchange.sendResponseHeaders(nStatus, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void reportReachesTheLogServer() throws Exception {
        String sUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        SendBugReportTask task = new SendBugReportTask(RuntimeEnvironment.getApplication(), null,
                "Division by zero", "at demo.Script.run(Script.js:3)", sUrl, false);
        assertTrue(task.sendBugReportSync(5000));
        assertEquals(1, bodies.size());
        assertEquals("multipart/form-data;boundary=*****", sContentType);

        // One part named "uploadedfile" holding a zip with log.txt (no view: no screenshot).
        String sBody = new String(bodies.get(0), StandardCharsets.ISO_8859_1);
        assertTrue(sBody, sBody.startsWith("--*****\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"/framework_"));
        assertTrue(sBody.endsWith("\r\n--*****--\r\n"));
        int nStart = sBody.indexOf("\r\n\r\n") + 4;
        byte[] zip = sBody.substring(nStart, sBody.length() - "\r\n--*****--\r\n".length()).getBytes(StandardCharsets.ISO_8859_1);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("log.txt", entry.getName());
            String sLog = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(sLog, sLog.startsWith("----------- EXCEPTION MESSAGE -----------\r\nDivision by zero\r\n\r\n"
                    + "----------- FULL STACK TRACE -----------\r\nat demo.Script.run(Script.js:3)\r\n"));
            assertEquals(null, in.getNextEntry());
        }

        // Any answer but 200 is a failed send, and so is a server that is not there.
        nStatus = 500;
        assertFalse(new SendBugReportTask(RuntimeEnvironment.getApplication(), null, "x", null, sUrl, false).sendBugReportSync(5000));
        assertEquals(2, bodies.size());
        server.stop(0);
        assertFalse(new SendBugReportTask(RuntimeEnvironment.getApplication(), null, "x", null, sUrl, false).sendBugReportSync(2000));
    }

    @Test
    public void reportWithoutViewLeavesOutAnEarlierScreenshot() throws Exception {
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "tempLogs");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        java.nio.file.Files.write(new java.io.File(dir, "screenshot.png").toPath(), new byte[] { 1, 2, 3 });
        String sUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        assertTrue(new SendBugReportTask(RuntimeEnvironment.getApplication(), null, "x", null, sUrl, false).sendBugReportSync(5000));
        String sBody = new String(bodies.get(0), StandardCharsets.ISO_8859_1);
        byte[] zip = sBody.substring(sBody.indexOf("\r\n\r\n") + 4, sBody.length() - "\r\n--*****--\r\n".length())
                .getBytes(StandardCharsets.ISO_8859_1);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertEquals("log.txt", in.getNextEntry().getName());
            assertEquals(null, in.getNextEntry());
        }
    }
}
