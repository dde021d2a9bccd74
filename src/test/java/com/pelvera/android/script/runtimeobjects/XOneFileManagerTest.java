package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import xone.runtime.core.DemoApp;
import xone.scripting.vbscript.XoneVBSVariable;

/**
 * Files through the scripts' objects: FileManager from JavaScript, Scripting.FileSystemObject from
 * VBScript and the IniParser, on the demo app loaded by xoneApp.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneFileManagerTest extends DemoAppScripts {
    private File files;

    @Before
    public void prepare() throws Exception {
        files = new File(app.getAbsoluteFilePath());
    }

    private Object run(String language, String code, Object... params) throws Exception {
        return DemoApp.run(appData, language, code, params);
    }

    private Throwable jsError(String code) {
        try {
            run("javascript", "var fm = createObject('FileManager');\n" + code);
        } catch (Throwable e) {
            return e;
        }
        throw new AssertionError("no error from: " + code);
    }

    @Test
    public void fileManagerWritesCopiesZipsAndDeletesAppFiles() throws Exception {
        Object result = run("javascript",
                "var fm = createObject('FileManager');\n"
                + "fm.saveFile('notes/a.txt', 'hola');\n"
                + "fm.saveFile('notes/a.txt', ' mundo', true);\n"
                + "var r = [fm.readFile('notes/a.txt'), fm.fileExists('notes/a.txt'), fm.directoryExists('notes'),\n"
                + "  fm.copy('notes/a.txt', 'b.txt'), fm.getSize('b.txt'), fm.rename('b.txt', 'c.txt'), fm.fileExists('b.txt')];\n"
                + "fm.toFile(fm.toBase64('c.txt'), 'd.txt');\n"
                + "r.push(fm.zip('notes', 'notes.zip'), fm.unzip('notes.zip', 'out'), fm.listFiles('notes').length);\n"
                + "r.push(fm.delete('c.txt'), fm.fileExists('c.txt'), fm.getChecksum('d.txt', 'sha256'));\n"
                + "r.join('|');");
        String sha = java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                .digest("hola mundo".getBytes(StandardCharsets.UTF_8)));
        // ReadFile gives each line back ended by a newline.
        assertEquals("hola mundo\n|0|0|0|10|0|-1|0|0|1|0|-1|" + sha, String.valueOf(result));
        assertEquals("hola mundo", read(new File(files, "notes/a.txt")));
        assertEquals("hola mundo", read(new File(files, "d.txt")));
        assertFalse(new File(files, "c.txt").exists());
        assertTrue(new File(files, "notes.zip").length() > 0);
        // Zip entries are relative to the zipped folder.
        assertEquals("hola mundo", read(new File(files, "out/a.txt")));
    }

    @Test
    public void fileManagerRejectsMissingArgumentsAndFiles() throws Exception {
        assertEquals("-1|-1|-1", String.valueOf(run("javascript", "var fm = createObject('FileManager');\n"
                + "[fm.fileExists('nothing.txt'), fm.delete('nothing.txt'), fm.copy('nothing.txt', 'x.txt')].join('|');")));
        assertTrue(jsError("fm.readFile();") instanceof IllegalArgumentException);
        assertTrue(jsError("fm.readFile('a', 'UTF-8', 'extra');") instanceof IllegalArgumentException);
        Throwable missing = jsError("fm.readFile('nothing.txt');");
        assertTrue(missing instanceof IllegalArgumentException);
        assertTrue(missing.getMessage().contains("doesn't exist"));
        assertTrue(jsError("fm.getChecksum('nothing.txt');") instanceof FileNotFoundException);
        assertFalse(new File(files, "x.txt").exists());
    }

    @Test
    public void fileSystemObjectFromVbscript() throws Exception {
        File dir = new File(files, "fso");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "one.txt").toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        XoneVBSVariable res = new XoneVBSVariable("res", null, appData);
        String src = new File(dir, "one.txt").getAbsolutePath(), dst = new File(dir, "two.txt").getAbsolutePath();
        run("vbscript", "Set fso = CreateObject(\"Scripting.FileSystemObject\")\n"
                + "fso.CopyFile src, dst\n"
                + "res = fso.FileLen(dst) & \"|\" & fso.Dir(dirpath)\n"
                + "fso.Kill src\n",
                "res", res, "src", src, "dst", dst, "dirpath", dir.getAbsolutePath());
        String value = String.valueOf(res.getValue());
        assertTrue(value, value.equals("5|one.txt") || value.equals("5|two.txt"));
        assertFalse(new File(src).exists());
        assertEquals("12345", read(new File(dst)));
        try {
            run("vbscript", "Set fso = CreateObject(\"Scripting.FileSystemObject\")\nfso.Kill src\n", "src", src);
            fail("deleted a missing file");
        } catch (Exception e) {
            assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("File Not Found"));
        }
    }

    @Test
    public void fileSystemObjectTakesOptionalArgumentsAndListsOnWithDir() throws Exception {
        File dir = new File(files, "fso2");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "one.txt").toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        XoneVBSVariable res = new XoneVBSVariable("res", null, appData);
        String src = new File(dir, "one.txt").getAbsolutePath(), dst = new File(dir, "two.txt").getAbsolutePath();
        run("vbscript", "Set fso = CreateObject(\"Scripting.FileSystemObject\")\n"
                + "fso.CopyFile src, dst, True\n"
                + "res = fso.Dir(dirpath) & \"|\" & fso.Dir()\n"
                + "fso.DeleteFile src, True\n",
                "res", res, "src", src, "dst", dst, "dirpath", dir.getAbsolutePath());
        String value = String.valueOf(res.getValue());
        assertTrue(value, value.equals("one.txt|two.txt") || value.equals("two.txt|one.txt"));
        assertEquals("12345", read(new File(dst)));
        assertFalse(new File(src).exists());
    }

    @Test
    public void iniParserParsesEditsSavesAndReloads() throws Exception {
        Object result = run("javascript",
                "var ini = createObject('IniParser');\n"
                + "ini.parseFromString('Top=1\\n[db]\\nhost=127.0.0.1\\nport=5432\\n');\n"
                + "var r = [ini.getValue('Top'), ini.getValueBySection('db', 'port')];\n"
                + "createObject('FileManager').createDirectory('conf');\n"
                + "ini.setValueBySection('db', 'port', '6000').save('conf/app.ini');\n"
                + "r.push(createObject('IniParser').parseFromFile('conf/app.ini').getValueBySection('db', 'port'));\n"
                + "r.join('|');");
        assertEquals("1|5432|6000", String.valueOf(result));
        String saved = read(new File(files, "conf/app.ini"));
        assertTrue(saved, saved.contains("[db]") && saved.contains("port=6000"));

        Throwable notOpen = jsError("createObject('IniParser').serialize();");
        assertTrue(notOpen instanceof IllegalStateException);
        Throwable noFile = jsError("createObject('IniParser').parseFromFile('nothing.ini');");
        assertTrue(noFile.getMessage().contains("INI file does not exist"));
        assertTrue(jsError("createObject('IniParser').parseFromString('');") instanceof IllegalArgumentException);
    }

    @Test
    public void downloadAcceptsTheMimeTypeWithACharset() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hola".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.txt";
            assertEquals(0, ((Number) run("javascript", "createObject('FileManager').download(url, 'dl/a.txt', 'text/plain');", "url", url)).intValue());
            assertEquals("hola", read(new File(files, "dl/a.txt")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileObjectLoopEndsAfterTheLastLine() throws Exception {
        Files.write(new File(app.getExecutionPath(), "lines.txt").toPath(), "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
        XoneVBSVariable res = new XoneVBSVariable("res", null, appData);
        run("vbscript", "Set f = CreateObject(\"FileObject\")\nf.Open \"##APP##/lines.txt\", 1\ns = \"\"\n"
                + "Do While Not f.EOF\ns = s & f.LineInputString & \";\"\nLoop\nf.Close\nres = s\n", "res", res);
        assertEquals("one;two;", String.valueOf(res.getValue()));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
