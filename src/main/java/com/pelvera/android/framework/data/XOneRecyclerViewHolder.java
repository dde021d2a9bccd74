package com.pelvera.android.framework.data;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.views.ContentFramePage;

/**
 * Row of a recycler list: a content frame page and the id of the object it shows.
 */
public class XOneRecyclerViewHolder extends RecyclerView.ViewHolder {

	private Object dataObjectId;

	public XOneRecyclerViewHolder(@NonNull ContentFramePage itemView) {
		super(itemView);
	}

	public Object getDataObjectId() {
		return dataObjectId;
	}

	public void setDataObjectId(Object dataObjectId) {
		this.dataObjectId = dataObjectId;
	}
}
