package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Intents, broadcasts and the clipboard driven from JavaScript, checked on Android's own
 * services under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidIntentTest extends DemoAppScripts {

    @Test
    public void intentIsBuiltAndSentAsBroadcastAndService() throws Exception {
        run("var i = createObject('AndroidIntent');\n"
                + "i.setAction('android.content.Intent', 'ACTION_SEND').putStringExtra('text', 'hola')\n"
                + " .putIntegerExtra('n', 7).addFlag('android.content.Intent', 'FLAG_ACTIVITY_NEW_TASK');\n"
                + "i.sendBroadcast();\n"
                + "var s = createObject('AndroidIntent');\n"
                + "s.setClassName(s.getMyPackageName(), 'com.example.SyncService');\n"
                + "s.startService();");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_SEND, broadcast.getAction());
        assertEquals("hola", broadcast.getStringExtra("text"));
        assertEquals(7, broadcast.getIntExtra("n", 0));
        assertTrue((broadcast.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.example.SyncService", service.getComponent().getClassName());
        assertEquals(app.getPackageName(), service.getComponent().getPackageName());

        expect(IllegalArgumentException.class, "not found", "createObject('AndroidIntent').setAction('android.content.Intent', 'NO_SUCH');");
        expect(IllegalArgumentException.class, null, "createObject('AndroidIntent').putIntegerExtra('n');");
        expect(IllegalArgumentException.class, "empty name", "createObject('AndroidIntent').putStringExtra('', 'x');");
    }

    @Test
    public void scriptReceiversGetTheBroadcastExtras() throws Exception {
        StringBuffer got = new StringBuffer();
        CountDownLatch received = new CountDownLatch(2);
        run("createObject('AndroidIntent').registerBroadcastReceiver({action: 't3.PING',\n"
                + "  onReceive: function(extras) { got.append('intent=' + extras.k + ';'); received.countDown(); }});\n"
                + "appBroadcastManager.register({action: 't3.LOCAL',\n"
                + "  onReceive: function(extras) { got.append('local=' + extras.k + ';'); received.countDown(); }});\n"
                + "appBroadcastManager.register({action: 't3.GLOBAL', local: false,\n"
                + "  onReceive: function(extras) { got.append('global;'); }});\n"
                + "var i = createObject('AndroidIntent');\n"
                + "i.setAction('t3.PING').putStringExtra('k', 'v1').sendBroadcast();\n"
                + "appBroadcastManager.send({action: 't3.LOCAL', data: {k: 'v2'}});\n"
                + "appBroadcastManager.send({action: 't3.GLOBAL', data: {k: 'v3'}});\n"
                + "i.isReceiverRegistered('t3.PING');",
                "got", got, "received", received);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.await(10, TimeUnit.SECONDS));
        String text = got.toString();
        assertTrue(text, text.contains("intent=v1;") && text.contains("local=v2;"));
        // A local send does not reach a receiver registered system-wide.
        assertFalse(text, text.contains("global"));

        try {
            expect(IllegalStateException.class, "already registered", "createObject('AndroidIntent').registerBroadcastReceiver("
                    + "{action: 't3.PING', onReceive: function() {}});");
            expect(IllegalArgumentException.class, "empty callback", "appBroadcastManager.register({action: 't3.X'});");
        } finally {
            assertEquals(Boolean.FALSE, run("var i = createObject('AndroidIntent'); i.unregisterBroadcastReceiver('t3.PING');\n"
                    + "appBroadcastManager.unregister('t3.LOCAL').unregister('t3.GLOBAL');\n"
                    + "i.isReceiverRegistered('t3.PING');"));
        }
    }

    @Test
    public void clipboardHoldsTextAndRejectsMissingFiles() throws Exception {
        assertEquals("copiado|true", String.valueOf(run("clipboard.setText('copiado');\n"
                + "clipboard.getText() + '|' + clipboard.hasSomething();")));
        ClipboardManager manager = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copiado", manager.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals("false|", String.valueOf(run("clipboard.clear(); clipboard.hasSomething() + '|' + clipboard.getText();")));
        assertFalse(manager.hasPrimaryClip());

        expect(IllegalArgumentException.class, "does not exist", "clipboard.setFile('nothing.txt');");
        expect(IllegalArgumentException.class, null, "clipboard.setText();");
    }

    @Test
    public void deviceInfoReadsTheStickyBatteryBroadcast() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals("90|45|50", String.valueOf(run(
                "[deviceInfo.getBatteryLevelPercentage(), deviceInfo.getBatteryLevel(), deviceInfo.getBatteryMaxLevel()].join('|');")));
    }

    @Test
    public void minusOneExtrasAndLocalFilesReachTheIntent() throws Exception {
        java.io.File file = new java.io.File(app.getFilesDir(), "shared.txt");
        java.nio.file.Files.write(file.toPath(), "hola".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // FileProvider keeps its roots in a static cache, which would still hold an earlier test's data folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        run("var i = createObject('AndroidIntent');\n"
                + "i.setAction('t3.MINUS').putIntegerExtra('n', -1).putFloatExtra('f', -1).putDoubleExtra('d', -1)\n"
                + " .setDataAndType(path, 'text/plain').sendBroadcast();", "path", file.getAbsolutePath());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals(-1, intent.getIntExtra("n", 0));
        assertEquals(-1f, intent.getFloatExtra("f", 0f), 0f);
        assertEquals(-1d, intent.getDoubleExtra("d", 0d), 0d);
        // Another app gets a content uri it may read, not the raw file path.
        assertEquals("content", intent.getData().getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("text/plain", intent.getType());
    }
}
