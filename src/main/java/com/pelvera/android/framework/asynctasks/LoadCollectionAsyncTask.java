/*
 * Loads records from a data collection into a list adapter on a background thread, a page at a
 * time, and updates the list's footer view on the main thread. onPreExecute marks the view as
 * refreshing and, on refresh, clears the adapter and starts the footer's loading animation.
 * doInBackground calls run, which joins the collection's own filter with the view's active filter,
 * loads either every record or one page starting at the view's last index, then puts the original
 * filter back. onPostExecute then shows "no data", hides the footer, or shows it again, based on
 * the last index and the end-of-records flag. Other threads can stop the loading loops by calling
 * setDoneState, which writes the shared nState.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.list.ListItemProperties;

import java.lang.ref.WeakReference;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

public class LoadCollectionAsyncTask extends AsyncTask<Boolean, Boolean, Void>
{
    private static final String TAG = "LoadCollectionAsyncTask";

    /**
     * Page size for the browse path. The loop runs while i <= MAX_RECORDS, so one call adds up to
     * MAX_RECORDS + 1 items (maxRecords 20 gives items 0..20, 21 in all).
     */
    private final int MAX_RECORDS;
    private boolean bRefresh;
    private final IXoneListAdapter listAdapter;
    private final IXoneCollection dataCollection;
    /**
     * Held weakly so the task does not keep the view alive. Every callback fetches it again and
     * returns early once it has been cleared.
     */
    private final WeakReference<ICollectionListView> weakReferenceCollectionView;
    private final int nMaxHeight;
    /**
     * STATE_RUNNING while run is loading, STATE_DONE otherwise. The loading loops check it after
     * each item, so setDoneState from another thread stops them.
     */
    private int nState;
    public static final int STATE_DONE = 0;
    public static final int STATE_RUNNING = 1;

    public LoadCollectionAsyncTask(ICollectionListView xoneCollectionView, IXoneListAdapter listAdapter, IXoneCollection dataCollection, boolean bRefresh, int maxHeight, int maxRecords)
    {
        this.weakReferenceCollectionView = new WeakReference<>(xoneCollectionView);
        this.listAdapter = listAdapter;
        this.dataCollection = dataCollection;
        // onPreExecute uses this constructor value. doInBackground then overwrites it with
        // params[0].
        this.bRefresh = bRefresh;
        this.nMaxHeight = maxHeight;
        this.MAX_RECORDS = maxRecords;
    }
    //On main thread
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        ICollectionListView xoneCollectionView = getCollectionView();
        if (xoneCollectionView == null)
        {
            return;
        }

        xoneCollectionView.setIsListViewRefreshing(true);
        if (bRefresh)
        {
            // Clears the old items on the main thread before the background pass adds new ones.
            listAdapter.clear();//On main thread

            if (xoneCollectionView.getFooterView() != null)
            {
                final ImageView img = ((ImageView) xoneCollectionView.getFooterView().findViewById(R.id.footerimg));
                if (img != null)
                {
                    // Moves the image from 36 pixels above its place down to its place, once per
                    // second, repeating until onPostExecute removes it.
                    TranslateAnimation anim = new TranslateAnimation(0f, 0f, -36f, 0f);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setDuration(1000);
                    img.setAnimation(anim);
                }

                final TextView text = ((TextView) xoneCollectionView.getFooterView().findViewById(R.id.footertxt));

                if (text != null)
                {
                    text.setText(R.string.loading);
                }
            }
        }
    }
    //On main thread
    @Override
    protected void onPostExecute(Void aVoid)
    {
        super.onPostExecute(aVoid);

        ICollectionListView xoneCollectionView = getCollectionView();
        if (xoneCollectionView == null)
        {
            return;
        }

        try
        {
            // The last index counts the items loaded so far. Zero after a run means the filter
            // matched nothing, so the footer stays visible with the "no data" text and no image.
            if (xoneCollectionView.getLastIndexObjectView() == 0)
            {
                if (xoneCollectionView.getFooterView() != null)
                {
                    xoneCollectionView.getFooterView().setVisibility(View.VISIBLE);

                    ImageView img = (ImageView) xoneCollectionView.getFooterView().findViewById(R.id.footerimg);
                    if (img != null)
                    {
                        if (img.getAnimation() != null)
                        {
                            // Setting the duration to 0 before detaching stops the infinitely
                            // repeating animation.
                            img.getAnimation().setDuration(0);
                            img.setAnimation(null);
                        }

                        img.setVisibility(View.GONE);
                    }

                    TextView text = (TextView) xoneCollectionView.getFooterView().findViewById(R.id.footertxt);
                    if (text != null)
                    {
                        text.setText(R.string.nodata);
                    }
                }
            }
            else if (xoneCollectionView.getRecordsEof())
            {
                // Every record is loaded. The footer is hidden, shrunk to 5 pixels and its
                // animation stopped.
                if (xoneCollectionView.getFooterView() != null)
                {
                    xoneCollectionView.getFooterView().setVisibility(View.GONE);
                    ViewGroup.LayoutParams params = xoneCollectionView.getFooterView().getLayoutParams();
                    params.height = 5;
                    xoneCollectionView.getFooterView().setLayoutParams(params);

                    ImageView img = (ImageView) xoneCollectionView.getFooterView().findViewById(R.id.footerimg);
                    if (img != null && img.getAnimation() != null)
                    {
                        img.getAnimation().setDuration(0);
                        img.setAnimation(null);
                    }
                }
            }
            else
            {
                if (xoneCollectionView.getFooterView() != null)
                {
                    // More records remain. This restores the wrap-content height that the
                    // end-of-records branch may have shrunk.
                    xoneCollectionView.getFooterView().setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = xoneCollectionView.getFooterView().getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    xoneCollectionView.getFooterView().setLayoutParams(params);
                }
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        finally
        {
            // Clears the refreshing flag even if a footer update throws.
            xoneCollectionView.setIsListViewRefreshing(false);
        }
    }

    @Override
    protected Void doInBackground(Boolean... params)
    {
        if (dataCollection == null)
        {
            Thread.currentThread().setName(TAG);
        }
        else
        {
            Thread.currentThread().setName(TAG + "::" + dataCollection.getName());
        }

        // execute must be given at least one Boolean, or this throws
        // ArrayIndexOutOfBoundsException.
        bRefresh = params[0];
        run(bRefresh);

        return null;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();

        try
        {
            // onPostExecute does not run for a cancelled AsyncTask, so this stops the loops, ends
            // any open browse and clears the refreshing flag here.
            setDoneState();
            if (dataCollection != null)
            {
                dataCollection.EndBrowse();
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        finally
        {
            ICollectionListView xoneCollectionView = getCollectionView();
            if (xoneCollectionView != null)
            {
                xoneCollectionView.setIsListViewRefreshing(false);
            }
        }
    }

    //bg thread
    private void loadItemsWithStartbrowse() throws Exception
    {
        ICollectionListView xoneCollectionView = getCollectionView();
        if (xoneCollectionView == null)
        {
            return;
        }

        if (dataCollection != null)
        {
            // The collection has to be in browse mode before MoveTo. MoveTo resumes after the
            // items already loaded: once a first page of 21 items is in, the next call starts at
            // MoveTo(21).
            dataCollection.StartBrowse();

            try
            {
                dataCollection.MoveTo(xoneCollectionView.getLastIndexObjectView());
                int i = 0;

                // Stops when the cursor runs out, when another thread sets the done state, or when
                // the page limit is passed.
                while (dataCollection.getCurrentItem() != null && nState == STATE_RUNNING && i <= MAX_RECORDS)
                {

                    ListItemProperties properties = new ListItemProperties(nMaxHeight, dataCollection.getCurrentItem(), xoneCollectionView.getListPropData(), 2, true);

                    listAdapter.addItem(properties);

                    // This check comes after addItem, so the item just added stays in the adapter.
                    // The finally block calls EndBrowse a second time.
                    if (nState == STATE_DONE || isCancelled())
                    {
                        try
                        {
                            dataCollection.EndBrowse();
                        }
                        catch (Exception exp)
                        {
                            exp.printStackTrace();
                        }
                        return;
                    }

                    dataCollection.MoveNext();
                    i++;
                    // Advancing the view's last index per item lets the next page continue exactly
                    // where this one stopped.
                    xoneCollectionView.setLastIndexObjectView(xoneCollectionView.getLastIndexObjectView() + 1);
                }

                if (dataCollection != null)
                {
                    // The flag is true only if the cursor ran out. A loop stopped by the page
                    // limit still has a current item, so it stays false and more pages can be
                    // loaded.
                    xoneCollectionView.setRecordsEof(dataCollection.getCurrentItem() == null);
                }
            }
            finally
            {
                if (dataCollection != null)
                {
                    dataCollection.EndBrowse();
                }
            }
        }
    }

    //bg thread
    private void loadItemsWithLoadAll() throws Exception
    {
        ICollectionListView xoneCollectionView = getCollectionView();
        if (xoneCollectionView == null)
        {
            return;
        }

        if (!dataCollection.getFull())
        {
            // LoadAll runs only when the collection is not already full. Then every record is read
            // by index, with no page limit.
            dataCollection.LoadAll();
        }

        for (int i = 0; i < dataCollection.getCount(); i++)
        {
            ListItemProperties properties = new ListItemProperties(nMaxHeight, dataCollection.get(i), xoneCollectionView.getListPropData(), 2, true);
            listAdapter.addItem(properties);

            if (nState == STATE_DONE || isCancelled())
            {
                try
                {
                    // Stopping empties the collection. The last index keeps the count of items
                    // that were completed.
                    dataCollection.Clear();
                }
                catch (Exception exp)
                {
                    exp.printStackTrace();
                }
                return;
            }
            // Set to i + 1, so after the full loop it equals getCount().
            xoneCollectionView.setLastIndexObjectView(i + 1);
        }
        // Also reached when the collection is empty.
        xoneCollectionView.setRecordsEof(true);
    }

    public void run(Boolean bRefresh)
    {
        nState = STATE_RUNNING;

        String strFilter = null;
        boolean bFilterRead = false;

        try
        {
            ICollectionListView xoneCollectionView = getCollectionView();
            if (xoneCollectionView == null)
            {
                nState = STATE_DONE;
                return;
            }

            if (bRefresh)
            {
                // A refresh resets paging, so browsing restarts at record 0.
                xoneCollectionView.setLastIndexObjectView(0);
                xoneCollectionView.setRecordsEof(false);
            }

            if (dataCollection != null)
            {
                String strActiveFilter = xoneCollectionView.getFilter(); //listactive
                StringBuilder strNewFilter = new StringBuilder();

                strFilter = dataCollection.getFilter();
                // Marks that strFilter holds the collection's original filter, so finally restores
                // it only if it was actually read.
                bFilterRead = true;
                // Builds the combined filter: "A=1" plus an active "B=2" gives "(A=1) AND (B=2)".
                // If only one is present, it is used alone in parentheses. If neither is, the
                // filter is an empty string.
                if (!TextUtils.isEmpty(strFilter))
                {
                    strNewFilter.append("(");
                    strNewFilter.append(strFilter);
                    strNewFilter.append(")");
                }

                if (!TextUtils.isEmpty(strActiveFilter))
                {
                    if (strNewFilter.length() > 0)
                    {
                        strNewFilter.append(" AND ");
                    }

                    strNewFilter.append("(");
                    strNewFilter.append(strActiveFilter);
                    strNewFilter.append(")");
                }

                dataCollection.setFilter(strNewFilter.toString());
                // Discards records loaded earlier so the next load uses the new filter.
                dataCollection.Clear();

                // The "loadall" collection property picks the path. If it is missing or
                // unparsable, the default false selects paged browsing.
                if (StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false))
                {
                    loadItemsWithLoadAll();
                }
                else
                {
                    loadItemsWithStartbrowse();
                }
            }
            else
            {
                // The finally block below still sets STATE_DONE on this return.
                return;
            }

            nState = STATE_DONE;
        }
        catch (Exception exp)
        {
            // Errors are shown in a message box, preferring the app's error description over the
            // exception message. Without app data they are only printed.
            IXoneApp xoneApp = com.pelvera.android.framework.xoneApp.getAppData();
            if (xoneApp == null)
            {
                exp.printStackTrace();
                return;
            }

            IXoneError error = xoneApp.getError();

            if (error != null && !TextUtils.isEmpty(error.getDescription()))
            {
                com.pelvera.android.framework.xoneApp.get().showMessageBox(-1, "Error", error.getDescription(), "##DEFAULT##", "##DEFAULT##", 1);
            }
            else
            {
                com.pelvera.android.framework.xoneApp.get().showMessageBox(-1, "Error", exp.getMessage(), "##DEFAULT##", "##DEFAULT##", 1);
            }
        }
        finally
        {
            nState = STATE_DONE;
            if (dataCollection != null && bFilterRead)
            {
                // Puts back the collection's own filter so the combined filter is not left on the
                // collection.
                dataCollection.setFilter(strFilter);
            }
        }
    }

    //Cross-Thread
    public int getState()
    {
        // Read from other threads to tell whether a load is in progress.
        return this.nState;
    }

    //Cross-Thread
    public void setDoneState()
    {
        // Makes a running load loop stop after the item it is handling.
        this.nState = STATE_DONE;
    }

    /**
     * Returns null once the view has been garbage-collected.
     */
    private ICollectionListView getCollectionView()
    {
        return weakReferenceCollectionView.get();
    }
}
