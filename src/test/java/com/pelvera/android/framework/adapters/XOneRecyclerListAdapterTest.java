package com.pelvera.android.framework.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneDataLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/**
 * A recycler list over "Citas" of t5/mappings.xml whose rows are changed from a script thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class XOneRecyclerListAdapterTest {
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
    public void rowModifiedOffTheUiThreadKeepsTheRowCountUntilTheUiReplacesIt() throws Exception {
        IXoneCollection citas = appData.GetCollection("Citas");
        XOneRecyclerListAdapter adapter = new XOneRecyclerListAdapter(RuntimeEnvironment.getApplication(), citas,
                new XoneDataLayout(null, true, false, false, false, true), null, false, 0,
                480, 800, 480, 800, 100, 100, 0, false, null);
        adapter.addItem(0, citas.CreateObject());
        adapter.addItem(1, citas.CreateObject());
        Exception[] error = new Exception[1];
        Thread script = new Thread(() -> {
            try {
                adapter.modifyItem(0, citas.CreateObject());
            } catch (Exception e) {
                error[0] = e;
            }
        });
        script.start();
        script.join(10000);
        if (error[0] != null)
            throw error[0];

        assertEquals(2, adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getItemCount());
    }
}
