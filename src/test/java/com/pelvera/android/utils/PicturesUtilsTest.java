package com.pelvera.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] png(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void streamWithinMaxSizeIsCopiedWhole() throws Exception {
        byte[] image = png(20);
        File target = folder.newFile("small.png");
        PicturesUtils.resizeImageBySize(new ByteArrayInputStream(image), target, 10000);
        assertArrayEquals(image, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void fileOverMaxSizeIsRecompressedIntoTheDestinationOnly() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100 * 100; i++)
            bitmap.setPixel(i % 100, i / 100, Color.rgb(i * 7, i * 13, i * 31));
        File source = folder.newFile("big.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] image = Files.readAllBytes(source.toPath());
        File target = folder.newFile("big.jpg");
        PicturesUtils.resizeImageBySize(source, target, image.length / 2);
        assertArrayEquals(image, Files.readAllBytes(source.toPath()));
        assertEquals(100, BitmapFactory.decodeFile(target.getAbsolutePath()).getWidth());
    }

    @Test
    public void streamOverMaxSizeLeavesTheRecompressedImage() throws Exception {
        File target = folder.newFile("big.jpg");
        PicturesUtils.resizeImageBySize(new ByteArrayInputStream(png(100)), target, 15000);
        Bitmap written = BitmapFactory.decodeFile(target.getAbsolutePath());
        assertEquals(100, written.getWidth());
    }
}
