package com.pelvera.android.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SmsManager;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.listeners.XOnePhoneServiceListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import xone.interfaces.XoneScriptException;
import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/**
 * A script's ui.SendSms queues the message and starts the sender job, which hands it to
 * SmsManager; an empty number is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsSenderServiceTest.PhoneSmsService.class)
public class SmsSenderServiceTest {
    /**
     * The phone's SMS service: Robolectric's default SmsManager has no subscription at SDK 35. The
     * default is the manager of subscription 1 (its own default instance outlives a test's shadows).
     */
    @Implements(value = SmsManager.class, isInAndroidSdk = false)
    public static class PhoneSmsService extends ShadowSmsManager {
        @Implementation
        protected static SmsManager getDefault() {
            return SmsManager.getSmsManagerForSubscriptionId(1);
        }
    }

    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        appData = DemoApp.load();
        appData.setUserInterface(new XoneGlobalUI());
    }

    @After
    public void close() throws Exception {
        DemoApp.close(appData);
    }

    @Test
    public void scriptSendsTheMessageAndRefusesAnEmptyNumber() throws Exception {
        // The radio reports service to the app's listener (one per process, so told directly).
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        XOnePhoneServiceListener.getInstance().onServiceStateChanged(inService);

        DemoApp.run(appData, "vbscript", "ui.SendSms \"600111222\", \"Pedido 42 listo para recoger\"\n");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class)).getPendingJob(R.id.sms_sender_service_id));
        // The job scheduler hands the queued work to the service; it runs here.
        Robolectric.buildService(SmsSenderService.class).create().get()
                .onHandleWork(new Intent().putExtra("nWaitBeforeSend", 0L).putExtra("bInitialLaunch", false));
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("600111222", sent.getDestinationAddress());
        assertEquals("Pedido 42 listo para recoger", sent.getText());
        assertNotNull(sent.getSentIntent());

        try {
            DemoApp.run(appData, "vbscript", "ui.SendSms \"\", \"sin destino\"\n");
            fail("empty number sent");
        } catch (XoneScriptException e) {
            assertEquals("Send(): Empty phone number\nIn line number: 1", e.getMessage());
        }
    }
}
