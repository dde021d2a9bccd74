package com.pelvera.android.framework.views.gridpageview;

import static org.junit.Assert.assertEquals;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;

/**
 * The grid pager puts several items on each page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class PageContainerAdapterWithLayoutTest {

    @Test
    public void tenItemsOnThreeByThreePagesAreTenDataItemsOnTwoPages() {
        PageContainerAdapterWithLayout adapter = new PageContainerAdapterWithLayout(null, null, null, null, null,
                0, 3, 3, 480, 800, 480, 800, 100, 100);
        for (int i = 0; i < 10; i++)
            adapter.addItem((IListItem) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{IListItem.class}, (proxy, method, args) -> null));

        assertEquals(2, adapter.getCount());
        assertEquals(10, adapter.getDataItemsCount());
    }
}
