package com.pelvera.android.framework.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XOneHorizontalScrollViewTest {

    @Test
    public void scrollsBeforeItHasAParent() {
        XOneHorizontalScrollView view = new XOneHorizontalScrollView(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setMinimumWidth(500);
        view.addView(child, new FrameLayout.LayoutParams(500, 50));
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 50);
        view.scrollTo(40, 0);
        assertEquals(40, view.getScrollX());
    }
}
