/*
 * Holds the FileItemData rows of a RecyclerView file list and reports each insert, removal and
 * change to the view by position. Several list operations are synchronized on the adapter, and the
 * list is copy-on-write, so binding reads a stable snapshot.
 */
package com.pelvera.android.browser.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.android.browser.data.FileViewHolder;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class XoneFilesAdapter extends RecyclerView.Adapter<FileViewHolder> {
	private final Context context;
	private final CopyOnWriteArrayList<FileItemData> lstFiles;

	public XoneFilesAdapter(Context context) {
		super();
		this.context = context;
		this.lstFiles = new CopyOnWriteArrayList<>();
	}
	
	@Override
	public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = (LinearLayout) ViewGroup.inflate(context, R.layout.file_browser_list_item, null);
        return new FileViewHolder(view);
	}

	@Override
	public synchronized void onBindViewHolder(FileViewHolder holder, int position) {
		FileItemData item = lstFiles.get(position);
		holder.setData(item);
	}

	@Override
	public synchronized int getItemCount() {
		return lstFiles.size();
	}

	/**
	 * Returns an insertion position, comparing names case-insensitively with folders ahead of
	 * files. For example, with [docs/, music/, a.txt] and "photos": when mixFilesAndDirs is false
	 * the folders are skipped and "photos" sorts after "a.txt", giving 3; when it is true the loop
	 * stops at the first file, giving 2. An empty list gives 0.
	 */
	public synchronized int getIndexFromName (String name, boolean mixFilesAndDirs) {
		if (lstFiles.size() == 0)
			return 0;

		if (mixFilesAndDirs) {
			for (int i = 0; i < lstFiles.size(); i++) {
				FileItemData fID = lstFiles.get(i);

				if (!fID.isFolder())
					return i;

				int comp = name.compareToIgnoreCase(fID.getFileName().toLowerCase());

				if (comp < 0)
					return i;
			}
		}
		else {
			int i;
			for (i = 0; i < lstFiles.size(); i++) {
				if (!lstFiles.get(i).isFolder())
					break;
			}

			for (; i < lstFiles.size(); i++) {
				FileItemData fID = lstFiles.get(i);

				int comp = name.compareToIgnoreCase(fID.getFileName().toLowerCase());

				if (comp < 0) {
					return i;
				}
			}
		}

		return lstFiles.size();
	}
    
    public synchronized void clearAll () {
    	this.lstFiles.clear();
    	notifyDataSetChanged();
    }

    /**
     * If several rows hold the same file, the last of them is removed and only that index is
     * notified.
     */
    public synchronized void removeItem (File file) {
		int nElemToRemove = -1;

    	int nCount = this.lstFiles.size();
    	for (int i = 0; i < nCount; i++) {
    		FileItemData fID = this.lstFiles.get(i);
    		if (fID != null && fID.getFile().equals(file)) {
				nElemToRemove = i;
			}
    	}

    	if (nElemToRemove < 0)
    		return;

    	this.lstFiles.remove(nElemToRemove);
    	notifyItemRemoved(nElemToRemove);
    }
    
    public synchronized int addNewFile (FileItemData newElem) {
    	this.lstFiles.add(newElem);
		int nInsertIndex = this.lstFiles.size() - 1;
    	notifyItemInserted(nInsertIndex);
    	return nInsertIndex;
    }

	public void removeItem(FileItemData fID) {
		int idx = lstFiles.indexOf(fID);
		if (idx < 0)
			return;
		lstFiles.remove(idx);
		notifyItemRemoved(idx);
	}

	/**
	 * Puts the object back at the same index so only that row rebinds; indexOf matches by
	 * identity, because FileItemData does not override equals.
	 */
	public void changeItem(FileItemData fID) {
		int idx = lstFiles.indexOf(fID);
		if (idx < 0)
			return;
		lstFiles.remove(idx);
		lstFiles.add(idx, fID);
		notifyItemChanged(idx);
	}

	public Resources getResources() {
		return context.getResources();
	}

	/**
	 * Errors go to the browser activity when the context is one; otherwise they are only printed.
	 */
	public void handleError(Throwable t) {
		if (context instanceof XoneFileBrowser)
			((XoneFileBrowser) context).handleError(t);
		else
			t.printStackTrace();
	}
}
