package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.pelvera.android.utils.PermissionsRequestTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to the system permission prompt reaches the task registered for its request code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraActivityTest {

    @Test
    public void permissionResultReachesTheRegisteredTask() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).get();
        final List<String> answers = new ArrayList<>();
        PermissionsRequestTask task = new PermissionsRequestTask(false, 8006, "", Manifest.permission.CAMERA) {
            @Override
            public void onPermissionsGranted(List<String> permissions) {
                answers.add("granted " + permissions);
            }

            @Override
            public void onPermissionsDenied(List<String> permissions) {
                answers.add("denied " + permissions);
            }
        };
        String[] camera = {Manifest.permission.CAMERA};

        activity.addOnPermissionsGrantedListener(task);
        activity.onRequestPermissionsResult(8006, camera, new int[] {PackageManager.PERMISSION_DENIED});
        activity.addOnPermissionsGrantedListener(task);
        activity.onRequestPermissionsResult(8006, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("[denied [android.permission.CAMERA], granted [android.permission.CAMERA]]", answers.toString());
    }
}
