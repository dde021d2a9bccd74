package com.pelvera.android.framework.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.layout.XoneDataLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashSet;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/**
 * A paged edit view (over Agendas of t5/mappings.xml) whose pages are frame pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class EditContentPagerTest {
    private XoneApplication appData;

    @Before
    public void loadApp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        appData = DemoApp.loadT5();
        ((xoneApp) RuntimeEnvironment.getApplication()).setBaseResolution(-1, -1);
        assertNotNull(appData.LogonUser("admin", "", "Unknown user {0}"));
        appData.setUserInterface(new XoneGlobalUI());
    }

    @After
    public void close() throws Exception {
        DemoApp.close(appData);
    }

    @Test
    public void swipeToAFramePageRefreshesItAndStopsTheVideos() throws Exception {
        EditViewHyper activity = Robolectric.buildActivity(EditViewHyper.class,
                new Intent(RuntimeEnvironment.getApplication(), EditViewHyper.class)
                        .putExtra("collname", "Agendas").putExtra("ID", "1")).setup().get();
        EditContentPager pager = new EditContentPager(activity);
        pager.initEditContentPager(480, 800);
        pager.createView(new Handler(Looper.getMainLooper()), "1", new XoneDataLayout(null, true, false, false, false, true),
                appData.GetCollection("Agendas").CreateObject(), 0, 480, 800, false, 100, 100);
        int[] refreshes = new int[1];
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                return new EditFramePage(container.getContext()) {
                    @Override
                    public void refreshView(int nFactor, HashSet<String> hFieldsChanged, int nZoomX, int nZoomY) {
                        refreshes[0]++;
                    }
                };
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        WebView video = new WebView(activity);
        video.setTag("CAL");
        pager.getWebViewVideoPlayers().add(video);

        new EditContentPager.EditContentPagerOnPageChangeListener(pager).onPageSelected(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, video.getVisibility());
        assertEquals(2, refreshes[0]);
    }
}
