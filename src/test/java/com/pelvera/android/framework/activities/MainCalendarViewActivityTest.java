package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/**
 * The calendar activity over "Citas" of t5/mappings.xml shows the info messages posted to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class MainCalendarViewActivityTest {
    private XoneApplication appData;

    @Before
    public void loadApp() throws Exception {
        appData = DemoApp.loadT5();
        assertNotNull(appData.LogonUser("admin", "", "Unknown user {0}"));
    }

    @After
    public void close() throws Exception {
        DemoApp.close(appData);
    }

    @Test
    public void firstInfoMessageShowsItsText() throws Exception {
        MainCalendarViewActivity activity = Robolectric.buildActivity(MainCalendarViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainCalendarViewActivity.class).putExtra("collname", "Citas"))
                .setup().get();
        Field field = MainCalendarViewActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        Message msg = ((Handler) field.get(activity)).obtainMessage(700);
        Bundle data = new Bundle();
        data.putInt("code", -1);
        data.putString("title", "Citas");
        data.putString("message", "Saved");
        msg.setData(data);
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
    }
}
