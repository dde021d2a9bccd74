/*
 * Handles a press on an edit-combo button in two steps. update() first commits the text of the
 * currently selected edit box to the activity's selected property. onSuccessfulUpdate() then moves
 * the activity's selection to the combo that was clicked and opens dialog 2002. Each step reaches
 * the activity through the pager and stops quietly when it is gone, and onError() passes failures
 * to the error handler.
 */
package com.pelvera.android.framework.callbacks;

import android.view.View;
import android.widget.EditText;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.errors.ErrorsJobs;

public class EditComboButtonCallback extends UpdateFieldAsyncTask.Callback {

	/**
	 * Pager that hosts the clicked control; it supplies the activity and the scroll position saved
	 * on success.
	 */
	private final EditContentPager vEditContentPager;
	private final View vClicked;
	
	public EditComboButtonCallback( EditContentPager vEditContentPager, View vClicked ) {
		this.vEditContentPager = vEditContentPager;
		this.vClicked = vClicked;
	}

	@Override
	public void update() throws Exception {
        XoneBaseActivity baseActivity = this.vEditContentPager.getBaseActivity();
        if ( null == baseActivity )
            return;

		View vSelectedView = baseActivity.getSelectedView();

		if (null == vSelectedView)
			return;

        // Only a view with the plain edit-text id is read, so a selection that is some other
        // control leaves the data object untouched.
        if ( vSelectedView.getId() != R.id.edittext )
            return;

	   String sValueToSet = ((EditText) vSelectedView).getText().toString();
       baseActivity.UpdateSyncDataObjecValueV3( baseActivity.getDataObject(), baseActivity.getPropSelected(), new Object[] {sValueToSet}, false, false );
	}

	@Override
	public void onSuccessfulUpdate() {
        
        XoneBaseActivity baseActivity = this.vEditContentPager.getBaseActivity();
        if ( null == baseActivity )
            return;
        
        View vTextEdit = Utils.getViewFirstID( this.vClicked, R.id.editcombotext);
        if (vTextEdit == null )
            return;
        
        EditContentPager.hideSoftInputInternal( this.vClicked );
        // The property name is the String tag of the clicked view's parent. Setting it, the text
        // view and the scroll before showDialog means the activity's selection already describes
        // this combo when the dialog is requested.
        baseActivity.setPropSelected( (String) ((View) this.vClicked.getParent()).getTag() );
        baseActivity.setSelectedView(vTextEdit);
        baseActivity.setScrollSelected( vEditContentPager.getScrollX(), vEditContentPager.getScrollY());
                                        
        baseActivity.showDialog( 2002 );
        EditContentPager.loseFocus(vEditContentPager);
	}

	@Override
	public void onError( Exception e ) {
        final XoneBaseActivity baseActivity = this.vEditContentPager.getBaseActivity();
        if ( null == baseActivity )
            return;
        
        ErrorsJobs.ErrorMessage( baseActivity.getHandler(), "", e, xoneApp.getAppData() );
	}
}
