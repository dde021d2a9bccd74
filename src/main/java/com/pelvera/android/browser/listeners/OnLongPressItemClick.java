/*
 * Click handler for a long-press option dialog. The index of the chosen option goes to the view
 * holder, which performs the action and reports any error.
 */
package com.pelvera.android.browser.listeners;

import android.content.DialogInterface;

import com.pelvera.android.browser.data.FileViewHolder;

public class OnLongPressItemClick implements DialogInterface.OnClickListener {

	private final FileViewHolder holder;

    public OnLongPressItemClick(FileViewHolder holder) {
        this.holder = holder;
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
		    holder.doLongPressAction(which);
		    dialog.dismiss();
        } catch (Exception e) {
            holder.handleError(e);
        }
	}

}
