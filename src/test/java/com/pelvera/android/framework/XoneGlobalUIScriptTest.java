package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;

import com.pelvera.android.script.runtimeobjects.DemoAppScripts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xone.runtime.core.DemoApp;
import xone.scripting.vbscript.XoneVBSVariable;

/**
 * ui functions called from VBScript with the arguments their type info declares: optional ones
 * left out, and the one button value of SetMessageBoxResult passed on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class XoneGlobalUIScriptTest extends DemoAppScripts {

    @Before
    public void setUpUi() {
        appData.setUserInterface(new XoneGlobalUI());
    }

    private int vbs(String call) throws Exception {
        XoneVBSVariable res = new XoneVBSVariable("res", null, appData);
        DemoApp.run(appData, "vbscript", "res = " + call + "\n", "res", res);
        return ((Number) res.getValue()).intValue();
    }

    @Test
    public void optionalAndSingleArgumentsAreAccepted() throws Exception {
        // The off-duration is optional.
        assertEquals(0, vbs("ui.SetNotificationLed(\"#FF0000\", 500)"));
        // The button value reaches the method; with no custom dialog shown it gives -1.
        assertEquals(-1, vbs("ui.SetMessageBoxResult(1)"));
        // No arguments keep the app-name defaults.
        DemoApp.run(appData, "vbscript", "ui.CreateShortcut\n");
    }
}
