/*
 * Shows a calendar view over one collection of the app's data, named by the "collname" intent
 * extra, and finishes when the app data or that collection is missing. onCreate and
 * onConfigurationChanged both build a calendar view sized to the screen minus the status bar and
 * add it to the layout container; a configuration change keeps the old view's mode and date. The
 * calendar view posts messages to a handler that refreshes the view, routes errors through
 * HandleErrors, or stores code, title and message in fields for managed dialog 2017, which
 * onPrepareDialog fills. editCustomObject opens the edit screen with request 503, and
 * onActivityResult refreshes the calendar when it returns result 10. Many public members do
 * nothing or return fixed values.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.pelvera.android.calendarview.XoneCalendarView;
import com.pelvera.android.framework.R;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.interfaces.IXoneCommonUI;

import java.io.File;
import java.util.Calendar;

import xone.utils.StringUtils;

public class MainCalendarViewActivity extends Activity implements IXoneCommonUI {
	/**
	 * Read once in onCreate and reused on every configuration change to fetch the collection
	 * again.
	 */
	private String sCollectionName;
	/**
	 * Replaced by a new view on each configuration change; stays null if onCreate finishes or
	 * fails before building it, and the handler and HandleErrors use it without a null check.
	 */
	XoneCalendarView vMainCalendarView;
	/**
	 * Passed to every calendar view this activity builds, so messages from the rebuilt view reach
	 * the same handler.
	 */
	private final Handler handler = new MainCalendarActivityHandler(this);

	/**
	 * Pending dialog values: message 700 sets these three fields, and onPrepareDialog reads them
	 * for dialog 2017.
	 */
	int nCode;
	String sTitle;
	String sMessage;
	/**
	 * Only stored and returned, by setPostOnchange and getPostOnchange.
	 */
	private String sPostOnchange;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_collection_layout);
		Intent theIntent = getIntent();
		sCollectionName = theIntent.getStringExtra("collname");
		IXoneApp appData= getAppData();
		if (appData==null)
		{
			finish();
			return;
		}

		try {
			IXoneCollection pCollection = appData.GetCollection(sCollectionName);
			if (pCollection==null)
			{
				finish();
				return;
			}
			// Height leaves out the status bar, e.g. 1920 pixels tall with a 72-pixel status bar
			// gives 1848.
			int width=getResources().getDisplayMetrics().widthPixels;
			int height=getResources().getDisplayMetrics().heightPixels-Utils.getStatusBarHeight(getWindow());
			RelativeLayout vMainRelativeLayout = (RelativeLayout)findViewById(R.id.list_collection_container);
			vMainCalendarView = new XoneCalendarView(this);
			// Starts in view mode 0 on today's date; onConfigurationChanged passes the previous
			// view's mode and date instead.
			vMainCalendarView.setData(this, handler, null,null, 0, Calendar.getInstance(), pCollection, width, height);
			vMainCalendarView.setId(R.id.main_list);
			vMainRelativeLayout.addView(vMainCalendarView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Receives the activity as reference in handleMessage, so message handling runs against the
	 * activity's fields and methods.
	 */
	private static class MainCalendarActivityHandler extends WeakReferenceHandler<MainCalendarViewActivity> {
		public MainCalendarActivityHandler(MainCalendarViewActivity reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(MainCalendarViewActivity reference, Message msg) {
			try {
				// The event code comes in msg.what, or in msg.arg1 when msg.what is 0
				switch (msg.what) {
					case 0: {
						switch (msg.arg1) {
							case 404:
								reference.vMainCalendarView.notifyDataSetChanged(false);
								break;
							case 405:
								reference.vMainCalendarView.notifyDataSetChanged(true);
								break;
							case 701:
								// Code 701 handles the error at once; code 700 below only stores
								// the values and defers to the dialog.
								reference.HandleErrors(msg.getData().getInt("code"),msg.getData().getString("title"),msg.getData().getString("message"));
								break;
							case 700:
								reference.nCode = msg.getData().getInt("code");
								reference.sTitle = msg.getData().getString("title");
								reference.sMessage = msg.getData().getString("message");
								// On the first showDialog call onCreateDialog builds the dialog;
								// on later calls Android reuses it and only onPrepareDialog runs,
								// which is why that method reapplies icon, title and message.
								reference.showDialog(2017);
								break;
							default:
								break;
						}
						break;
					}
					case 404:
						reference.vMainCalendarView.notifyDataSetChanged(false);
						break;
					case 405:
						reference.vMainCalendarView.notifyDataSetChanged(true);
						break;
					case 701:
						reference.HandleErrors(msg.getData().getInt("code"),msg.getData().getString("title"),msg.getData().getString("message"));
						break;
					case 700:
						reference.nCode = msg.getData().getInt("code");
						reference.sTitle = msg.getData().getString("title");
						reference.sMessage = msg.getData().getString("message");
						reference.showDialog(2017);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				reference.handleError(e);
			}
		}
	}


	/**
	 * Casts the application context, so a ClassCastException follows if the application does not
	 * implement IXoneAndroidApp.
	 */
	private IXoneAndroidApp getApp(){
		return ((IXoneAndroidApp)getApplicationContext());
	}
	/**
	 * May return null; callers check and finish or return in that case.
	 */
	private IXoneApp getAppData(){
		return ((IXoneAndroidApp)getApplicationContext()).appData();
	}

	/**
	 * Errors are only printed, so a failure in onCreate leaves the activity open with whatever
	 * views were added so far.
	 */
	void handleError(Exception e) {
		e.printStackTrace();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IMainEntry pMainEntry = getApp().getMainEntry();
		// Runs on every resume, not only the first.
		if (pMainEntry!=null) pMainEntry.resetOnOneOffClickListener();
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        try {
        	Dialog grabAttention = null;
            switch (id) {
                case 2007:
            		grabAttention = new ProgressDialog(this);
            		((ProgressDialog) grabAttention).setProgressStyle(ProgressDialog.STYLE_SPINNER);
            		((ProgressDialog) grabAttention).setMessage(null);
            		grabAttention.setTitle(null);            		
                break;
                case 2017:
                	// onPrepareDialog, which runs next, reads the pending values again and then
                	// clears them, so values from one message never leak into a later dialog.
                	int nCode = this.nCode;
                	String sTitle = this.sTitle;
                	String sMessage = this.sMessage;
                	grabAttention = getInfoMessageDialog(nCode, (CharSequence)sTitle,(CharSequence)sMessage);
                break;                
            }
            return grabAttention;
        }catch (Exception e) {
        	handleError(e);
             return null;
        }
    }

    /**
     * Builds and shows a new dialog on each call, unlike dialog 2017, which is created once and
     * reused.
     */
    private void showInfoMessageDialog(int code,CharSequence title, CharSequence message){
		AlertDialog pMessage = getInfoMessageDialog(code,title, message);
		pMessage.show();
    }

    /**
     * Code 0 gets the info icon and any other code the alert icon; the title is set only when
     * non-empty, and the dialog cannot be cancelled, so only the button closes it.
     */
    private AlertDialog getInfoMessageDialog(int code, CharSequence title, CharSequence message){
		AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(this);
		if (code==0) resultDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		else  resultDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		if (!StringUtils.IsEmptyString(title)) resultDialogBuilder.setTitle(title);
		resultDialogBuilder.setMessage(message);
		resultDialogBuilder.setCancelable(false);
		resultDialogBuilder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		return resultDialogBuilder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        try {
            switch (id) {
            	case 2017:         		
                	if (nCode==0) ((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_info);
                	else  ((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert);
                	if (!StringUtils.IsEmptyString(sTitle)) dialog.setTitle(sTitle);
                	((AlertDialog)dialog).setMessage(sMessage);
                	this.nCode = 0;
                	this.sTitle = null;
                	this.sMessage = null;
            	break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case (503): {
				if (resultCode==10) {
					try {
						vMainCalendarView.refresh();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try
		{
			// Width and height are read again below because they swap after a rotation.
			IXoneApp appData= getAppData();
			if (appData==null)
			{
				finish();
				return;
			}
	        // Waits in 100 ms steps while a script is running before changing visual conditions,
	        // and stops without rebuilding the view if the app data becomes null meanwhile.
	        while(appData.IsScriptExecute()){
	        	Thread.sleep(100);
	        	if (getAppData()==null) return;
	        }
			int orientaion = getResources().getConfiguration().orientation;
			// Portrait sets "vertical"; any other orientation, landscape or undefined, sets
			// "horizontal", both as visual condition and as the orientation macro.
			if (orientaion==Configuration.ORIENTATION_PORTRAIT) {
				appData.SetVisualConditions("vertical", false);
				appData.setGlobalMacro("##CURRENT_ORIENTATION##","vertical");
			}
			else{
				appData.SetVisualConditions("horizontal", false);
				appData.setGlobalMacro("##CURRENT_ORIENTATION##","horizontal");
			}


			int width=getResources().getDisplayMetrics().widthPixels;
			int height=getResources().getDisplayMetrics().heightPixels-Utils.getStatusBarHeight(getWindow());

			RelativeLayout vMainRelativeLayout = (RelativeLayout)findViewById(R.id.list_collection_container);
			Calendar currentCalendar = Calendar.getInstance();
			// Defaults used when no previous view exists: mode 0 and the current date.
			int viewMode = 0;
			if(vMainCalendarView!=null) {
				viewMode = vMainCalendarView.getViewMode();
				currentCalendar = vMainCalendarView.getCurrentViewDate();
				// The old view is removed before the new one is added, so the container holds one
				// calendar view with the main_list id.
				vMainRelativeLayout.removeView(vMainCalendarView);
			}
			IXoneCollection pCollection = appData.GetCollection(sCollectionName);
			if (pCollection==null){
				finish();
				return;
			}
			vMainCalendarView = new XoneCalendarView(this);
			vMainCalendarView.setData(this, handler, null,null, viewMode, currentCalendar, pCollection, width, height);
			vMainCalendarView.setId(R.id.main_list);
			vMainRelativeLayout.addView(vMainCalendarView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
    public void onBackPressed() {
		try {
			if(vMainCalendarView!=null) {
				if(vMainCalendarView.getViewMode() != 0)
				{
					vMainCalendarView.setViewMode(0);
					vMainCalendarView.refresh();
					return;
				}
			}
			super.onBackPressed();
		}
		catch (Exception ex){
			handleError(ex);
		}
    }


	/**
	 * Known codes: -666 clears the app error and refreshes; message "##EXIT##" clears and
	 * finishes; "##EXITAPP##" clears, sets result 14 and finishes; any other message is shown, and
	 * an empty one as "NO DESCRIPTION". Unknown codes show the message as given and leave the app
	 * error in place.
	 */
	void HandleErrors(int nCode, String sTitle, String sMessage)  throws Exception{
		if (ErrorsJobs.isKnownErrorCode(nCode)) {
			if (nCode==-666)
			{
				clearAppDataError();
				vMainCalendarView.refresh();
			}
			else if (!StringUtils.IsEmptyString(sMessage)) {
				if ("##EXIT##".equals(sMessage)) {
					clearAppDataError();
					finish();
				}else if ("##EXITAPP##".equals(sMessage)) {
					clearAppDataError();
					setResult(14);
					finish();
				}else showInfoMessageDialog(nCode,sTitle, sMessage);
			}else showInfoMessageDialog(nCode,sTitle,"NO DESCRIPTION");
		}else showInfoMessageDialog(nCode,sTitle,sMessage);			
	}
    /**
     * Does nothing when there is no app data or no current error object.
     */
    private void clearAppDataError(){
        try {
			IXoneApp appData = getAppData();
			if (appData==null) return;
			IXoneError pXoneError = appData.getError();
			if (pXoneError!=null) pXoneError.Clear();
        }
        catch (Exception e){
        	handleError(e);
        }    	
    }


	public void Refresh() {}

	/**
	 * Sends the collection name, saveandquit and the object's index within its collection to the
	 * edit screen; does nothing if the object or its owner collection is null.
	 */
	public void editCustomObject(IXoneObject pObject) {
		if(pObject==null) return;
		IXoneCollection pCollection = pObject.getOwnerCollection();
		if (pCollection==null) return;

        Intent i = XoneBaseActivity.getTargetEditView(pCollection);
    	i.setAction(Intent.ACTION_MAIN);
        i.putExtra("collname", pCollection.getName());
        i.putExtra("saveandquit", true);

        int nIndexObject = pCollection.ObjectIndex(pObject);
        i.putExtra("index", nIndexObject);

        int nKey;

        //Pasa el objeto en transito para mantenerlo mientras esta en edicion
        if (pObject.getOwnerCollection().getOwnerObject() != null) {
            i.putExtra("pushobject", true);

            nKey = getApp().getRandomNumberGenerator().nextInt();

            i.putExtra("parentID", nKey);
            getApp().pushObject(pObject, nKey);
        }
        // Request 503 makes onActivityResult refresh the calendar when the edit screen returns
        // result 10.
        startActivityForResult(i, 503);

		
	}
	public void UpdateDataObjecValue(IXoneObject pObject2,
			String sPropertyName, File sValue) {

	}
	public void UpdateDataObjecValue(IXoneObject pObject2,
			String sPropertyName, String sValue) {

	}
	public void UpdateDataObjecValue(IXoneObject pObject2,
			String sPropertyName, String sValue, Boolean UpdateNow) {
		
	}
	public void UpdateDataObjecValue(IXoneObject pObject2,
			String sPropertyName, Object[] arrValue) {
		
	}
	public void createMapView(IXoneObject object, String propname) {		
	}
	public boolean updateLastFoscusView() {
		
		return false;
	}
	public String getPropSelected() {
		
		return null;
	}
	public void setPropSelected(String sProperty) {
		
	}
	public void setViewSelected(View vSelected) {
		
	}
	public void setScrollSeleted(int nx, int ny) {
		
	}
	public void UpdateDataObjecValue(IXoneObject object, String propname,
			Object[] imagenroot, Boolean byIndex) {
		
	}
	public void setPostOnchange(String lastFocusChange) {
		sPostOnchange = lastFocusChange;		
	}
	public String getPostOnchange() {
		
		return sPostOnchange;
	}
	
}
