package com.pelvera.android.framework.views.picturemap.decoder;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The sized decode gives the image at the requested size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XoneImageDecoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sizedDecodeGivesTheRequestedSize() throws Exception {
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        File file = folder.newFile("image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Bitmap decoded = XoneImageDecoder.decode(RuntimeEnvironment.getApplication(),
                Uri.parse("file://" + file.getAbsolutePath()), 25, 25);
        assertEquals(25, decoded.getWidth());
    }
}
