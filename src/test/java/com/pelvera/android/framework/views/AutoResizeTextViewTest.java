package com.pelvera.android.framework.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.TypedValue;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoResizeTextViewTest {

    @Test
    public void autoSizeViewIsLaidOutWithoutTypeface() {
        AutoResizeTextView view = new AutoResizeTextView(RuntimeEnvironment.getApplication());
        view.setAutoSize(true);
        view.setText("Some text to fit");
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        assertTrue(view.getTextSize() > 0);
    }

    @Test
    public void textSizeIsAppliedWhileAutoSizeIsOff() {
        AutoResizeTextView view = new AutoResizeTextView(RuntimeEnvironment.getApplication());
        view.setTextSize(30f);
        float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30f,
                view.getResources().getDisplayMetrics());
        assertEquals(expected, view.getTextSize(), 0.01f);
    }
}
