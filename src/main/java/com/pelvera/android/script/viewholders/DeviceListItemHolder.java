package com.pelvera.android.script.viewholders;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.script.views.DeviceListItem;

/**
 * Holder of one Bluetooth device row; the row view itself keeps the device.
 */
public class DeviceListItemHolder extends RecyclerView.ViewHolder {

    public DeviceListItemHolder(DeviceListItem itemView) {
        super(itemView);
    }
}
