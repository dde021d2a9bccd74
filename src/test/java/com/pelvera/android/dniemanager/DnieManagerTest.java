package com.pelvera.android.dniemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.pelvera.android.dniemanager.exceptions.SmartCardFileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An eID card held to NFC: the manager reads EF.COM and the DG1 machine readable zone through
 * SELECT / READ BINARY over ISO-DEP, and the script result shows the holder's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = DnieManagerTest.ShadowCard.class)
public class DnieManagerTest {
    /** Files of the simulated card by file id (hex). */
    static final Map<String, byte[]> files = new HashMap<>();

    /**
     * The card behind IsoDep. Reads longer than 16 bytes are answered in two parts (61xx and GET
     * RESPONSE), as cards with small buffers do.
     */
    @Implements(IsoDep.class)
    public static class ShadowCard extends ShadowIsoDep {
        private byte[] current;
        private byte[] pending;

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) {
            switch (apdu[1]) {
                case (byte) 0xA4:
                    if (apdu[2] == 0x04)
                        return sw(new byte[0], 0x9000);
                    current = files.get(String.format("%02X%02X", apdu[5], apdu[6]));
                    return sw(new byte[0], current == null ? 0x6A82 : 0x9000);
                case (byte) 0xB0: {
                    int nOffset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
                    byte[] data = Arrays.copyOfRange(current, nOffset, Math.min(current.length, nOffset + (apdu[4] & 0xFF)));
                    if (data.length <= 16)
                        return sw(data, 0x9000);
                    pending = Arrays.copyOfRange(data, 16, data.length);
                    return sw(Arrays.copyOf(data, 16), 0x6100 | pending.length);
                }
                case (byte) 0xC0:
                    return sw(pending, 0x9000);
                default:
                    return sw(new byte[0], 0x6D00);
            }
        }

        private static byte[] sw(byte[] data, int nSw) {
            byte[] out = Arrays.copyOf(data, data.length + 2);
            out[data.length] = (byte) (nSw >> 8);
            out[data.length + 1] = (byte) nSw;
            return out;
        }
    }

    /** BER-TLV with a one- or two-byte tag, its value the parts joined. */
    private static byte[] tlv(int nTag, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (nTag > 0xFF)
            out.write(nTag >> 8);
        out.write(nTag);
        int nLength = Arrays.stream(parts).mapToInt(p -> p.length).sum();
        if (nLength > 0x7F) {
            out.write(0x82);
            out.write(nLength >> 8);
        }
        out.write(nLength);
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private final List<String> progress = new ArrayList<>();
    private DnieReadResult read;
    private Exception error;

    private void readCard(DnieManager manager) {
        progress.clear();
        read = null;
        error = null;
        Bundle isoDepExtras = new Bundle();
        Tag tag = Tag.createMockTag(new byte[]{0x08, 0x12, 0x34, 0x56}, new int[]{3 /* ISO-DEP */},
                new Bundle[]{isoDepExtras}, 0L);
        manager.onTagDiscovered(tag);
    }

    @Test
    public void dataGroupOneParsesIntoTheScriptResult() {
        String sMrz = "IDESPBAA000589599999999R<<<<<<"
                + "8001017F3106300ESP<<<<<<<<<<<6"
                + "ESPANOLA<ESPANOLA<<CARMEN<<<<<";
        files.put("011E", tlv(0x60, tlv(0x5F01, "0107".getBytes(StandardCharsets.US_ASCII)),
                tlv(0x5F36, "040000".getBytes(StandardCharsets.US_ASCII)), tlv(0x5C, new byte[]{0x61, 0x75})));
        files.put("0101", tlv(0x61, tlv(0x5F1F, sMrz.getBytes(StandardCharsets.US_ASCII))));
        // DG2: the face image (a JPEG here) inside the biometric templates, long-form lengths.
        byte[] jpeg = new byte[600];
        jpeg[0] = (byte) 0xFF;
        jpeg[1] = (byte) 0xD8;
        jpeg[2] = (byte) 0xFF;
        for (int i = 3; i < jpeg.length; i++)
            jpeg[i] = (byte) (i * 7);
        files.put("0102", tlv(0x75, tlv(0x7F61, tlv(0x02, new byte[]{1}),
                tlv(0x7F60, tlv(0x5F2E, "FAC\0".getBytes(StandardCharsets.US_ASCII), jpeg)))));

        DnieManager manager = DnieManager.getInstance(RuntimeEnvironment.getApplication())
                .setCanNumber("123456").setPassword(null).setReadEfcom(true).setReadProfileData(true)
                .setReadUserImage(true).setReadSignatureImage(false)
                .setReadAuthenticationCertificate(false).setReadSignatureCertificate(false)
                .setCallback(new DnieCallback() {
                    @Override
                    public void onProgressUpdated(int nProgress, String sText) {
                        progress.add(nProgress + " " + sText);
                    }

                    @Override
                    public void onDnieReadError(Exception e) {
                        error = e;
                    }

                    @Override
                    public void onDnieRead(DnieReadResult result) {
                        read = result;
                    }
                });
        readCard(manager);
        assertNull(String.valueOf(error), error);
        assertEquals(Arrays.asList("0 Dnie establishing secure connection", "10 Dnie reading efcom",
                "20 Dnie reading user data", "30 Dnie reading user photo", "100 Dnie finished"), progress);
        assertArrayEquals(jpeg, read.getDataGroup2().getImageBytes());

        // What the script's onDnieRead callback receives.
        ScriptDnieReadResult result = new ScriptDnieReadResult(null, read);
        assertEquals("1.7", result.getLdsVersion());
        assertEquals("4.0.0", result.getUnicodeVersion());
        assertEquals("ID", result.getDocumentType());
        assertEquals("BAA000589", result.getDniNumber());
        assertEquals("99999999R", result.getOptionalData());
        assertEquals("CARMEN", result.getName());
        assertEquals("ESPANOLA ESPANOLA", result.getSurname());
        assertEquals("01/01/1980", result.getDateOfBirthAsString());
        assertEquals("30/06/2031", result.getDateOfExpiryAsString());
        assertEquals("ESP", result.getNationality());
        // DG13 was not read: its fields are empty, not errors.
        assertEquals("", result.getAddress());

        // EF.COM lists DG1 but the card has no such file: the read fails as a whole.
        files.remove("0101");
        readCard(manager);
        assertNull(read);
        assertTrue(String.valueOf(error), error instanceof SmartCardFileNotFoundException);

        // Certificates need the card password before the card is touched.
        manager.setReadAuthenticationCertificate(true);
        readCard(manager);
        assertTrue(progress.isEmpty());
        assertEquals("Password cannot be null when reading user certificates", error.getMessage());
        manager.setReadAuthenticationCertificate(false);
    }
}
