package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The script WebSocket object against an echo server (Java-WebSocket) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class XOneWebSocketTest {
    private xoneApp app;
    private XoneApplication appData;
    private WebSocketServer server;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        // A debuggable build runs scripts interpreted (no dex compiler on the JVM); a new process
        // would also build a new Rhino context factory bound to this app.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Field factory = XOneJavascript.class.getDeclaredField("xoneContextFactory");
        factory.setAccessible(true);
        factory.set(null, null);
        app.initAllApp();
        app.setAppName("demo");
        File exec = new File(app.getExecutionPath());
        new File(exec, "bd").mkdirs();
        for (String name : new String[]{"license.ini", "app.ini", "mappings.xml", "bd/gestion.db"})
            Files.copy(new File("examples/demo", name).toPath(), new File(exec, name).toPath());
        appData = (XoneApplication) app.appData();
        appData.setDatemask("ymd");
        try (InputStream in = new FileInputStream(new File(exec, "license.ini"))) {
            assertEquals(0, appData.InitMasterData(in));
        }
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

    private Object run(String language, String code, Object... params) throws Exception {
        ScriptContext ctx = new ScriptContext((XoneDataObject) null);
        for (int i = 0; i < params.length; i += 2)
            ctx.AddParam((String) params[i], params[i + 1]);
        return appData.RunScript("test", language, code, ctx);
    }

    @Before
    public void startServer() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) { conn.send("echo:" + message); }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { started.countDown(); }
        };
        server.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    private Map<String, Object> connect(String url) throws Exception {
        Map<String, Object> got = new ConcurrentHashMap<>();
        CountDownLatch ready = new CountDownLatch(1), done = new CountDownLatch(1);
        ScriptContext ctx = new ScriptContext((XoneDataObject) null);
        ctx.AddParam("url", url);
        ctx.AddParam("got", got);
        ctx.AddParam("ready", ready);
        ctx.AddParam("done", done);
        ctx.AddParam("unit", TimeUnit.SECONDS);
        appData.RunScript("test", "javascript", "var ws = new WebSocket({url: url,\n"
                + "  onOpen: function() { ready.await(10, unit); ws.send('ping'); },\n"
                + "  onMessage: function(m) { got.put('message', m); ws.close(); },\n"
                + "  onClose: function(e) { got.put('closed', String(e)); done.countDown(); },\n"
                + "  onError: function(e) { got.put('error', e.type); done.countDown(); }});\n"
                + "ready.countDown();", ctx);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got;
    }

    @Test
    public void sendsAndReceivesTextThenCloses() throws Exception {
        Map<String, Object> got = connect("ws://127.0.0.1:" + server.getPort() + "/chat");
        assertEquals("echo:ping", got.get("message"));
        assertEquals("null", got.get("closed"));
        assertEquals(null, got.get("error"));
    }

    @Test
    public void reportsRefusedConnectionsAndMissingUrl() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Map<String, Object> got = connect("ws://127.0.0.1:" + closedPort + "/");
        assertTrue(String.valueOf(got.get("error")), got.get("error") != null);
        assertEquals(null, got.get("message"));

        try {
            appData.RunScript("test", "javascript", "new WebSocket({protocol: 'chat'});", new ScriptContext((XoneDataObject) null));
            fail("WebSocket without url");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("sUrl == null"));
        }
    }
}
