/*
 * Supplies ViewPager pages for an edit layout. It shows either one page built from the whole
 * layout or, when paging applies, one page per container child plus one shared page if any
 * non-container children exist. The paging decision is made once in the constructor, and both
 * getCount and instantiateItem read it, so the page count and the per-position layout lookup
 * agree. instantiateItem reuses a frame already tagged in the container. Otherwise it builds an
 * EditFramePage, adds it (wrapped inside drawer groups), points the activity dispatcher at it, and
 * only then creates its child views.
 */
package com.pelvera.android.framework.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.listeners.LoseFocusClickListener;
import com.pelvera.android.framework.views.EditDrawerGroupView;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;

public class EditContentAdapter extends PagerAdapter
{
    @NonNull private final XoneBaseActivity baseActivity;
    @NonNull private final IXoneObject dataObject;
    @NonNull private final XoneDataLayout dataLayout;
    private final int nParentWidth;
    private final int nParentHeight;
    private final int nScreenWidth;
    private final int nScreenHeight;
    private final int nZoomX;
    private final int nZoomY;
    /**
     * Fixed at construction; later changes to the layout's paginated flag or children do not
     * change the page count.
     */
    private final boolean bIsPaging;

    public EditContentAdapter(
            @NonNull XoneBaseActivity baseActivity
            , @NonNull IXoneObject dataObject
            , @NonNull XoneDataLayout dataLayout
            , int nParentWidth
            , int nParentHeight
            , int nScreenWidth
            , int nScreenHeight
            , int nZoomX
            , int nZoomY)
    {
        this.baseActivity = baseActivity;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // Must follow the field assignments, because isPagingEnabled reads dataLayout.
        bIsPaging = isPagingEnabled();
    }

    @Override
    public int getCount()
    {
        // Non-paged mode renders the whole layout on a single page.
        if (!bIsPaging)
        {
            return 1;
        }

        int count = 0;
        boolean bHasNotContainers = false;

        for (XoneDataLayout layout : dataLayout.values())
        {
            if (layout.isContainer())
            {
                count++;
            }
            else
            {
                bHasNotContainers = true;
            }
        }
        // Example: three container children and two plain fields give 3 + 1 = 4 pages, with both
        // plain fields sharing one page; if every child is a container, no extra page is added.
        return  count + (bHasNotContainers ? 1 : 0);
    }

    @Override
    public View instantiateItem(@NonNull ViewGroup container, int nPosition)
    {

        // In paged mode the position selects a child layout through XoneViewLayoutV2; otherwise
        // every position maps to the root layout.
        XoneDataLayout parentLayout = bIsPaging
                ? XoneViewLayoutV2.getElementPosition(dataLayout, nPosition )
                : dataLayout;


        // A frame already in the container with this property-name tag is returned as is, so a
        // page is not built twice.
        EditFramePage editFrame = (EditFramePage) container.findViewWithTag("##FRAME##" + parentLayout.getPropData().getPropName());
        if (editFrame != null)
        {
            return editFrame;
        }

        try
        {
            editFrame = new EditFramePage(container.getContext());
            editFrame.initEditFrame(parentLayout
                    , (IEditBaseContent) container
                    , dataObject
                    , dataLayout.isHidden()
                    , nParentWidth
                    , nParentHeight
                    , nScreenWidth
                    , nScreenHeight
                    , 1
                    , nZoomX
                    , nZoomY);


            // The lose-focus listener is installed only when initEditFrame left no click listener.
            // Sound effects are turned off so these background taps stay silent.
            if (editFrame.getOnClickListener() == null)
            {
                editFrame.setOnClickListener(new LoseFocusClickListener(baseActivity));
                editFrame.setSoundEffectsEnabled(false);
            }

            // The wrapper, when one is made, is what gets added and returned, so it becomes the
            // pager's page object.
            View createdView = wrapViewIfNeeded(container, editFrame);

            container.addView(createdView);

            ViewDispatcher viewDispatcher = baseActivity.getDispatcher();

            if (viewDispatcher != null)
            {
                // Set before createView, so the dispatcher already holds this frame's hash code
                // while its children are built.
                viewDispatcher.setCurrentParentHashCode(editFrame.hashCode());
            }

            editFrame.createView();
            return createdView;
        }
        catch (Exception e)
        {
            // Runtime exceptions pass through unchanged; checked ones are wrapped because
            // instantiateItem cannot declare them.
            if (e instanceof RuntimeException)
            {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        return view.equals(object);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int nPosition, @NonNull Object object)
    {
        // The object is the view returned by instantiateItem, including any FrameLayout wrapper.
        container.removeView((View) object);
    }

    private boolean isPagingEnabled()
    {
        // A paginated layout always pages.
        if (dataLayout.isPaginated())
        {
            return true;
        }

        // A layout whose only child is a container also pages, giving one page for that container;
        // every other case is non-paged.
        if (dataLayout.size() == 1)
        {
            //noinspection ConstantConditions
            return dataLayout.values().iterator().next().isContainer();
        }

        return false;
    }

    @NonNull
    private View wrapViewIfNeeded(@NonNull ViewGroup container, @NonNull View createdView)
    {
        // Pages of a pager inside a drawer group get their own FrameLayout
        if (container instanceof ViewPager && container.getParent() instanceof EditDrawerGroupView)
        {
            FrameLayout frameLayout = new FrameLayout(createdView.getContext());
            frameLayout.addView(createdView);
            return frameLayout;
        }

        return createdView;
    }
}
