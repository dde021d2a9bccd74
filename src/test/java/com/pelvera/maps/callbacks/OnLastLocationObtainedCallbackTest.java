package com.pelvera.maps.callbacks;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.google.android.gms.tasks.Tasks;
import com.pelvera.maps.services.XoneGPSServiceV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.Reference;

/**
 * The GPS service's last-location lookup, as its completion callback receives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnLastLocationObtainedCallbackTest {

    @Test
    public void aFailedLookupAddsNoPositionAndDoesNotThrow() {
        XoneGPSServiceV2 service = Robolectric.buildService(XoneGPSServiceV2.class).get();

        // A lookup fails, e.g. when the location permission is missing.
        new OnLastLocationObtainedCallback(service)
                .onComplete(Tasks.<Location>forException(new SecurityException("Missing location permission")));

        assertTrue(service.getGpsPosition().toString().contains("<F N='STATUS' V='0' />"));
        Reference.reachabilityFence(service);
    }
}
