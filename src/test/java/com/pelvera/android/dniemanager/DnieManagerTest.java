package com.pelvera.android.dniemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;
import com.pelvera.android.dniemanager.card.Dnie;
import com.pelvera.android.dniemanager.connections.DnieConnection;
import com.pelvera.android.dniemanager.exceptions.SmartCardFileNotFoundException;
import com.pelvera.android.dniemanager.jpeg2000.Tools;
import com.pelvera.android.dniemanager.provider.DnieLoadStoreParameter;
import com.pelvera.android.dniemanager.tools.DnieTools;

import es.gob.jmulticard.card.CryptoCard;
import es.gob.jmulticard.card.PrivateKeyReference;
import es.gob.jmulticard.card.dnie.DniePrivateKeyReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.spongycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An eID card held to NFC: the manager opens the card's PACE channel with the CAN, reads EF.COM
 * and the DG1 machine readable zone through its secure messaging, and the script result shows the
 * holder's data; through a USB reader DG1 is read in plain and the certificates are asked of
 * jmulticard's contact card object. The key store is filled from the card's certificates and key
 * references, and the card's JPEG 2000 images decode to bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {DnieManagerTest.ShadowCard.class, DnieManagerTest.ShadowReader.class})
public class DnieManagerTest {
    /** Files of the simulated card by file id (hex). */
    static final Map<String, byte[]> files = new HashMap<>();
    static final String CAN = "123456";
    static final X9ECParameters CURVE = TeleTrusTNamedCurves.getByName("brainpoolP256r1");

    /**
     * The card behind IsoDep: the chip's side of PACE with the CAN (ECDH generic mapping on
     * brainpoolP256r1, AES-128) as in ICAO Doc 9303 part 11, then SELECT / READ BINARY only in
     * secure messaging. Answers longer than 16 bytes come in two parts (61xx and GET RESPONSE),
     * as cards with small buffers do.
     */
    @Implements(IsoDep.class)
    public static class ShadowCard extends ShadowIsoDep {
        private final BigInteger key = BigInteger.valueOf(0x5EC12E7);
        private final byte[] nonce = "sixteen byte s!!".getBytes(StandardCharsets.US_ASCII);
        private ECPoint mappedG;
        private static byte[] current;
        private byte[] kEnc, kMac, ssc, pending;

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) throws IOException {
            if (apdu[1] == (byte) 0xC0)
                return pending;
            byte[] response;
            try {
                response = (apdu[0] & 0x0C) == 0x0C ? secure(apdu) : pace(apdu);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            if (response.length <= 18)
                return response;
            pending = Arrays.copyOfRange(response, 16, response.length);
            return cat(Arrays.copyOf(response, 16), new byte[]{0x61, (byte) (pending.length - 2)});
        }

        /** MSE:Set AT, then General Authenticate: encrypted nonce, mapping, key agreement, token. */
        private byte[] pace(byte[] apdu) throws GeneralSecurityException {
            if (apdu[1] == 0x22)
                return SW_OK;
            if (apdu[1] != (byte) 0x86)
                return new byte[]{0x69, (byte) 0x82};
            byte[] data = apdu[4] == 2 ? null : Arrays.copyOfRange(apdu, 9, 5 + apdu[4]);
            switch (data == null ? 0 : apdu[7]) {
                case 0x00:
                    return generalAuthenticate(0x80, aes(Cipher.ENCRYPT_MODE, kdf(CAN.getBytes(StandardCharsets.US_ASCII), 3), new byte[16], nonce));
                case (byte) 0x81:
                    mappedG = CURVE.getG().multiply(new BigInteger(1, nonce)).add(CURVE.getCurve().decodePoint(data).multiply(key)).normalize();
                    return generalAuthenticate(0x82, CURVE.getG().multiply(key).getEncoded(false));
                case (byte) 0x83:
                    // The shared secret's x coordinate as the reader's library encodes it: no leading zero byte.
                    byte[] shared = CURVE.getCurve().decodePoint(data).multiply(key).normalize().getAffineXCoord().toBigInteger().toByteArray();
                    if (shared[0] == 0)
                        shared = Arrays.copyOfRange(shared, 1, shared.length);
                    kEnc = kdf(shared, 1);
                    kMac = kdf(shared, 2);
                    ssc = new byte[16];
                    return generalAuthenticate(0x84, mappedG.multiply(key).getEncoded(false));
                default:
                    return generalAuthenticate(0x86, new byte[8]);
            }
        }

        /** Unwraps the command (DO87 data, DO97 Le), runs it and wraps the answer (DO87, DO99, DO8E). */
        private byte[] secure(byte[] apdu) throws GeneralSecurityException {
            increment();
            byte[] data = new byte[0];
            int nLe = 0;
            for (int i = 5; apdu[i] != (byte) 0x8E; i += 2 + apdu[i + 1]) {
                if (apdu[i] == (byte) 0x97)
                    nLe = apdu[i + 2] & 0xFF;
                else {
                    data = aes(Cipher.DECRYPT_MODE, kEnc, iv(), Arrays.copyOfRange(apdu, i + 3, i + 2 + apdu[i + 1]));
                    int n = data.length;
                    while (data[--n] != (byte) 0x80);
                    data = Arrays.copyOf(data, n);
                }
            }
            byte[] answer = plain(apdu[1], ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF), data, nLe);
            increment();
            byte[] do87 = answer.length == 2 ? new byte[0] : tlv(0x87, new byte[]{1}, aes(Cipher.ENCRYPT_MODE, kEnc, iv(), pad(Arrays.copyOf(answer, answer.length - 2))));
            byte[] do99 = tlv(0x99, Arrays.copyOfRange(answer, answer.length - 2, answer.length));
            CMac mac = new CMac(new AESEngine(), 64);
            mac.init(new KeyParameter(kMac));
            byte[] macInput = pad(cat(ssc, do87, do99)), macValue = new byte[8];
            mac.update(macInput, 0, macInput.length);
            mac.doFinal(macValue, 0);
            return cat(do87, do99, tlv(0x8E, macValue), SW_OK);
        }

