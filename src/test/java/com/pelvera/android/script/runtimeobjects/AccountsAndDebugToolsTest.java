package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import xone.runtime.core.DemoApp;

/**
 * AccountManager, System.Debug and DebugTools as scripts use them: accounts from Robolectric's
 * AccountManager, log lines in ShadowLog, database uploads to a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndDebugToolsTest extends DemoAppScripts {
    private HttpServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void accountManagerListsAccountsUserDataAndTokens() throws Exception {
        AccountManager manager = AccountManager.get(app);
        Account ana = new Account("ana@example.com", "com.example.sync");
        shadowOf(manager).addAccount(ana);
        shadowOf(manager).addAccount(new Account("other", "com.example.mail"));
        shadowOf(manager).addAuthenticator("com.example.sync");
        manager.setUserData(ana, "server", "https://sync.example.com");
        manager.setAuthToken(ana, "full", "tok-1");

        assertEquals("2|1|ana@example.com|com.example.sync|https://sync.example.com|com.example.sync|tok-1", String.valueOf(run(
                "var am = createObject('AccountManager');\n"
                + "var mine = am.getAccountsByType('com.example.sync'), a = mine[0];\n"
                + "var token = am.getAuthToken({account: a, authTokenType: 'full', blockUntilResult: true});\n"
                + "[am.getAccounts().length, mine.length, a.getAccountName(), a.getAccountType(), am.getUserData(a, 'server'),\n"
                + " am.getAuthenticatorTypes()[0].getAccountType(), token.authtoken].join('|');")));

        expect(IllegalArgumentException.class, "Empty account type", "createObject('AccountManager').getAccountsByType('');");
        expect(IllegalArgumentException.class, null, "createObject('AccountManager').getAccountsByType();");
        expect(IllegalArgumentException.class, "Empty onSuccess callback",
                "createObject('AccountManager').addAccount({accountType: 'com.example.sync'});");
        expect(IllegalArgumentException.class, "Empty auth token type", "var am = createObject('AccountManager');\n"
                + "am.getAuthToken({account: am.getAccounts()[0], blockUntilResult: true});");
        expect(IllegalArgumentException.class, "Empty account type",
                "createObject('AccountManager').chooseAccount({onAccountChosen: function() {}, onFailure: function() {}});");
    }

    @Test
    public void systemDebugWritesNonEmptyStringsToTheLog() throws Exception {
        ShadowLog.clear();
        run("var d = createObject('System.Debug'); d.writeStringToLog('from js'); d.writeStringToLog('');");
        DemoApp.run(appData, "vbscript", "Set d = CreateObject(\"System.Debug\")\nd.WriteStringToLog \"from vbs\"\n");
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XOneAndroidFramework"))
            if (item.type == Log.VERBOSE)
                lines.add(item.msg);
        assertTrue(lines.toString(), lines.contains("from js") && lines.contains("from vbs"));
        assertFalse(lines.toString(), lines.contains(""));

        expect(IllegalArgumentException.class, null, "createObject('System.Debug').writeStringToLog();");
        expect(IllegalArgumentException.class, null, "createObject('System.Debug').writeStringToLog('a', 'b');");
    }

    @Test
    public void debugToolsUploadsTheZippedDatabase() throws Exception {
        List<byte[]> bodies = new ArrayList<>();
        int[] status = {200};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(in.readAllBytes());
            }
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";

        assertEquals(0, ((Number) run("createObject('DebugTools').sendDatabase('" + url + "');")).intValue());
        String body = new String(bodies.get(0), StandardCharsets.ISO_8859_1);
        assertTrue(body, body.startsWith("--*****\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"/bd_"));
        assertTrue(body, body.contains(".db.zip\"") && body.endsWith("\r\n--*****--\r\n"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bodies.get(0), body.indexOf("PK\003\004"), bodies.get(0).length))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("gestion.db", entry.getName());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
        }
        // The archive is removed after the upload, and the database kept.
        File bd = new File(app.getExecutionPath(), "bd");
        assertFalse(new File(bd, "gestion.db.zip").exists());
        assertTrue(new File(bd, "gestion.db").isFile());

        status[0] = 500;
        assertEquals(-1, ((Number) run("createObject('DebugTools').sendDatabase('" + url + "');")).intValue());
        // No replica debug database on this device.
        assertEquals(-1, ((Number) run("createObject('DebugTools').sendReplicaDebugDatabase('" + url + "');")).intValue());
        assertEquals(2, bodies.size());

        expect(IllegalArgumentException.class, "Invalid server URL", "createObject('DebugTools').sendDatabase('not a url');");
        expect(IllegalArgumentException.class, "Invalid server URL", "createObject('DebugTools').sendLog('ftp//x');");
        expect(IllegalArgumentException.class, null, "createObject('DebugTools').sendDatabase('" + url + "', 2);");
    }
}
