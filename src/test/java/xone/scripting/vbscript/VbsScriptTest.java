package xone.scripting.vbscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.DemoAppScripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.DemoApp;
import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneDataObject;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;

/**
 * VBScript programs run the way the app runs them: XoneApplication loaded with the demo app,
 * RunScript(module, "vbscript", code, context).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class VbsScriptTest extends DemoAppScripts {

    private Recorder run(String sCode) throws Exception {
        Recorder rec = new Recorder();
        DemoApp.run(appData, "vbscript", sCode, "rec", rec);
        return rec;
    }

    @Test
    public void everyStatementKindGivesTheRightResult() throws Exception {
        Recorder rec = run("Dim s, i, a, arr(3)\r\n"
                + "s = \"\"\r\n"
                + "For i = 1 To 5 Step 2\r\n"
                + "  s = s & i\r\n"
                + "Next\r\n"
                + "rec.Put \"for\", s\r\n"
                + "i = 0\r\n"
                + "While i < 3\r\n"
                + "  i = i + 1\r\n"
                + "Wend\r\n"
                + "rec.Put \"while\", i\r\n"
                + "Do While i < 10\r\n"
                + "  i = i + 1\r\n"
                + "  If i = 5 Then Exit Do\r\n"
                + "Loop\r\n"
                + "rec.Put \"dowhile\", i\r\n"
                + "Do\r\n"
                + "  i = i - 3\r\n"
                + "Loop Until i < 0\r\n"
                + "rec.Put \"loopuntil\", i\r\n"
                + "If i > 0 Then\r\n"
                + "  a = \"pos\"\r\n"
                + "Else\r\n"
                + "  a = \"neg\"\r\n"
                + "End If\r\n"
                + "rec.Put \"if\", a\r\n"
                + "Select Case i\r\n"
                + "  Case 1, 2\r\n"
                + "    a = \"small\"\r\n"
                + "  Case -1\r\n"
                + "    a = \"minus one\"\r\n"
                + "  Case Else\r\n"
                + "    a = \"other\"\r\n"
                + "End Select\r\n"
                + "rec.Put \"select\", a\r\n"
                + "arr(2) = \"two\"\r\n"
                + "rec.Put \"array\", arr(2)\r\n"
                + "rec.Put \"function\", Twice(21)\r\n"
                + "Greet \"bob\" : rec.Put \"colon\", \"same line\"\r\n"
                + "rec.Put \"concat\", 1 & 2\r\n"
                + "rec.Put \"plus\", \"3\" + 4\r\n"
                + "rec.Put \"expr\", 2 + 3 * 4 - 10 / 4\r\n"
                + "rec.Put \"logic\", (1 < 2) And Not (3 = 4)\r\n"
                + "Function Twice(n)\r\n"
                + "  Twice = n * 2\r\n"
                + "End Function\r\n"
                + "Sub Greet(sName)\r\n"
                + "  rec.Put \"sub\", \"hi \" & sName\r\n"
                + "  Exit Sub\r\n"
                + "  rec.Put \"sub\", \"not reached\"\r\n"
                + "End Sub\r\n");
        assertEquals("135", String.valueOf(rec.values.get("for")));
        assertEquals(3L, NumberUtils.SafeToLong(rec.values.get("while")));
        assertEquals(5L, NumberUtils.SafeToLong(rec.values.get("dowhile")));
        assertEquals(-1L, NumberUtils.SafeToLong(rec.values.get("loopuntil")));
        assertEquals("neg", rec.values.get("if"));
        assertEquals("minus one", rec.values.get("select"));
        assertEquals("two", rec.values.get("array"));
        assertEquals(42L, NumberUtils.SafeToLong(rec.values.get("function")));
        assertEquals("hi bob", rec.values.get("sub"));
        assertEquals("same line", rec.values.get("colon"));
        assertEquals("12", rec.values.get("concat"));
        assertEquals("7", String.valueOf(rec.values.get("plus")));
        assertEquals(11.5, NumberUtils.SafeToDouble(rec.values.get("expr")), 0);
        assertEquals(Boolean.TRUE, rec.values.get("logic"));
    }

    @Test
    public void untilEndsOnANonZeroNumberAsOnTrue() throws Exception {
        Recorder rec = run("i = 0\r\n"
                + "Do Until InStr(\"abc\", \"b\")\r\n"
                + "  i = i + 1\r\n"
                + "  If i = 5 Then Exit Do\r\n"
                + "Loop\r\n"
                + "rec.Put \"dountil\", i\r\n"
                + "i = 0\r\n"
                + "Do\r\n"
                + "  i = i + 1\r\n"
                + "  If i = 5 Then Exit Do\r\n"
                + "Loop Until InStr(\"abc\", \"b\")\r\n"
                + "rec.Put \"loopuntil\", i\r\n");
        assertEquals(0L, NumberUtils.SafeToLong(rec.values.get("dountil")));
        assertEquals(1L, NumberUtils.SafeToLong(rec.values.get("loopuntil")));
    }

    @Test
    public void scriptReadsAndWritesRuntimeObjectMembersThroughTheirTypeInfo() throws Exception {
        Recorder rec = run("rec.Caption = \"first\"\r\n"
                + "Set o = rec\r\n"
                + "o.Put \"read\", o.Caption\r\n"
                + "o.Put \"call\", rec.Twice(4) + 1\r\n");
        assertEquals("first", rec.values.get("read"));
        assertEquals(9L, NumberUtils.SafeToLong(rec.values.get("call")));
        assertTrue(rec.calls.toString(), rec.calls.contains("caption:1"));
        assertTrue(rec.calls.toString(), rec.calls.contains("caption:2"));
        assertTrue(rec.calls.toString(), rec.calls.contains("twice:0"));
    }

    @Test
    public void runtimeErrorsCarryTheirLineAndOnErrorResumeNextGoesOn() throws Exception {
        try {
            run("a = 1\r\n"
                    + "b = \"abc\" * 2\r\n"
                    + "rec.Put \"after\", 1\r\n");
            fail("a type mismatch must stop the script");
        } catch (XoneScriptException e) {
            assertEquals(2, e.getLine());
        }
        Recorder rec = run("On Error Resume Next\r\n"
                + "b = \"abc\" * 2\r\n"
                + "rec.Put \"number\", Err.Number\r\n"
                + "rec.Put \"after\", \"went on\"\r\n"
                + "Err.Clear\r\n");
        assertTrue(NumberUtils.SafeToLong(rec.values.get("number")) != 0);
        assertEquals("went on", rec.values.get("after"));
        try {
            run("a = 1\r\n"
                    + "a = AppData.NoSuchMethod(a)\r\n");
            fail("an unknown method must stop the script");
        } catch (XoneScriptException e) {
            assertEquals(2, e.getLine());
            assertTrue(e.getMessage(), e.getMessage().endsWith("'NoSuchMethod'\nIn line number: 2"));
        }
        try {
            run("Function F(x)\r\n"
                    + "  If x > 1 Then F = NoSuchFunction(x)\r\n"
                    + "End Function\r\n"
                    + "For i = 1 To 2\r\n"
                    + "  a = F(i)\r\n"
                    + "Next\r\n");
            fail("an undefined function must stop the script");
        } catch (XoneScriptException e) {
            // The interpreter's own error gets its line once, through the Function, If and For blocks.
            assertTrue(e.getMessage(), e.getMessage().endsWith("'NoSuchFunction'\nIn line number: 2"));
        }
        try {
            run("Function Broken(\r\n");
            fail("a syntax error must be reported");
        } catch (XoneScriptException e) {
            assertEquals(1, e.getLine());
        }
    }

    @Test
    public void assignsAFieldThroughThisCalledWithItsName() throws Exception {
        XoneDataObject obj = appData.GetCollection("Clientes").CreateObject();
        appData.RunScript("test", "vbscript", "This(\"NOMBRE\") = \"set\"\r\n", new ScriptContext(obj));
        assertEquals("set", obj.get("NOMBRE"));
    }

    @Test
    public void powersWithZeroNegativeAndFractionalExponents() throws Exception {
        Recorder rec = run("rec.Put \"zero\", 5 ^ 0\r\n"
                + "rec.Put \"negative\", 2 ^ -1\r\n"
                + "rec.Put \"root\", 100 ^ 0.5\r\n");
        assertEquals(1.0, NumberUtils.SafeToDouble(rec.values.get("zero")), 0);
        assertEquals(0.5, NumberUtils.SafeToDouble(rec.values.get("negative")), 0);
        assertEquals(10.0, NumberUtils.SafeToDouble(rec.values.get("root")), 0);
    }

    @Test
    public void aNumericStringWithAFractionIsMultipliedWhole() throws Exception {
        Recorder rec = run("rec.Put \"product\", \"2.5\" * 2\r\n");
        assertEquals(5.0, NumberUtils.SafeToDouble(rec.values.get("product")), 0);
    }

    @Test
    public void subtractingDaysFromADateMovesItBack() throws Exception {
        Recorder rec = run("d = DateAdd(\"d\", 1, CDate(\"2024-03-14\"))\r\n"
                + "rec.Put \"day\", Day(d - 3)\r\n");
        assertEquals(12L, NumberUtils.SafeToLong(rec.values.get("day")));
    }

    @Test
    public void subtractingDaysFromACDateValueMovesItBack() throws Exception {
        Recorder rec = run("rec.Put \"day\", Day(CDate(\"2024-03-15\") - 3)\r\n");
        assertEquals(12L, NumberUtils.SafeToLong(rec.values.get("day")));
    }

    @Test
    public void absOfAnIntegerResult() throws Exception {
        Recorder rec = run("rec.Put \"abs\", Abs(InStr(\"abc\", \"c\"))\r\n");
        assertEquals(3L, NumberUtils.SafeToLong(rec.values.get("abs")));
    }

    @Test
    public void cSngConvertsText() throws Exception {
        Recorder rec = run("rec.Put \"csng\", CSng(\"2.5\") * 2\r\n");
        assertEquals(5.0, NumberUtils.SafeToDouble(rec.values.get("csng")), 0);
    }

    @Test
    public void formatNumberWithNoFractionDigitsRounds() throws Exception {
        Recorder rec = run("rec.Put \"one\", FormatNumber(2.9)\r\n"
                + "rec.Put \"large\", FormatNumber(3000000000.6, 0)\r\n");
        assertEquals("3", rec.values.get("one"));
        assertEquals("3000000001", rec.values.get("large"));
    }

    @Test
    public void aNameFollowedOnlyBySpacesEndsTheLine() throws Exception {
        Recorder rec = run("a = 5\r\n"
                + "b = a   \r\n"
                + "rec.Put \"b\", b\r\n");
        assertEquals(5L, NumberUtils.SafeToLong(rec.values.get("b")));
    }

    /** A runtime object as the app's own ones are: members described by type info, run by Invoke. */
    static class Recorder implements IRuntimeObject {
        final Map<String, Object> values = new HashMap<>();
        final List<String> calls = new ArrayList<>();
        private Object caption;

        @Override
        public String getName() {
            return "rec";
        }

        @Override
        public String getDefaultMethod() {
            return null;
        }

        @Override
        public IRuntimeScope getScope() {
            return null;
        }

        @Override
        public IRuntimeTypeInfo GetTypeInfo(String sName) {
            switch (sName.toLowerCase(Locale.US)) {
                case "caption":
                    return new XoneVBSTypeInfoHolder("Caption", RuntimeTypeInfoType.RTTI_PROPERTY);
                case "put":
                case "twice":
                    return new XoneVBSTypeInfoHolder(sName, RuntimeTypeInfoType.RTTI_FUNCTION);
                default:
                    return null;
            }
        }

        @Override
        public Object GetPropertyManager(String sName, Object[] oParams) {
            XoneVBSPropertyManager pm = new XoneVBSPropertyManager(sName, this, null, GetTypeInfo(sName));
            pm.setParameters(oParams);
            return pm;
        }

        @Override
        public Object Invoke(String sName, int nInvokeType, Object[] oParams) {
            String sMember = sName.toLowerCase(Locale.US);
            calls.add(sMember + ":" + nInvokeType);
            switch (sMember) {
                case "put":
                    values.put(String.valueOf(oParams[0]), oParams[1]);
                    return null;
                case "twice":
                    return NumberUtils.SafeToLong(oParams[0]) * 2;
                case "caption":
                    if (nInvokeType == 1)
                        caption = oParams[oParams.length - 1];
                    return caption;
                default:
                    throw new IllegalArgumentException("Unknown member " + sName);
            }
        }
    }
}
