package com.pelvera.android.framework.views.gridpageview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvera.interfaces.IXoneAndroidApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The grid pager's image loader idles in the background while it has nothing to load; the pager
 * drives it from the UI thread meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewDispatcherTaskTest {

    @Test
    public void uiCallsReturnAndLongStopEndsTheIdleTask() throws Exception {
        IXoneAndroidApp app = (IXoneAndroidApp) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IXoneAndroidApp.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        ViewDispatcherTask task = new ViewDispatcherTask(app, new ConcurrentHashMap<>(), 2, 3, 480, 800);
        Thread[] worker = new Thread[1];
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> worker[0] = new Thread(r));
        task.executeOnExecutor(executor);

        long end = System.currentTimeMillis() + 5000;
        while (worker[0] == null || worker[0].getState() != Thread.State.WAITING) {
            assertTrue("the task never idled", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }

        // A page change and a scroll pause/resume, as onPageSelected and onPageScrollStateChanged do.
        Thread ui = new Thread(() -> {
            task.setCurrentPage(1);
            task.StopCycle();
        });
        ui.setDaemon(true);
        ui.start();
        ui.join(2000);
        assertFalse("the UI thread is blocked by the idle task", ui.isAlive());

        task.LongStopCycle();
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }
}
