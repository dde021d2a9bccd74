package com.pelvera.android.framework.adapters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.pelvera.layout.XoneDataLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A paged edit layout: a page that the user swipes out of the pager's offscreen range is taken
 * out of the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class EditContentAdapterTest {

    @Test
    public void pageLeavingTheOffscreenRangeIsRemoved() {
        XoneDataLayout pagedLayout = new XoneDataLayout(null, true, false, false, false, true);
        EditContentAdapter adapter = new EditContentAdapter(null, null, pagedLayout, 480, 800, 480, 800, 100, 100);
        FrameLayout pager = new FrameLayout(RuntimeEnvironment.getApplication());
        View first = new View(pager.getContext());
        View third = new View(pager.getContext());
        pager.addView(first);
        pager.addView(third);

        adapter.destroyItem(pager, 0, first);

        assertEquals(1, pager.getChildCount());
        assertEquals(third, pager.getChildAt(0));
    }
}
