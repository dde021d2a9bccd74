package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneDataObject;

/**
 * The reserved script object $http against a server on 127.0.0.1: requests, the JSON answer
 * turned into a script object, and the failure callback with its status codes; the Worker object,
 * whose results come back through the same script future; and the WebSocket object against an
 * echo server (Java-WebSocket) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRuntimeObjectTest extends DemoAppScripts {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        byte[] body;
        int status = 200;
        if (exchange.getRequestURI().getPath().startsWith("/missing")) {
            status = 404;
            body = "nope".getBytes(StandardCharsets.UTF_8);
        } else {
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject echo = new JSONObject();
                echo.put("method", exchange.getRequestMethod());
                echo.put("path", exchange.getRequestURI().getPath());
                echo.put("query", String.valueOf(exchange.getRequestURI().getQuery()));
                echo.put("header", String.valueOf(exchange.getRequestHeaders().getFirst("X-Test")));
                echo.put("body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
                body = echo.toString().getBytes(StandardCharsets.UTF_8);
            } catch (org.json.JSONException e) {
                throw new java.io.IOException(e);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getAndPostReachTheServerAndAnswerAsObjects() throws Exception {
        Object result = run("var got = $http.get(base + '/echo', 'a=1&b=x').get(5000);\n"
                + "var sent = $http.post(base + '/echo', {headers: {'X-Test': 'yes'}, data: {name: 'Ana'}}).get(5000);\n"
                + "var put = $http.put(base + '/item/7', 'plain text').get(5000);\n"
                + "[got.method, got.path, got.query, sent.method, sent.header, JSON.parse(sent.body).name,\n"
                + " put.method, put.body].join('|');");
        assertEquals("GET|/echo/|a=1&b=x|POST|yes|Ana|PUT|plain text", String.valueOf(result));
    }

    @Test
    public void failuresReachTheErrorCallbackOrTheScript() throws Exception {
        Object result = run("var out = [];\n"
                + "function fail(code, text) { out.push(code + ':' + text); }\n"
                + "function ok(text) { out.push('ok'); }\n"
                + "$http.get(base + '/missing', {q: 'z'}, ok, fail).get(5000);\n"
                + "$http.get('http://127.0.0.1:' + port + '/x', 'a=1', ok, fail).get(5000);\n"
                + "out.join('|');", "port", closedPort());
        String[] parts = String.valueOf(result).split("\\|");
        assertEquals(2, parts.length);
        assertTrue(parts[0], parts[0].startsWith("404:") && parts[0].contains("nope"));
        assertTrue(parts[1], parts[1].startsWith("1003:"));

        try {
            run("$http.get(base + '/echo');");
            fail("one argument accepted");
        } catch (IllegalArgumentException expected) {
            // wrong argument count
        }
        try {
            run("$http.get(base + '/missing', 'q=1').get(5000);");
            fail("404 without callback answered");
        } catch (Exception expected) {
            String causes = "";
            for (Throwable t = expected; t != null; t = t.getCause())
                causes += t + "\n";
            assertTrue(causes, causes.contains("nope"));
        }
    }

    @Test
    public void workersRunFunctionsOnTheirExecutors() throws Exception {
        assertEquals("42|pool|fixed|nocallback", String.valueOf(run(
                "var r = [new Worker(function() { return 6 * 7; }).start().get(5000)];\n"
                + "r.push(new Worker({callback: function() { return 'pool'; }, executor: 't3.pool'}).start().get(5000));\n"
                + "try { createObject('Worker').setExecutor('t3.pool', 3); r.push('resized'); } catch (e) { r.push('fixed'); }\n"
                + "try { createObject('Worker').start(); } catch (e) { r.push('nocallback'); }\n"
                + "r.join('|');")));
    }

    @Test
    public void webSocketEchoesTextAndReportsRefusedConnections() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer echo = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) { conn.send("echo:" + message); }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { started.countDown(); }
        };
        echo.start();
        try {
            assertTrue(started.await(10, TimeUnit.SECONDS));
            assertEquals("message=echo:ping;closed=null;", talk("ws://127.0.0.1:" + echo.getPort() + "/chat"));
        } finally {
            echo.stop(1000);
        }
        assertEquals("error=ConnectException;", talk("ws://127.0.0.1:" + closedPort() + "/"));
        try {
            run("new WebSocket({protocol: 'chat'});");
            fail("WebSocket without url");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("sUrl == null"));
        }
    }

    @Test
    public void getWithHeadersAndNoDataSendsOnlyThePlainKeysAsQuery() throws Exception {
        assertEquals("q=z|yes", String.valueOf(run(
                "var got = $http.get(base + '/echo', {headers: {'X-Test': 'yes'}, q: 'z'}).get(5000);\n"
                + "[got.query, got.header].join('|');")));
    }

    private String talk(String url) throws Exception {
        StringBuffer got = new StringBuffer();
        CountDownLatch ready = new CountDownLatch(1), done = new CountDownLatch(1);
        run("var ws = new WebSocket({url: url,\n"
                + "  onOpen: function() { ready.await(10, unit); ws.send('ping'); },\n"
                + "  onMessage: function(m) { got.append('message=' + m + ';'); ws.close(); },\n"
                + "  onClose: function(e) { got.append('closed=' + e + ';'); done.countDown(); },\n"
                + "  onError: function(e) { got.append('error=' + e.type + ';'); done.countDown(); }});\n"
                + "ready.countDown();", "url", url, "got", got, "ready", ready, "done", done, "unit", TimeUnit.SECONDS);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got.toString();
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** The script with the server's address as "base" and the given name/value pairs as parameters. */
    @Override
    protected Object run(String code, Object... params) throws Exception {
        ScriptContext ctx = new ScriptContext((XoneDataObject) null);
        ctx.AddParam("base", base);
        for (int i = 0; i < params.length; i += 2)
            ctx.AddParam((String) params[i], params[i + 1]);
        return appData.RunScript("test", "javascript", code, ctx);
    }
}