        static byte[] plain(byte nIns, int nP1P2, byte[] data, int nLe) {
            if (nIns == (byte) 0xA4 && nP1P2 == 0x040C)
                return SW_OK;
            if (nIns == (byte) 0xA4) {
                current = files.get(String.format("%02X%02X", data[0], data[1]));
                return current == null ? new byte[]{0x6A, (byte) 0x82} : SW_OK;
            }
            return cat(Arrays.copyOfRange(current, nP1P2, Math.min(current.length, nP1P2 + nLe)), SW_OK);
        }

        private byte[] iv() throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kEnc, "AES"));
            return cipher.doFinal(ssc);
        }

        private void increment() {
            for (int i = 15; i >= 0 && ++ssc[i] == 0; i--);
        }

        private static byte[] kdf(byte[] secret, int nCounter) throws GeneralSecurityException {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(cat(secret, new byte[]{0, 0, 0, (byte) nCounter})), 16);
        }

        private static byte[] aes(int nMode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(nMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        }

        private static byte[] pad(byte[] data) {
            byte[] out = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
            out[data.length] = (byte) 0x80;
            return out;
        }

        private static byte[] generalAuthenticate(int nTag, byte[] value) {
            return cat(tlv(0x7C, tlv(nTag, value)), SW_OK);
        }
    }

    /**
     * A USB CCID reader holding a contact eID card: power-on answers the card's ATR and each
     * XfrBlock the card's plain answer; every message is one bulk transfer.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowReader extends ShadowUsbDeviceConnection {
        static final List<String> messages = new ArrayList<>();
        private byte[] answer;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int nLength, int nTimeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                System.arraycopy(answer, 0, buffer, 0, answer.length);
                return answer.length;
            }
            byte[] apdu = Arrays.copyOfRange(buffer, 10, nLength);
            messages.add(DnieTools.hexify(nLength == 10 ? new byte[]{buffer[0]} : apdu, false));
            byte[] data = buffer[0] == 0x62 ? new BigInteger("3B7F380000006A444E496520024C340113039000", 16).toByteArray()
                    : buffer[0] != 0x6F ? new byte[0] : ShadowCard.plain(apdu[1], ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF),
                    Arrays.copyOfRange(apdu, 5, apdu.length), apdu[4] & 0xFF);
            answer = cat(new byte[]{(byte) 0x80, (byte) data.length, 0, 0, 0, 0, buffer[6], 0, 0, 0}, data);
            return nLength;
        }
    }

    static final byte[] SW_OK = {(byte) 0x90, 0x00};

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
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

    /**
     * The same card in a USB reader: DG1 is read in plain. The certificates go to jmulticard's
     * contact card object, which powers the card on again and opens the card's own secure channel;
     * this card has none, so the read ends there.
     */
    @Test
    public void usbReaderReadsDataGroupOne() {
        files.put("011E", tlv(0x60, tlv(0x5F01, "0107".getBytes(StandardCharsets.US_ASCII)),
                tlv(0x5F36, "040000".getBytes(StandardCharsets.US_ASCII)), tlv(0x5C, new byte[]{0x61})));
        files.put("0101", tlv(0x61, tlv(0x5F1F, ("IDESPBAA000589599999999R<<<<<<8001017F3106300ESP<<<<<<<<<<<6"
                + "ESPANOLA<ESPANOLA<<CARMEN<<<<<").getBytes(StandardCharsets.US_ASCII))));
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072F, 0x90CC, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[]{configuration}, "", false, false, false, false, false).build(new IUsbSerialReader() {
                    public String getSerial(String sPackageName) {
                        return "";
                    }

                    public IBinder asBinder() {
                        return null;
                    }
                });
        DnieManager manager = DnieManager.getInstance(RuntimeEnvironment.getApplication())
                .setPassword("1234").setReadEfcom(true).setReadProfileData(true)
                .setReadUserImage(false).setReadSignatureImage(false).setReadAuthenticationCertificate(true)
                .setReadSignatureCertificate(false).setCallback(new DnieCallback() {
                    public void onProgressUpdated(int nProgress, String sText) {
                    }

                    public void onDnieReadError(Exception e) {
                        error = e;
                    }

                    public void onDnieRead(DnieReadResult result) {
                    }
                });
        manager.onSmartCardReady(reader);

        ScriptDnieReadResult result = new ScriptDnieReadResult(null, manager.getDnieReadResult());
        assertEquals("BAA000589", result.getDniNumber());
        assertEquals("CARMEN", result.getName());
        assertEquals("ESPANOLA ESPANOLA", result.getSurname());
        assertEquals("01/01/1980", result.getDateOfBirthAsString());
        assertEquals("30/06/2031", result.getDateOfExpiryAsString());
        // After DG1 (messages 0-7), jmulticard's factory powers the card on for its ATR and the
        // DNIe it picks selects its master file, which this card lacks.
        assertEquals(Arrays.asList("62", "62", "00A404000B" + DnieTools.hexify("Master.File".getBytes(StandardCharsets.US_ASCII), false)),
                ShadowReader.messages.subList(8, 11));
        assertEquals("Opening the card's certificates", error.getMessage());
    }

    /**
     * The card gives its certificate files (DER bytes) and key references; the store lists them
     * under the aliases DnieManager asks for.
     */
    @Test
    public void keyStoreIsFilledFromTheCardCertificates() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Map<String, byte[]> certificateFiles = new HashMap<>();
        for (String sAlias : new String[]{"CertAutenticacion", "CertFirmaDigital", "CertCAIntermediaDGP"})
            certificateFiles.put(sAlias, new JcaX509v3CertificateBuilder(new X500Name("CN=AC DNIE"), BigInteger.ONE, new Date(0),
                    new Date(), new X500Name("CN=" + sAlias), pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded());
        CryptoCard card = new CryptoCard() {
            public String[] getAliases() {
                return new String[]{"CertAutenticacion", "CertFirmaDigital"};
            }

            public X509Certificate getCertificate(String sAlias) {
                try {
                    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificateFiles.get(sAlias)));
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }

            public PrivateKeyReference getPrivateKey(String sAlias) {
                return new DniePrivateKeyReference(this, new byte[]{1}, null, sAlias.replace("Cert", "Kpriv"), (byte) 1, 1024);
            }

            public byte[] sign(byte[] data, String sAlgorithm, PrivateKeyReference key) {
                throw new UnsupportedOperationException();
            }
        };
        Dnie dnie = new Dnie(new DnieConnection() {
            public ResponseApdu transmit(byte[] command) {
                throw new UnsupportedOperationException();
            }

            public void close() {
            }

            public CryptoCard getCryptoCard(String sPassword) {
                return "1234".equals(sPassword) ? card : null;
            }
        });
        dnie.setPassword("1234");
        DnieManager.getInstance(RuntimeEnvironment.getApplication());
        KeyStore keyStore = KeyStore.getInstance("DnieKeyStore", "DnieProvider");
        keyStore.load(new DnieLoadStoreParameter(dnie));

        assertEquals(new TreeSet<>(Arrays.asList("AuthenticationPublicKey", "CertAutenticacion", "CertFirmaDigital",
                "KprivAutenticacion", "KprivFirmaDigital", "SignaturePublicKey")), new TreeSet<>(Collections.list(keyStore.aliases())));
        X509Certificate[] chain = (X509Certificate[]) keyStore.getCertificateChain("CertFirmaDigital");
        assertEquals("CN=CertFirmaDigital", chain[0].getSubjectX500Principal().getName());
        assertEquals("CN=CertCAIntermediaDGP", chain[1].getSubjectX500Principal().getName());
        assertEquals(pair.getPublic(), keyStore.getKey("AuthenticationPublicKey", null));
        assertEquals(((RSAPrivateKey) pair.getPrivate()).getModulus(), ((RSAPrivateKey) keyStore.getKey("KprivAutenticacion", null)).getModulus());
    }

    /** The card's photo: a 2x2 JPEG 2000 (JP2) image of red, green, blue and white pixels. */
    @Test
    public void jpeg2000ImageDecodes() throws Exception {
        byte[] jp2 = Base64.getDecoder().decode("AAAADGpQICANCocKAAAAFGZ0eXBqcDIgAAAAAGpwMiAAAAAtanAyaAAAABZpaGRyAAAAAgAAAAIAAwcHAQAAAAAPY29scgEAAAAAABAAAACPanAyY/9P/1EALwAAAAAAAgAAAAIAAAAAAAAAAAAAAAIAAAACAAAAAAAAAAAAAwcBAQcBAQcBAf9SAAwAAQABAQAEBAAB/1wABEBA/10ABQFASP9dAAUCQEj/kAAKAAAAAAAwAAH/XQAFAUBI/10ABQJASP+Tz7QYCM4DZfA9z8AMCnQWz8AIAxj/2Q==");
        Bitmap bitmap = Tools.toBitmapFromJpeg2000(new ByteArrayInputStream(jp2));
        assertEquals(Arrays.asList(0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF),
                Arrays.asList(bitmap.getPixel(0, 0), bitmap.getPixel(1, 0), bitmap.getPixel(0, 1), bitmap.getPixel(1, 1)));
    }
}
