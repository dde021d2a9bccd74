/*
 * Shows replica console log lines, one TextView per line, styled by the java.util.logging level
 * name each line contains. Lines are appended with addLine and removed with clearAllLines, and
 * both notify observers. These mutators and getCount synchronize on the adapter, and the
 * copy-on-write list allows reads during concurrent appends.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.activities.ReplicaConsoleActivity;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class ReplicaConsoleAdapter extends BaseAdapter
{
    @NonNull private final Context context;
    @NonNull private final CopyOnWriteArrayList<String> lstLogLines;

    public ReplicaConsoleAdapter(@NonNull Context context)
    {
        this.context = context;
        lstLogLines = new CopyOnWriteArrayList<>();
    }

    @Override
    public synchronized int getCount()
    {
        return lstLogLines.size();
    }

    @Override
    public String getItem(int i)
    {
        return lstLogLines.get(i);
    }

    @Override
    public long getItemId(int nPosition)
    {
        return nPosition;
    }

    @Override
    public View getView(int nPosition, View convertView, ViewGroup parent)
    {
        TextView tView;

        // Recycled TextViews are reused; any other view is replaced.
        if (convertView instanceof TextView)
        {
            tView = (TextView) convertView;
        }
        else
        {
            tView = new TextView(getContext());
        }

        // A stale position leaves the view with its previous text and style.
        if (nPosition < getCount())
        {
            String sText = getItem(nPosition);
            if (sText == null)
            {
                sText = "";
            }

            // Levels are matched by their localized names, so matching follows the default locale.
            // SEVERE is checked before FINE. Example: a line containing SEVERE loses that name and
            // turns red at size 18.
            if (sText.contains(Level.SEVERE.getLocalizedName()))
            {
                sText = sText.replace(Level.SEVERE.getLocalizedName(), "");
                tView.setTextColor(Color.RED);
                tView.setTextSize(18);
            }
            else if (sText.contains(Level.FINE.getLocalizedName()))
            {
                sText = sText.replace(Level.FINE.getLocalizedName(), "");
                tView.setTextColor(Color.GREEN);
                tView.setTextSize(18);
            }
            else
            {
                // Any other line has the INFO name removed if present and is shown gray at size
                // 14.
                sText = sText.replace(Level.INFO.getLocalizedName(), "");
                tView.setTextColor(Color.GRAY);
                tView.setTextSize(14);
            }
            tView.setText(sText);
        }
        return tView;
    }

    @NonNull
    private Context getContext()
    {
        return context;
    }

    public synchronized void addLine(String sLine)
    {
        // Null or empty lines are ignored and do not trigger a refresh.
        if (TextUtils.isEmpty(sLine))
        {
            return;
        }
        lstLogLines.add(sLine);
        notifyDataSetChanged();
    }

    public synchronized void clearAllLines()
    {
        lstLogLines.clear();
        notifyDataSetChanged();
    }

    /**
     * Routes errors to the activity's handler when the context is a ReplicaConsoleActivity;
     * otherwise they are only printed.
     */
    public void handleError(Exception e)
    {
        Context ctx = getContext();
        if (ctx instanceof ReplicaConsoleActivity)
        {
            ((ReplicaConsoleActivity) ctx).handleError(e);
        }
        else
        {
            e.printStackTrace();
        }
    }
}
