package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;

import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The script object SystemSettings.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest extends DemoAppScripts {

    @Test
    public void addPinShortcutAsksTheLauncherToPinIt() throws Exception {
        File icon = new File(app.getFilesDir(), "icon.png");
        try (FileOutputStream fos = new FileOutputStream(icon)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        run("systemSettings.addPinShortcut({id: 'orders', label: 'Orders', icon: '"
                + icon.getAbsolutePath() + "'});");

        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        assertEquals("orders", shortcuts.getPinnedShortcuts().get(0).getId());
    }
}
