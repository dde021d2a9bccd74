package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import xone.runtime.core.DemoApp;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.IniFileHandler;

/**
 * The replica console on the demo app's license.ini, database and replicator files (no licence
 * server needed), and ImageInfo on a small JPEG with EXIF tags.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicaConsoleAndImageInfoTest extends DemoAppScripts {

    private String licence(String key) throws Exception {
        return new IniFileHandler(new File(app.getExecutionPath(), "license.ini")).getValue(key);
    }

    private boolean licenceHas(String key) throws Exception {
        return new String(Files.readAllBytes(new File(app.getExecutionPath(), "license.ini").toPath()), StandardCharsets.UTF_8).contains(key);
    }

    @Test
    public void restrictionsAreWrittenToAndClearedFromTheLicenceFile() throws Exception {
        run("replica.setRestriction('Sync', {tables: 'gen_clientes', wifiOnly: true}).setRestriction('Gps', {on: false});");
        assertEquals("{\"tables\":\"gen_clientes\",\"wifiOnly\":true}", licence("RestrictionSync"));
        assertEquals("{\"on\":false}", licence("RestrictionGps"));

        // VBScript passes "key:value[,value]" strings; values become booleans, numbers or lists.
        DemoApp.run(appData, "vbscript", "Dim a(2)\na(0) = \"wifi:TRUE\"\na(1) = \"n:3\"\na(2) = \"k:x,2\"\n"
                + "Set r = CreateObject(\"XOneReplicaConsole\")\nr.SetRestriction \"Net\", a\n");
        assertEquals("{\"wifi\":true,\"n\":3,\"k\":[\"x\",2]}", licence("RestrictionNet"));

        run("replica.clearRestrictions('Sync,Gps');");
        assertFalse(licenceHas("RestrictionSync") || licenceHas("RestrictionGps"));
        assertEquals("{\"wifi\":true,\"n\":3,\"k\":[\"x\",2]}", licence("RestrictionNet"));
        run("replica.clearAllRestrictions();");
        assertFalse(licenceHas("Restriction"));
        assertEquals("bd/gestion.db", licence("ConnString"));

        expect(IllegalArgumentException.class, "Restriction name is empty", "replica.setRestriction('', {a: 1});");
        expect(IllegalArgumentException.class, "Empty options", "replica.setRestriction('Sync', null);");
        expect(IllegalArgumentException.class, "Incorrect parameter type", "replica.setRestriction('Sync', 5);");
        expect(IllegalArgumentException.class, null, "replica.clearRestrictions();");
    }

    @Test
    public void licenceHostsQueueAndCountersAreRead() throws Exception {
        expect(NullPointerException.class, "Empty license number", "replica.getMid();");
        Files.write(new File(app.getExecutionPath(), "license.ini").toPath(),
                "hostname=main.example.com\nhostname3=third.example.com\nConnString=bd/gestion.db\n".getBytes(StandardCharsets.UTF_8));
        app.getSharedPreferences("com.pelvera.replicator.shared." + app.getAppName(), 0).edit()
                .putInt("rxsession", 4).putInt("tx", 9).apply();
        Files.write(new File(app.getFilesDir(), "log_replicator.log").toPath(),
                "##XONEREPLICATORTAG##started null\nsent 9\n\nignored\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("main.example.com|main.example.com|third.example.com|0|4|9|started\nsent 9\n", String.valueOf(run(
                "var r = replica;\n"
                + "[r.getHostname(), r.getHostname(1), r.getHostname(3),\n"
                + " r.getReplicaQueuePendingOperations('gestion.db'), r.getRecordsRx(), r.getTotalRecordsTx(), r.getLog()].join('|');")));

        expect(IllegalArgumentException.class, "Incorrect parameter", "replica.getHostname(-1);");
        expect(IllegalArgumentException.class, "Unknown replica type", "replica.start('everything');");
        expect(IllegalArgumentException.class, "Invalid parameter", "replica.processReplicatorQueue(5);");
    }

    @Test
    public void imageInfoReadsSizeAndWritesExifTags() throws Exception {
        // Bare names are looked up in the app's icons folder.
        File photo = new File(app.getExecutionPath(), "icons/photo.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        // No MIME type: Robolectric's legacy BitmapFactory leaves it unset (native graphics has no Linux Arm build).
        assertEquals("8|6|T7|Pelvera|Ana", String.valueOf(run(
                "var img = createObject('ImageDrawing').getImageInfo('photo.jpg');\n"
                + "img.setExifTag('Make', 'Pelvera').setExifTag({Model: 'T7', Artist: 'Ana'});\n"
                + "var meta = img.getExifMetadata();\n"
                + "[img.getWidth(), img.getHeight(), img.getExifTag('Model'), meta.Make, meta.Artist].join('|');")));
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        assertEquals("T7", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals("Pelvera", exif.getAttribute(ExifInterface.TAG_MAKE));

        XoneVBSVariable width = new XoneVBSVariable("w", null, appData);
        DemoApp.run(appData, "vbscript", "Set d = CreateObject(\"ImageDrawing\")\nSet i = d.GetImageInfo(\"photo.jpg\")\nw = i.GetWidth()\n", "w", width);
        assertEquals(8, ((Number) width.getValue()).intValue());

        expect(FileNotFoundException.class, null, "createObject('ImageDrawing').getImageInfo('none.jpg');");
        expect(IllegalArgumentException.class, null, "createObject('ImageDrawing').getImageInfo('photo.jpg').getExifTag();");
        expect(IllegalArgumentException.class, null, "createObject('ImageDrawing').getImageInfo('photo.jpg').setExifTag('a', 'b', 'c');");
    }
}
