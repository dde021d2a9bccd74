package com.google.android.gcm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvera.android.script.runtimeobjects.PushMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeArray;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The script object PushMessage builds a GCM message and sends it through Sender to a local
 * server standing in for the FCM endpoint; the server's answers are parsed into results, retried
 * for retryable errors and turned into script errors otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SenderTest {
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final LinkedList<Object[]> answers = new LinkedList<>();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fcm/send", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object[] answer;
            synchronized (requests) {
                requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                        + new String(body, StandardCharsets.UTF_8));
                answer = answers.poll();
            }
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.setProperty(Sender.PROPERTY_SEND_ENDPOINT,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send");
    }

    @After
    public void stopServer() {
        System.clearProperty(Sender.PROPERTY_SEND_ENDPOINT);
        server.stop(0);
    }

    private static Object send(int nRetries) throws IOException {
        // Keys and data are parallel arrays; the empty key skips its value.
        return PushMessage.sendMessageFirebaseVbs("srv-key", "device-1", nRetries,
                new NativeArray(new Object[]{"title", "", "body"}),
                new NativeArray(new Object[]{"Hello", "skipped", "Order 7 ready"}), "true");
    }

    @Test
    public void messageIsSentAndResultsParsed() throws Exception {
        // A retryable error is sent again; the second answer delivers it.
        answers.add(new Object[]{200, "{\"multicast_id\":5,\"success\":0,\"failure\":1,\"results\":[{\"error\":\"Unavailable\"}]}"});
        answers.add(new Object[]{200, "{\"multicast_id\":6,\"success\":1,\"failure\":0,\"canonical_ids\":1,"
                + "\"results\":[{\"message_id\":\"0:77\",\"registration_id\":\"device-2\"}]}"});
        assertNull(send(2));
        assertEquals(2, requests.size());
        String first = requests.get(0);
        assertTrue(first, first.startsWith("key=srv-key {"));
        JSONObject json = new JSONObject(first.substring(first.indexOf('{')));
        assertEquals("[\"device-1\"]", json.getJSONArray("registration_ids").toString());
        assertEquals("high", json.getString("priority"));
        assertEquals("{\"title\":\"Hello\",\"body\":\"Order 7 ready\"}", json.getJSONObject("data").toString());
        assertEquals(first, requests.get(1));

        // The results of several devices, in the order of the ids, from the parsed answer.
        answers.add(new Object[]{200, "{\"multicast_id\":9,\"success\":1,\"failure\":1,\"canonical_ids\":0,"
                + "\"results\":[{\"message_id\":\"0:1\"},{\"error\":\"NotRegistered\"}]}"});
        MulticastResult result = new Sender("k").sendNoRetry(new MessageBuilder().addData("a", "1").build(),
                Arrays.asList("d1", "d2"));
        assertEquals(9, result.getMulticastId());
        assertEquals(1, result.getSuccess());
        assertEquals(1, result.getFailure());
        assertEquals("0:1", result.getResults().get(0).getMessageId());
        assertNull(result.getResults().get(0).getErrorCodeName());
        assertEquals("NotRegistered", result.getResults().get(1).getErrorCodeName());

        // A device error that is not retryable fails the script call; so does an HTTP error.
        answers.add(new Object[]{200, "{\"multicast_id\":7,\"success\":0,\"failure\":1,\"results\":[{\"error\":\"InvalidRegistration\"}]}"});
        try {
            send(0);
            fail("error result accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Server returned error: InvalidRegistration"));
        }
        answers.add(new Object[]{401, "Unauthorized key"});
        try {
            send(0);
            fail("HTTP 401 accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("HTTP 401"));
        }
        assertEquals(5, requests.size());
    }
}
