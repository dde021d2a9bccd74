package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.DemoApp;

/**
 * Checks of values from scripts: XOneValidator (JavaScript and VBScript) and the reserved object
 * crypto (Web Crypto random values).
 */
@RunWith(RobolectricTestRunner.class)
public class XOneValidatorTest extends DemoAppScripts {

    private Object run(String language, String code, Object... params) throws Exception {
        return DemoApp.run(appData, language, code, params);
    }

    @Test
    public void validatorChecksFormatsAndCheckDigits() throws Exception {
        Object result = run("javascript", "var v = createObject('XOneValidator');\n"
                + "[v.isValidNif('12345678Z'), v.isValidNif('12345678A'), v.isValidNif('X1234567L'), v.isValidNif('X1234567T'),\n"
                + " v.isValidIban('ES91 2100 0418 4502 0005 1332'), v.isValidIban('ES91 2100 0418 4502 0005 1333'),\n"
                + " v.isValidCreditCard('4111-1111-1111-1111'), v.isValidCreditCard('4111 1111 1111 1112'), v.isValidCreditCard('411'),\n"
                + " v.isValidEmail(' ana@example.com '), v.isValidEmail('ana@'), v.isValidIpAddress('192.168.1.10'),\n"
                + " v.isValidIpAddress('999.1.1.1'), v.isValidUrl('https://example.com/a?b=1'), v.isValidPhoneNumber(''),\n"
                + " v.isValidNif(null)].join('|');");
        assertEquals("true|false|true|false|true|false|true|false|false|true|false|true|false|true|false|false",
                String.valueOf(result));
        expect(IllegalArgumentException.class, null, "createObject('XOneValidator').isValidEmail();");
        expect(IllegalArgumentException.class, null, "createObject('XOneValidator').isValidIban('a', 'b');");

        // VBScript reaches the same checks through the object's Invoke; CreateObjectEx wraps any
        // Java object (XoneCreateObject), whose public fields scripts write and read, and passes
        // further arguments to its constructor, numbers to int parameters too.
        xone.scripting.vbscript.XoneVBSVariable res = new xone.scripting.vbscript.XoneVBSVariable("res", null, appData);
        run("vbscript", "Set v = CreateObject(\"XOneValidator\")\nSet p = CreateObjectEx(\"android.graphics.Point\")\n"
                + "Set q = CreateObjectEx(\"android.graphics.Point\", 3, 4)\n"
                + "p.x = 5\nres = v.IsValidNif(\"Y1234567X\") & \"|\" & p.x & \"|\" & q.y\n", "res", res);
        assertEquals("true|5|4", String.valueOf(res.getValue()).toLowerCase());
    }

    @Test
    public void cryptoFillsIntegerTypedArraysAndMakesUuids() throws Exception {
        Object result = run("javascript", "var a = new Uint8Array(64);\n"
                + "var same = crypto.getRandomValues(a) === a, set = 0;\n"
                + "for (var i = 0; i < a.length; i++) if (a[i] != 0) set++;\n"
                + "var buf = new ArrayBuffer(16);\n"
                + "crypto.getRandomValues(new Uint32Array(buf, 8, 2));\n"
                + "var head = new Uint8Array(buf, 0, 8), tail = new Uint8Array(buf, 8, 8), h = 0, t = 0;\n"
                + "for (var j = 0; j < 8; j++) { h += head[j]; t += tail[j]; }\n"
                + "var u = crypto.randomUUID();\n"
                + "[same, set > 40, h, t > 0, /^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$/.test(u),\n"
                + " u != crypto.randomUUID()].join('|');");
        assertEquals("true|true|0|true|true|true", String.valueOf(result));

        expect(IllegalArgumentException.class, "Floating point", "crypto.getRandomValues(new Float32Array(4));");
        expect(IllegalArgumentException.class, "larger than", "crypto.getRandomValues(new Uint8Array(65537));");
        expect(IllegalArgumentException.class, "integer typed array", "crypto.getRandomValues([1, 2]);");
        expect(IllegalArgumentException.class, null, "crypto.getRandomValues();");
    }
}
