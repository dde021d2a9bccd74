/*
 * Pager adapter whose pages are EditGroupViews, one per group key in lstGroupKeys and in list
 * order. instantiateItem first checks the optional position cache, then looks for a view in the
 * container already tagged with the group, and only then builds a new group view. It adds and
 * creates that view at once on the UI thread, or posts the work to the container otherwise. The
 * first page built also reports its group to the activity dispatcher as the current group. With
 * caching on, views are kept by position and never removed; setVisibleGroups swaps the keys and
 * empties the cache.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.runnables.AddAndCreateViewRunnable;
import com.pelvera.android.framework.runnables.RemoveViewRunnable;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("UnusedReturnValue")
public class EditGroupAdapter extends PagerAdapter
{
    @NonNull private final Handler handler;
    @NonNull private final IXoneObject dataObject;
    @NonNull private final  XoneDataLayout rootDataLayout;
    /**
     * Held by reference; setVisibleGroups clears and refills this same list object, so the
     * caller's list changes with it.
     */
    @NonNull private final List<String> lstGroupKeys;
    private final boolean bCacheGroups;
    private final int nMaxScreenWidth;
    private final int nMaxScreenHeight;
    private final int nZoomX;
    private final int nZoomY;

    /**
     * Stays true until the first page that is not served from the cache.
     */
    private boolean bFirstView;
    /**
     * Created lazily by addCachedGroupView, and only when bCacheGroups is set.
     */
    @Nullable private HashMap<Integer, EditGroupView> mapCachedGroups;

    public EditGroupAdapter(
            @NonNull Handler handler
            , @NonNull IXoneObject dataObject
            , @NonNull  XoneDataLayout rootDataLayout
            , @NonNull List<String> lstGroupKeys
            , boolean bCacheGroups
            , int nMaxScreenWidth
            , int nMaxScreenHeight
            , int nZoomX
            , int nZoomY)
    {
        this.handler = handler;
        this.dataObject = dataObject;
        this.rootDataLayout = rootDataLayout;
        this.lstGroupKeys = lstGroupKeys;
        this.bCacheGroups = bCacheGroups;
        this.nMaxScreenWidth = nMaxScreenWidth;
        this.nMaxScreenHeight = nMaxScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        bFirstView = true;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        // With caching on, pages stay attached to the container, so cached views can be returned
        // later without being re-added.
        if (bCacheGroups)
        {
            return;
        }

        if (Utils.isUiThread())
        {
            container.removeView((View) object);
        }
        else
        {
            // Off the UI thread the removal is queued on the container instead of touching the
            // view hierarchy directly.
            container.post(new RemoveViewRunnable(container, object));
        }
    }

    @Override
    public int getCount()
    {
        return lstGroupKeys.size();
    }

    @Override
    public EditGroupView instantiateItem(@NonNull ViewGroup container, int nPosition)
    {
        try
        {
            String sGroup = lstGroupKeys.get(nPosition);
            // A null or empty key is thrown inside the try, so it reaches handleError and the
            // caller receives a blank EditGroupView. An out-of-range position takes the same path.
            if (TextUtils.isEmpty(sGroup))
            {
                throw new NullPointerException("EditGroupAdapter.instantiateItem(): Cannot find group in position" + nPosition);
            }

            EditGroupView groupView = getCachedGroupView(nPosition);
            if (groupView != null)
            {
                return groupView;
            }

            // Cache hits return earlier without clearing the flag, so the dispatcher's current
            // group is set by the first page actually built.
            if (bFirstView)
            {
                // Requires the container's context to be a XoneBaseActivity; any other context
                // fails the cast and falls into the catch.
                XoneBaseActivity activity = (XoneBaseActivity) container.getContext();
                ViewDispatcher viewDispatcher = activity.getDispatcher();
                if (viewDispatcher != null)
                {
                    viewDispatcher.setCurrentGroup(sGroup);
                }
            }

            bFirstView = false;

            // A view already carrying this group's tag is reused rather than built again.
            groupView = (EditGroupView) container.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
            if (groupView == null)
            {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                params.gravity = Gravity.FILL;

                groupView = new EditGroupView(container.getContext());
                groupView.initEditGroupView(
                         handler
                        , dataObject
                        , rootDataLayout.get(sGroup)
                        , sGroup
                        , nMaxScreenWidth
                        , nMaxScreenHeight);

                // On the UI thread the view is added, then created, then tagged. Otherwise an
                // AddAndCreateViewRunnable receives everything needed to do this on the
                // container's queue.
                if (Utils.isUiThread())
                {
                    container.addView(groupView, params);
                    groupView.createView(FrameLayout.LayoutParams.MATCH_PARENT
                            , FrameLayout.LayoutParams.MATCH_PARENT
                            , nZoomX
                            , nZoomY);
                    groupView.setTag(Utils.getTagFormat("##GROUP##", sGroup));
                }
                else
                {
                    container.post(new AddAndCreateViewRunnable(container, groupView, params, nZoomX, nZoomY, sGroup));
                }
            }
            // A view is cached even when its add and create are still pending on the queue;
            // without caching this call stores nothing.
            addCachedGroupView(nPosition, groupView);
            return groupView;
        }
        catch (Exception e)
        {
            handleError(container, e);
            // The fallback view is returned but not added to the container.
            return new EditGroupView(container.getContext());
        }
    }


    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o)
    {
        return view.equals(o);
    }

    private  EditGroupView getCachedGroupView(int nPosition)
    {
        if (mapCachedGroups == null)
        {
            return null;
        }

        // Checks the key before reading, so an absent position yields null.
        if (!mapCachedGroups.containsKey(nPosition))
        {

            return null;
        }

        return mapCachedGroups.get(nPosition);
    }

    private void addCachedGroupView(int nPosition, EditGroupView view)
    {
        if (!bCacheGroups)
        {
            return;
        }

        if (mapCachedGroups == null)
        {
            mapCachedGroups = new HashMap<>();
        }

        mapCachedGroups.put(nPosition, view);
    }

    /**
     * Cached views are dropped because after the swap each position may point to a different
     * group.
     */
    public void setVisibleGroups(@NonNull List<String> lstGroupKeys)
    {
        this.lstGroupKeys.clear();
        this.lstGroupKeys.addAll(lstGroupKeys);
        if (mapCachedGroups != null)
        {
            mapCachedGroups.clear();
        }
    }

    public String getItem(int nPosition)
    {
        // Throws IndexOutOfBoundsException for positions outside the key list.
        return lstGroupKeys.get(nPosition);
    }

    @Override
    public CharSequence getPageTitle(int nPosition)
    {
        try
        {
            String sGroup = lstGroupKeys.get(nPosition);

            // The title is the group's "name" property from the owner collection; any failure
            // along the way gives an empty title.
            return  dataObject
                    .getOwnerCollection()
                    .GroupPropertyValue(sGroup, "name");
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    /**
     * Errors go to the activity's handler when the view's context is a XoneBaseActivity; otherwise
     * they are only printed.
     */
    private static void handleError(@Nullable View parent, Exception e)
    {
        if (parent == null)
        {
            e.printStackTrace();
            return;
        }

        Context ctx = parent.getContext();
        if (ctx instanceof XoneBaseActivity)
        {
            ((XoneBaseActivity) ctx).handleError(e);
        }
        else
        {
            e.printStackTrace();
        }
    }
}
