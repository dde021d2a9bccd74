package com.pelvera.android.framework.activities;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.ValueCallbackWrapper;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog_2_3;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.receivers.BaseActivityReceiver;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IControlFinder;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.ui.errors.ErrorsJobs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import org.mozilla.javascript.Function;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements 
	IXoneActivity,
	IErrorHandler,
	IControlFinder,
	View.OnClickListener,
	IRuntimeObject,
	IBindable,
	DatePickerDialog.OnDateSetListener,
	TimePickerDialog.OnTimeSetListener,
	Observer<DataObjectHolder> {

	public static final IntentFilter INTENT_FILTER = createIntentFilter();
	
	// Attributes related stuff
	private static final String COLL_ATTR_ANIMATION_IN = "animation-in";
	private static final String COLL_ATTR_ANIMATION_OUT = "animation-out";
	
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final Hashtable<String, IRuntimePropertyManager> lstPropManagers = new Hashtable<String, IRuntimePropertyManager>();

    /** Handler por defecto para XoneBaseActivity */
    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);
    private final BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver(this);

    AlertDialog vErrorDialog;
    protected String sLastGroupSelected;
    /** Identificador de Actividad */
    private int nActivityId;
    private File fPhoto;

    protected IXoneCollection dataCollection;
    // Usado para determinar si dropOnTarget está seteado o nulo.
    private boolean bHasDropOnTargetNode;

    private String sPropSelected;
    private View vSelected;
    private IXoneObject pickFileDataObject;
    private String sPickFilePropName;
	private ValueCallbackWrapper webViewFileCallback;

    private XoneViewLayoutV2 xoneViewLayout;

    protected int nSpecialWindowFlags;

    protected int nScrollXSelected;

    protected int nScrollYSelected;

    protected View vLastEditText;

    private IXoneObject dataObject;

    protected boolean bIsPanel;

    protected boolean bIsWaitDialog;

    private int nCurrentProgress;
    private int nCurrentMax = -1;

    private IXoneObject cameraSelfObject;

    private int nEditMask;

    private Function jsCameraOnSuccess;

    private Function jsCameraOnCancelled;

    private EditTabHeaderItem vTabSelected;

    private EditTabHeaderItem vTabNewSelected;

    protected boolean bIsCreating;

    private ProgressDialog vProgressDialog;

    private XoneDialogFragment vCustomMessageBox;

    private String sMessageBoxSound;

    private String sMessageBoxVibrate;

    private int nMessageBoxRepeat;

    private int nMessageBoxOptions;

    protected boolean bSaveAndQuit;
    protected boolean bExitAfterError;
    protected boolean bBeforeEditOk;
    private int nFileCompressQuality;
    private int nFileMaxSize;
    private int nMaxScreenWidth;
    private int nMaxScreenHeight;
    private int nFileMaxHeight;
    private int nFileMaxWidth;
    
    private String sSubClassName;
	private IXmlNode onRefreshNode;
	private IXmlNode extExecuteNode;
	private int nResultCode;
	
	private boolean bIsActivityVisible;
    
    private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;
    
    /**
     * This counts how many times the loading screen has been requested. onDestroy resets it to 0.
     */
    final AtomicInteger nLoadingDialogShowCounter = new AtomicInteger(0);

    LoadingScreenDialog vLoadingScreen;
    
    /**
     * -1 means no orphan object. onDestroy drops the object only for other values.
     */
    protected int nOrphanObjectHashCode = -1;
    
    private int nCodeMessage = 0;
    private CharSequence sTitleMessage;
    private CharSequence sTextMessage;
    private ViewDispatcher viewDispatcher;
    
    /**
     * Holds permission requests still waiting for onRequestPermissionsResult. Each entry is
     * removed when its result arrives.
     */
    private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<PermissionsRequestTask>();
    
    public String sCurrentBarcodeTarget;

	private UpdateFieldAsyncTask barcodeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// This receiver is registered with the local broadcast manager and unregistered in
    	// onDestroy.
    	LocalBroadcastManager.getInstance(this).registerReceiver(baseActivityReceiver, INTENT_FILTER);
    	// The id is a random int, not a sequence. The same value is used to remove this activity
    	// from the app stack in onDestroy.
    	nActivityId = getApp().getRandomNumberGenerator().nextInt();
    	pickFileDataObject = null;
    	sPickFilePropName = null;
    	// Keeping the screen on while code is hot-swapped is optional. Any failure here is ignored
    	// so that creation still completes.
    	try {
			if (xoneApp.get().isHotswappingCode()) {
				Window vActivityWindow = getWindow();
				if (vActivityWindow != null) {
					vActivityWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		} catch (Exception e) {}
    }

    @Override
    protected Dialog onCreateDialog(int id) {

    	try {
	        View vSelected = this.getSelectedView();
	        IXoneObject dataObject = getDataObject();
	        int nInterval = 1;
			switch (id) {
				// Info / error message dialog
				case 2017:
					int nMessageTitleCode = getCodeMessage();
			        // The code and texts are copied into locals before the three setters below
			        // reset the shared fields to 0 and null.
			        CharSequence sTitle = getTitleMessage();
			        CharSequence sMessage = getTextMessage();
			        // The fields are cleared before the dialog is built, so each message is
			        // consumed once.
			        setCodeMessage(0);
			        setTitleMessage(null);
			        setTextMessage(null);
			        return getInfoMessageDialog(nMessageTitleCode, sTitle, sMessage);
				// Plain date picker
				case 2003: {
					Calendar calendar = Calendar.getInstance();
					return new DatePickerDialog(
							this, 
							this, 
				    		calendar.get(Calendar.YEAR),
				    		calendar.get(Calendar.MONTH),
				    		calendar.get(Calendar.DAY_OF_MONTH));
				}
				// Themed date picker
				case 2000: {
					Calendar calendar = Calendar.getInstance();
					int nDialogTheme = resolveDatePickerDialogTheme(dataObject, (String) vSelected.getTag());
					
					// Before Honeycomb the constructor takes no theme, so nDialogTheme is ignored
					// there.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						return new DatePickerDialog(
								this,
								this, 
					    		calendar.get(Calendar.YEAR),
					    		calendar.get(Calendar.MONTH),
					    		calendar.get(Calendar.DAY_OF_MONTH));
					} else {
						return new DatePickerDialog(
								this,
								nDialogTheme, 
								this, 
					    		calendar.get(Calendar.YEAR),
					    		calendar.get(Calendar.MONTH),
					    		calendar.get(Calendar.DAY_OF_MONTH));
					}
				}
				// Inline edit dialog
				case 2002:
					return createEditInlineDialog(getSelectedProperty());
				// Time picker
				case 2001: {
					Calendar calendar2 = Calendar.getInstance();
					int selectedTimeMode = 0;
					if (vSelected != null) {
						String sFieldName = (String) vSelected.getTag();
						if (dataObject == null) {
							// This exception is caught below and passed to handleError, so
							// onCreateDialog then returns null instead of a picker.
							throw new NullPointerException("dataObject == null");
						}
						nInterval = NumberUtils.SafeToInt(
								dataObject.FieldPropertyValue(sFieldName, "time-interval"), 
								1);
						selectedTimeMode = NumberUtils.SafeToInt(
								dataObject.FieldPropertyValue(sFieldName, "time-mode"), 
								0);
						StringBuilder sb = new StringBuilder(((TextView) vSelected).getText());
						if (sb.length() > 0) {
							String sTime = sb.toString();
							int nSelectedHour = Utils.getTimePartFromDateString(sTime, 0);
							int nSelectedMinute = Utils.getTimePartFromDateString(sTime, 1);
							// A negative hour or minute means the text could not be split into a
							// time, so the picker keeps the current time.
							if (nSelectedHour >= 0 && nSelectedMinute >= 0) {
								calendar2.set(Calendar.HOUR_OF_DAY, nSelectedHour);
								calendar2.set(Calendar.MINUTE, nSelectedMinute);
							}
						}
					}
					int nDialogTheme = resolveTimePickerDialogTheme(selectedTimeMode);
					
					// An interval of 1 or less, or a missing or non-numeric "time-interval"
					// (SafeToInt falls back to 1), uses the stock picker. Larger intervals use the
					// Xone pickers, which take the step as their last argument.
					if (nInterval <= 1) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							// The hour passed here comes from Calendar.HOUR, in the range 0 to 11.
							// onPrepareDialog runs before each showing and calls updateTime with
							// the HOUR_OF_DAY value, which replaces the starting time set here.
							return new TimePickerDialog(
									this,
									this, 
									calendar2.get(Calendar.HOUR),
									calendar2.get(Calendar.MINUTE), 
						    		true);
						} else {
							return new TimePickerDialog(
									this,
									nDialogTheme, 
									this, 
									calendar2.get(Calendar.HOUR),
									calendar2.get(Calendar.MINUTE),
									true);
						}
					}
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						return new XoneTimePickerDialog_2_3(
								this, 
								this, 
								calendar2.get(Calendar.HOUR),
								calendar2.get(Calendar.MINUTE), 
								true,
					    		nInterval);
					} else {
						return new XoneTimePickerDialog(
								this,
								nDialogTheme, 
								this, 
								calendar2.get(Calendar.HOUR),
								calendar2.get(Calendar.MINUTE),
					    		true,
					    		nInterval);
					}
				}
				// Wait dialog
				case 2007:
			        ProgressDialog w = new ProgressDialog(this);
			        w.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        w.setMessage(null);
			        w.setTitle(null);
			        w.setCancelable(false);
					return w;
				// Message box
				case 2027:
					MessageBoxDialog vDialog = new MessageBoxDialog(this);
					return vDialog;
				default:
					break;
			}
    	} catch(Exception ex) {
    		handleError(ex);
    	}
        // Unknown ids, and any id whose creation threw and was handled, produce no dialog.
        return null;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// bIsActivityVisible is true only between onResume and onPause.
    	bIsActivityVisible = true;
    	applyAnimations(getIntent());
    	// The listener list stays null until a listener is added, so both loops check for null
    	// first.
    	if (lstActivityLifecycleListeners != null) {
        	for (IActivityLifecycleListener vLifecycleListener : lstActivityLifecycleListeners) {
        		vLifecycleListener.onResume();
        	}
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	bIsActivityVisible = false;
    	applyAnimations(getIntent());
    	if (lstActivityLifecycleListeners != null) {
	    	for (IActivityLifecycleListener vLifecycleListener : lstActivityLifecycleListeners) {
	    		vLifecycleListener.onPause();
	    	}
    	}
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
	    // StartCycle and StopCycle are paired with onStart and onStop. The thread itself is
	    // cancelled only in onDestroy.
	    if (viewDispatcher != null) {
	    	viewDispatcher.StartCycle();
	    }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
	    if (viewDispatcher != null) {
	    	viewDispatcher.StopCycle();
	    }
    }
    
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// The task is removed from the pending list as it is found, so each request code is
		// handled once. Results for codes with no pending task are ignored.
		final PermissionsRequestTask task = PermissionManager.findAndRemovePermissionRequestTask(requestCode, lstPermissionsRequestTasks);
		if (task == null) {
			return;
		}
		
		ArrayList<String> lstGrantedPermissions = new ArrayList<String>();
		ArrayList<String> lstDeniedPermissions = new ArrayList<String>();
		// A null or empty grantResults leaves both lists empty, and that path reaches
		// onPermissionsGranted with an empty list.
		if (grantResults != null) {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					// This assumes permissions and grantResults have the same length and order.
					lstGrantedPermissions.add(permissions[i]);
				} else {
					lstDeniedPermissions.add(permissions[i]);
				}
			}
		}

		try {
			// A single denied permission is enough to take the denied path. onPermissionsGranted
			// runs only when nothing was denied.
			if (lstDeniedPermissions.size() > 0) {
				StringBuilder sbPermissionsMessage = new StringBuilder(task.getRequestMessage());
				
				// For a mandatory task, the error dialog's button requests the same permissions
				// again. onPermissionsDenied below is still called immediately, without waiting
				// for the dialog.
				if (task.isMandatory()) {
					handleError(new PermissionsException(sbPermissionsMessage), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								requestNeededPermissions(task);
							} catch(Exception ex) {
								handleError(ex);
							}
						}
					});
				}
				task.onPermissionsDenied(lstDeniedPermissions);
			} else {
				task.onPermissionsGranted(lstGrantedPermissions);
			}
		} catch(Exception e) {
			handleError(e);
		}
	}

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 517: attachment file picked
        if (requestCode == 517 && resultCode == RESULT_OK && data != null) {
            try {
                updateAttachmentProperty(data);
            } catch (Exception e) {
                handleError(e);
            }
        }
    }


	@Override
    protected void onPrepareDialog(int id, Dialog vDialog) {

        try {
	        final String sPropSelected = getPropSelected();
	        final View vSelected = getSelectedView();
	        final IXoneObject src = getDataObject();
	        
	        switch (id) {
				// Themed date picker
				case 2000:
					Calendar cal = Calendar.getInstance();
                    
                    if (sPropSelected != null && src != null) {
                    	Object vFieldValue = src.get(sPropSelected);
                    	if (vFieldValue != null) {
                    		// The field value may be a Date, a Calendar or a String. Any other
                    		// type, or a null value, leaves the picker on today's date.
                    		if (vFieldValue instanceof Date) {
                    			cal.setTime((Date) vFieldValue);
                    		} else if (vFieldValue instanceof Calendar) {
                    			cal = (Calendar) vFieldValue;
                    		} else if (vFieldValue instanceof String) {
                    			String sDate = (String) vFieldValue;
                    			// The date format is worked out from the string itself. A parse
                    			// failure throws before updateDate, so the dialog keeps the date
                    			// it showed last time, and the error goes to handleError.
                    			SimpleDateFormat df = new SimpleDateFormat(Utils.getCorrectFormatFromStringDate(sDate));
                    			cal.setTime(df.parse(((String) vFieldValue).toString()));
                    		}
                    	}
                    }
                    ((DatePickerDialog)vDialog).updateDate(
                			cal.get(Calendar.YEAR), 
                			cal.get(Calendar.MONTH), 
                			cal.get(Calendar.DAY_OF_MONTH)
                			);
					break;
				// Time picker
				case 2001:
					Calendar calendar2 = Calendar.getInstance();
					if (vSelected != null) {
						StringBuilder sb = new StringBuilder(((TextView) vSelected).getText());
						if (sb.length() > 0) {
							String sTime = sb.toString();
							int nSelectedHour = Utils.getTimePartFromDateString(sTime, 0);
							int nSelectedMinute = Utils.getTimePartFromDateString(sTime, 1);
							if (nSelectedHour >= 0 && nSelectedMinute >= 0) {
								calendar2.set(Calendar.HOUR_OF_DAY, nSelectedHour);
								calendar2.set(Calendar.MINUTE, nSelectedMinute);
							}
						}
					}
					// HOUR_OF_DAY gives 0 to 23, matching the 24-hour pickers built in
					// onCreateDialog. For example, 15:30 keeps its hour as 15 here, while
					// Calendar.HOUR would give 3.
					int nHour = calendar2.get(Calendar.HOUR_OF_DAY);
	                int nMinute = calendar2.get(Calendar.MINUTE);
	                ((TimePickerDialog)vDialog).updateTime(nHour, nMinute);
					break;
				// Script progress dialog
				case 2023:
	                bIsWaitDialog = true;
	                // The dialog is kept in vProgressDialog and starts at nCurrentProgress, so a
	                // progress value already recorded is shown as soon as it opens.
	                vProgressDialog = (ScriptProgressDialog) vDialog;
	                vProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	                vProgressDialog.setProgress(nCurrentProgress);
	                vProgressDialog.setMessage("");
	                vProgressDialog.setTitle(null);
	                vProgressDialog.setCancelable(false);
					break;
				// Info / error message dialog
				case 2017:
					// A message code of 0 gets the info icon. Any other code gets the alert icon.
					if (getCodeMessage() == 0) {
						((AlertDialog) vDialog).setIcon(android.R.drawable.ic_dialog_info);
					} else {
						((AlertDialog) vDialog).setIcon(android.R.drawable.ic_dialog_alert);
					}
					
					// The title is replaced only when a new one is set. An empty title leaves the
					// previous one in place.
					if (!StringUtils.IsEmptyString(getTitleMessage())) {
						vDialog.setTitle(getTitleMessage());
					}
					((AlertDialog) vDialog).setMessage(getTextMessage());
					break;
				// Message box
				case 2027:
					// The sound, vibration and repeat settings are rebuilt on every showing, so
					// each message box uses the values stored for it.
					SoundManagerSettings soundManagerSettings = new SoundManagerSettings()
																	.setVibration(sMessageBoxVibrate)
																	.setRepeatCount(nMessageBoxRepeat)
																	.addSound(sMessageBoxSound);
					((MessageBoxDialog) vDialog).refresh(nMessageBoxOptions, false, soundManagerSettings, getTitleMessage(), getTextMessage());
					break;
				default:
					break;
			}
        } catch(Exception ex) {
        	handleError(ex);
        }
 
    }

    @Override
    protected void onDestroy() {
    	// Listeners are cleared first, so none is called while the activity is being torn down.
    	if (lstActivityLifecycleListeners != null) {
	    	lstActivityLifecycleListeners.clear();
    	}
		SafeUnregisterReceiver(baseActivityReceiver);
		
	    if (viewDispatcher != null) {
	    	viewDispatcher.CancelThread();
	    }

	    xoneApp.get().removeActivityFromStack(getActivityID());

		// -1 marks "no orphan edit object". Any other value is a hash code that the app must drop
		// when this activity ends.
		if (nOrphanObjectHashCode != -1) {
			xoneApp.get().dropEditObject(nOrphanObjectHashCode);
		}
	    
	    SafeDismissDialog(vErrorDialog);
	    // The show counter is reset before the loading screen is dismissed, so later hide requests
	    // start again from zero.
	    nLoadingDialogShowCounter.set(0);
	    SafeDismissDialog(vLoadingScreen);
    	
    	// super.onDestroy runs last, after all cleanup that still uses this activity.
    	super.onDestroy();
    }
    
    @Override
    public void startActivity(Intent intent) {
    	super.startActivity(intent);
    	
    	// Animations are applied after the super call, once the new activity has been started.
    	applyAnimations(intent);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
    	super.startActivityForResult(intent, requestCode);
    	
    	applyAnimations(intent);
    }

    @Override
    public void finish() {
    	// Animations use this activity's own Intent, the same one read in onResume and onPause.
    	super.finish();
    	
    	// Animation application
    	applyAnimations(getIntent());
        
    }

	@Override
	public void setPropSelected(String propSelected) {
		this.sPropSelected = propSelected;
	}

	@Override
	public String getPropSelected() {
		return sPropSelected;
	}

	@Override
	public final void setSelectedView(View vSelectedView) {
		this.vSelected = vSelectedView;
	}
	
	@Override
	public void setPhotoPath(File fPhoto) {
		this.fPhoto = fPhoto;
	}
	
	@Override
	public File getPhotoOrVideoPath() {
		return fPhoto;
	}

	/**
	 * Updates the given property of the data object with a single value.
	 */
	@Override
	public synchronized void UpdateDataObjecValue(IXoneObject dataObj, String sPropName, CharSequence vFieldValue) {
		// A single value is wrapped in a one-element array and passed on with the flag set to
		// false.
		UpdateDataObjectValue(dataObj, sPropName, new CharSequence[] {vFieldValue}, false);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		try {
	        final View vSelected = this.getSelectedView();
	        final String sPropSelected = this.getPropSelected();
			
	        if (vSelected == null) {
	            return;
	        }
	        Calendar local = Calendar.getInstance();
	        // monthOfYear is zero-based in both DatePicker and Calendar. The hour and minute keep
	        // their current values.
	        local.set(year, monthOfYear, dayOfMonth);
	
	        final StringBuilder sbFormattedDate = new StringBuilder(Utils.toDeviceLocaleDate(XoneBaseActivity.this, local));
	        // The time is read from the sibling time field in the same parent, so the stored value
	        // keeps both date and time. The time is empty when there is no such field.
	        final TextView vEditTime = (TextView) ((((ViewGroup) vSelected.getParent()).findViewById(R.id.edittimetext)));
	        StringBuilder sbTime = new StringBuilder();
	       	if (vEditTime != null) {
	       		sbTime.append(vEditTime.getText());
	       	}
	       	
	        // List views take the date and time pair directly. Other views store it in the
	        // selected property of the data object.
	        if (vSelected instanceof ICollectionListView) {
	            ((ICollectionListView) vSelected).setCurrentViewDataValue(
	                    new String[]{sbFormattedDate.toString(), sbTime.toString()}, true);
	        } else {
	            if (sPropSelected != null) {
	                setCurrentViewDataValue(getDataObject(), sPropSelected, new String[]{sbFormattedDate.toString(), sbTime.toString()}, false);
	            } else {
	                ErrorsJobs.ErrorMessage(this.handler, -1, "Propiedad no seteada",
	                        "No se ha encontrado valor para propSelected");
	            }
	            IXoneObject dataObject = this.getDataObject();
	            if (dataObject == null) {
	            	throw new NullPointerException("Error in onDateSet(), data object is null");
	            }
	            
	            // The view text is set directly only when the property has no "onchange" handler.
	            if (StringUtils.IsEmptyString(dataObject.FieldPropertyValue(sPropSelected, "onchange"))) {
	            	((TextView) vSelected).setText(sbFormattedDate.toString());
	            }
	        }
		} catch(Exception ex) {
			ErrorsJobs.ErrorMessage(handler, "", ex, getAppData());
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
		try {
	        final View vSelected = this.getSelectedView();
	        final String sPropSelected = getPropSelected();
	        final IXoneObject dataObject = getDataObject();
	
	        if (vSelected == null) {
	            return;
	        }
	        int nInterval = 1;
	        
	        if (sPropSelected != null && dataObject != null) {
	            nInterval = NumberUtils.SafeToInt(
	                    dataObject.FieldPropertyValue(sPropSelected, "time-interval"), 1);
	        }
	        
	        // The chosen time is snapped to the "time-interval" step. The step defaults to 1 when
	        // there is no property or data object.
	        Point hourMin = fixTimerInterval(hourOfDay, minute, nInterval);
	
	        StringBuilder sbFormattedTime = new StringBuilder();
	        // Both parts are zero-padded to two digits, so 9 and 5 become "09:05".
	        sbFormattedTime.append(Utils.ceroLeftPaddingString(String.valueOf(hourMin.x), 2)).append(":")
	                .append(Utils.ceroLeftPaddingString(String.valueOf(hourMin.y), 2));
	
	        if (vSelected instanceof ICollectionListView) {
	            ((ICollectionListView) vSelected).setCurrentDateTimeValue(null, sbFormattedTime.toString(), false);
	        } else {
	            if (sPropSelected != null) {
	            	if (dataObject == null) {
	            		// With no data object, the time is dropped silently instead of raising an
	            		// error.
	            		return;
	            	}
		            // A property counts as a pure time only when its type starts with "T" and its
		            // mask is exactly "Hh#:#Mm". Anything else stores the date from the sibling
		            // date field together with the new time.
		            boolean bIsReallyTime = 
		            		dataObject.FieldPropertyValue(sPropSelected, "type").startsWith("T") && 
		            		StringUtils.StringsAreEqual("Hh#:#Mm", dataObject.FieldPropertyValue(sPropSelected,  "mask"));
		            
		            if (bIsReallyTime) {
		                setCurrentViewDataValue(dataObject, sPropSelected, new String[]{sbFormattedTime.toString()}, false);
		            } else {
		                // Combina los valores de la fecha y de la hora
		                TextView sbDate =
		                        (TextView) ((LinearLayout) vSelected.getParent()).findViewById(R.id.editdatetext);
		                setCurrentViewDataValue(dataObject, sPropSelected, new String[]{sbDate.getText().toString(), sbFormattedTime.toString()}, false);
		            }
		            
		            if (StringUtils.IsEmptyString(dataObject.FieldPropertyValue(sPropSelected, "onchange"))) {
		            	((TextView) vSelected).setText(sbFormattedTime.toString());
		            }
	            }
	        }
		} catch(Exception ex) {
			ErrorsJobs.ErrorMessage(handler, "", ex, getAppData());
		}
	}
	
	@Override
	public LoadingScreenDialog getLoadingScreen() {
		return vLoadingScreen;
	}

}
