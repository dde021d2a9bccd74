package com.pelvera.android.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.pelvera.android.nfc.runtimeobjects.NdefRecordWrapper;
import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;

import org.mozilla.javascript.NativeObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/**
 * A tag with an NDEF message, discovered while the demo app runs, reaches the company's
 * "onnfctagdiscovered" script node wrapped for scripts: its id and its records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DemoApp.App.class)
public class NfcReceiverActivityTest {
    private static final String NODE = "<onnfctagdiscovered><action name=\"runscript\"><script language=\"javascript\">"
            + "var m = arg0.getNdefMessage();\n"
            + "appData.setGlobalMacro('##TAG##', arg0.getId() + '|' + m.getRecordCount() + '|' + m.getRecord(0).getText()"
            + " + '|' + m.getRecord(1).getLanguageCode() + '|' + m.getRecord(1).getText() + '|' + (m.getRecord(2) == null));"
            + "</script></action></onnfctagdiscovered>";

    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        appData = DemoApp.load(DemoApp.mappingsWith(NODE));
        assertTrue(appData.LogonUser("admin", "", "") != null);
    }

    @After
    public void close() throws Exception {
        DemoApp.close(appData);
    }

    private static void deliver(Intent intent) throws InterruptedException {
        Robolectric.buildActivity(NfcReceiverActivity.class, intent).create();
        // Tag scripts run one at a time on the serial executor: this marks the end of the queue.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void ndefTagRunsTheScriptNode() throws Exception {
        NdefMessage message = new NdefMessage(new NdefRecord[]{
                NdefRecord.createTextRecord("en", "Pallet 7"),
                NdefRecord.createTextRecord("es", "Almacén 3")});
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 144);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 2);
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x5C, 0x0E}, new int[]{1 /* NFC-A */, 6 /* NDEF */},
                new Bundle[]{new Bundle(), ndef}, 0L);

        // Other actions, or no tag, run nothing.
        deliver(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        deliver(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
        assertNull(appData.GetGlobalMacro("##TAG##"));

        deliver(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals("04A15C0E|2|Pallet 7|es|Almacén 3|true", appData.GetGlobalMacro("##TAG##"));
    }

    @Test
    public void uriRecordOfAPhoneNumberGivesItsParts() throws Exception {
        NativeObject uri = new NdefRecordWrapper(NdefRecord.createUri("tel:+34600111222")).getUri();
        assertEquals("tel", uri.get("scheme"));
        assertEquals("tel:+34600111222", uri.get("uri"));
    }

    @Test
    public void pendingWriteOfAReadTypeIsReportedAndStaysPending() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XoneNFCRuntime.setValue(context, "com.pelvera.nfc.ViewTag.check", "1");
        XoneNFCRuntime.setValue(context, "com.pelvera.nfc.type", Ndef.class.getName());
        Tag tag = Tag.createMockTag(new byte[]{0x04, 0x11}, new int[]{1 /* NFC-A */}, new Bundle[]{new Bundle()}, 0L);

        Robolectric.buildActivity(XoneNFCDriverActivity.class,
                new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).create();
        assertEquals("1", XoneNFCRuntime.getValue(context, "com.pelvera.nfc.ViewTag.check"));
    }
}
