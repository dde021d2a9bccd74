package com.pelvera.android.layouts;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnimatedLinearLayoutTest {

    @Test
    public void showDuringTheExitAnimationLeavesTheViewShown() {
        AnimatedLinearLayout view = new AnimatedLinearLayout(RuntimeEnvironment.getApplication());
        view.init("##FADE_IN##", 100, "##FADE_OUT##", 100);
        view.startAnimationIn();

        view.setVisibility(View.GONE);
        Animation exit = view.getAnimation();
        exit.getTransformation(0, new Transformation());
        view.setVisibility(View.VISIBLE);
        exit.getTransformation(1000, new Transformation());

        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
