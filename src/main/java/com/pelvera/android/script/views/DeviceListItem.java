package com.pelvera.android.script.views;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One row of the Bluetooth device selector: the device name above its MAC address. The row keeps
 * the device it shows, so a click can be resolved without the adapter position.
 */
public class DeviceListItem extends LinearLayout {

    private final TextView txtName;
    private final TextView txtAddress;
    private BluetoothDevice bluetoothDevice;

    public DeviceListItem(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int nPadding = dpToPx(12);
        setPadding(nPadding, nPadding, nPadding, nPadding);
        setClickable(true);
        setFocusable(true);

        // Standard pressed/focused feedback of the current theme
        TypedValue outValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            setBackgroundResource(outValue.resourceId);
        }

        txtName = new TextView(context);
        txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txtName.setTypeface(txtName.getTypeface(), Typeface.BOLD);
        addView(txtName, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        txtAddress = new TextView(context);
        txtAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(txtAddress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dpToPx(int nDp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nDp, getResources().getDisplayMetrics());
    }

    public TextView getName() {
        return txtName;
    }

    public TextView getAddress() {
        return txtAddress;
    }

    /**
     * Sets the device this row stands for.
     */
    public void setPosition(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
