/*
 * Drives a ListView of sortable properties, one row per PropData, each with an ascending and a
 * descending toggle button. Clicks on these buttons keep an ordered map from property name to the
 * chosen button id. That map is turned into a sort string such as "name ASC,date DESC" and posted
 * to the handler in a Bundle under "sort". Each row's tag holds its property name, and each
 * button's tag holds 0 or 1 for its selected state. getView rebuilds the button state from the map
 * every time, so recycled rows show the correct state.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.properties.PropData;

import java.util.LinkedHashMap;
import java.util.List;

public class SortListAdapter extends BaseAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final List<PropData> lstPropData;
    private final Context context;
    /**
     * Maps each property name to the id of its selected button (asc or desc). Insertion order
     * gives the sort priority, and putting an existing key again keeps its original position.
     */
    private final LinkedHashMap<String, Integer> mapSortItems;
    /**
     * True only while onClick runs. onCheckedChanged uses it to ignore the checkbox change that
     * updateButtons makes.
     */
    private boolean bIsButtonClick;
    private final Handler handler;

    @Override
    public Object getItem(int position) {
        return this.lstPropData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return this.lstPropData.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        // With no parent, a blank View is returned and nothing is bound.
        if (parent == null) {
            return new View(context);
        } else {
            View view;
            ImageButton asc, desc;
            CheckBox cb;
            TextView tv;

            if (convertView == null) {
                view = View.inflate(context, R.layout.sorttemplateitem, null);
            } else {
                view = convertView;
            }
            // Set on every bind, and read back from the buttons' parent as the sort field
            // name.
            view.setTag(this.lstPropData.get(position).getPropName());

            asc = view.findViewById(R.id.sortitemasc);
            if (asc != null) {
                // Forces the button's state from the map rather than trusting a recycled view's
                // old tag. The status is 1 only when this property's entry names this particular
                // button.
                toggleButtons(asc, Integer.valueOf(R.id.sortitemasc).equals(this.mapSortItems.get(this.lstPropData.get(position).getPropName())) ? 1 : 0);
                asc.setOnClickListener(this);
            }
            desc = view.findViewById(R.id.sortitemdesc);
            if (desc != null) {
                toggleButtons(desc, Integer.valueOf(R.id.sortitemdesc).equals(this.mapSortItems.get(this.lstPropData.get(position).getPropName())) ? 1 : 0);
                desc.setOnClickListener(this);
            }
            cb = view.findViewById(R.id.sortitemcheck);
            if (cb != null) {
                // The checkbox stays hidden, so only the two direction buttons are visible to the
                // user.
                cb.setVisibility(View.GONE);
            }
            tv = view.findViewById(R.id.sortitemtext);
            if (tv != null) {
                tv.setText(this.lstPropData.get(position).getPropTitle());
                tv.setClickable(false);
            }
            return view;
        }
    }

    @Override
    public void onClick(View v) {
        this.bIsButtonClick = true;
        try {
            if (v.getId() == R.id.sortitemasc ||
                    v.getId() == R.id.sortitemdesc) {
                //Invert image OPTIONS_*
                updateButtons(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bIsButtonClick = false;
        }

    }

    public SortListAdapter(Context context, Handler handler, List<PropData> lst) {
        this.context = context;
        this.handler = handler;
        this.lstPropData = lst;
        this.mapSortItems = new LinkedHashMap<>();
    }

    private void applySort() {

        StringBuilder sort = new StringBuilder();
        // Keys come out in first-selection order. Example: pick A asc, then B desc, then switch A
        // to desc. The result is "A DESC,B DESC", because A keeps its first slot.
        for (String sortItem : this.mapSortItems.keySet()) {//Reconstruct ordered!!
            if (sort.length() > 0) {
                sort.append(",");
            }
            sort.append(sortItem);
            // The stored Integer is unboxed for comparison. Any value other than the asc button id
            // produces DESC.
            if (this.mapSortItems.get(sortItem) == R.id.sortitemasc) {
                sort.append(" ASC");
            } else {
                sort.append(" DESC");
            }
        }
        // An empty map sends an empty string, which clears the sort. The message also carries arg1
        // 101.
        Message msg = handler.obtainMessage();
        msg.arg1 = 101;
        Bundle data = new Bundle();
        data.putString("sort", sort.toString());
        msg.setData(data);
        msg.arg1 = 101;
        handler.sendMessage(msg);
    }

    private boolean toggleButtons(View view) {
        return toggleButtons(view, -1);
    }

    /**
     * An iForceStatus of -1 flips the current state, 0 deselects and 1 selects. The method returns
     * the new selected state and records it in the tag as 0 or 1.
     */
    private boolean toggleButtons(View view, int iForceStatus) {
        int OPTIONS_ICON_DN, OPTIONS_ICON_UP;
        if (view.getId() == R.id.sortitemasc) {
            OPTIONS_ICON_DN = R.drawable.sortasc;
            OPTIONS_ICON_UP = R.drawable.sortascnosel;
        } else {
            OPTIONS_ICON_DN = R.drawable.sortdesc;
            OPTIONS_ICON_UP = R.drawable.sortdescnosel;
        }
        if (iForceStatus != -1) {
            if (iForceStatus == 0) {
                ((ImageButton) view).setImageResource(OPTIONS_ICON_UP);
                view.setTag(0);
                return false;
            } else {
                ((ImageButton) view).setImageResource(OPTIONS_ICON_DN);
                view.setTag(1);
                return true;
            }
        } else if (view.getTag() == (Integer) 1) {
            ((ImageButton) view).setImageResource(OPTIONS_ICON_UP);
            view.setTag(0);
            return false;
        } else {
            ((ImageButton) view).setImageResource(OPTIONS_ICON_DN);
            view.setTag(1);
            return true;
        }
    }

    private void updateButtons(View view) {
        // Depends on the clicked button's parent being the row view, whose tag is the property
        // name set in getView.
        CheckBox cb = ((View) view.getParent()).findViewById(R.id.sortitemcheck);
        boolean bNewStatus;
        View button2 = null;

        if (view.getId() == R.id.sortitemasc) {
            button2 = ((View) view.getParent()).findViewById(R.id.sortitemdesc);
        } else {
            button2 = ((View) view.getParent()).findViewById(R.id.sortitemasc);
        }
        bNewStatus = toggleButtons(view);
        String sortItemName = (String) ((View) view.getParent()).getTag();
        if (bNewStatus) {
            this.mapSortItems.put(sortItemName, view.getId());
        } else {
            this.mapSortItems.remove(sortItemName);
        }
        // The opposite button is always cleared, so each row has at most one direction. Switching
        // from desc to asc replaces the map value in place.
        toggleButtons(button2, 0);
        // The hidden checkbox mirrors the clicked button; bIsButtonClick stops this from being
        // handled as a user change.
        cb.setChecked(view.getTag() == (Integer) 1);
        //trigger sort
        applySort();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both branches clear both buttons and the map entry, but only unchecking posts a new
        // sort.
        if (!bIsButtonClick) {
            View b1 = ((View) buttonView.getParent()).findViewById(R.id.sortitemasc);
            View b2 = ((View) buttonView.getParent()).findViewById(R.id.sortitemdesc);
            if (isChecked) {
                toggleButtons(b1, 0);
                toggleButtons(b2, 0);
                // Both buttons share the same row parent, so the same property name is removed
                // twice.
                String sortItemName = (String) ((View) b1.getParent()).getTag();
                this.mapSortItems.remove(sortItemName);
                sortItemName = (String) ((View) b2.getParent()).getTag();
                this.mapSortItems.remove(sortItemName);
            } else {
                toggleButtons(b1, 0);
                toggleButtons(b2, 0);
                String sortItemName = (String) ((View) b1.getParent()).getTag();
                this.mapSortItems.remove(sortItemName);
                sortItemName = (String) ((View) b2.getParent()).getTag();
                this.mapSortItems.remove(sortItemName);
                applySort();
            }

        }
    }

    public Context getContext() {
        return context;
    }
}
