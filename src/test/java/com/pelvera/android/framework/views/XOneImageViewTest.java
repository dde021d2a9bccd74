package com.pelvera.android.framework.views;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XOneImageViewTest {

    @Test
    public void clearImageOnUiThreadRemovesThePicture() {
        XOneImageView view = new XOneImageView(RuntimeEnvironment.getApplication());
        view.setImageDrawable(new ColorDrawable(Color.BLUE));
        view.clearImage();
        assertNull(view.getDrawable());
    }
}
