/*
 * Serves as the abstract base activity for data-bound edit screens. It holds the current data
 * object and collection, and it turns input from date, time, inline-list and file pickers into
 * field updates that run on background threads. It also exposes script-callable methods such as
 * Refresh, ShowGroup, PickFile and MessageBox, which Invoke dispatches by lower-cased name and
 * createTypeInfoData describes. Dialogs use the legacy showDialog ids: onCreateDialog builds one
 * instance per id, and onPrepareDialog fills it from shared fields such as sPropSelected,
 * vSelected and the message code, title and text. Errors are routed to handleError, which first
 * lets app-level macros end or redirect the flow and otherwise shows a single themed error dialog
 * on the UI thread. Subclasses supply the layout-specific parts: value refresh, tabs, focus,
 * refresh flags and finishing.
 */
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
import android.content.Context;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.animation.Animation;
import androidx.drawerlayout.widget.DrawerLayout;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.exceptions.CustomRecoverableSecurityException;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.listeners.OnAnimationEndSetViewVisibilityListener;
import com.pelvera.android.framework.views.EditDrawerGroupView;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.interfaces.IXoneApp;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import org.mozilla.javascript.NativeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.webkit.ValueCallback;
import android.widget.EditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.features.XoneBarcodeManager;
import com.pelvera.android.framework.runnables.UpdateDataObjectValueRunnable;
import com.pelvera.android.framework.runnables.UpdateDataObjectValueRunnableV3;
import com.pelvera.android.framework.threads.UpdateDataObjectValueThread;
import com.pelvera.android.framework.threads.UpdateDataObjectValueThreadV3;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.ui.format.FrameworkUtils;
import java.util.HashMap;
import java.util.HashSet;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import com.pelvera.android.framework.runnables.SetBackgroundRunnable;
import com.pelvera.android.runnables.ChangeStatusBarColorRunnable;
import com.pelvera.list.ListItemProperties;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.utils.LocalizationUtils;
import java.util.Map;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.ViewParent;
import com.pelvera.android.framework.data.SelectedProperty;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneViewContainer;
import com.pelvera.layout.XoneDataLayout;
import java.io.FileOutputStream;
import java.util.UUID;
import xone.utils.Base64;
import xone.utils.UriUtils;
import com.pelvera.android.framework.callbacks.UpdateBarcodeCallback;
import com.pelvera.android.framework.views.ExtendedWebView;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.data.RefreshMode;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IMapScriptObject;
import java.util.LinkedHashSet;
import org.json.JSONException;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import android.app.RecoverableSecurityException;
import android.content.BroadcastReceiver;
import android.content.res.Configuration;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.activities.XoneFileBrowserLandscape;
import com.pelvera.android.browser.activities.XoneFileBrowserPortrait;
import com.pelvera.android.framework.adapters.HackedSimpleAdapter;
import com.pelvera.android.framework.runnables.BaseActivityLiveDataObserveRunnable;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.interfaces.IScriptRuntime;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import xone.runtime.core.XoneDataObject;
import xone.runtime.viewmodel.XOneViewModel;
import xone.utils.IntentUtils;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.framework.interfaces.UpdateUsableScreenSizeCallback;
import com.pelvera.android.framework.runnables.UpdateUsableScreenSizeInternalRunnable;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneException;
import com.pelvera.utils.MacroTools;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;
import xone.runtime.core.XoneValidationException;

/**
 * The class implements the date and time set listeners and the DataObjectHolder observer itself.
 * Picker dialogs and live data therefore call straight back into this instance, and those
 * callbacks read the selection fields below to know which property they are updating.
 */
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

	/**
	 * Built once and shared by every instance. onCreate registers baseActivityReceiver for it
	 * through LocalBroadcastManager and onDestroy unregisters it, so the receiver only ever sees
	 * local broadcasts carrying the single action added in createIntentFilter.
	 */
	public static final IntentFilter INTENT_FILTER = createIntentFilter();
	
	// Attributes related stuff
	private static final String COLL_ATTR_ANIMATION_IN = "animation-in";
	private static final String COLL_ATTR_ANIMATION_OUT = "animation-out";
	
    /**
     * Static type table keyed by lower-cased function name and shared by every activity.
     * GetTypeInfo reads it, and GetPropertyManager hands the matching entry to each property
     * manager it creates.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Per-instance cache of script property managers, keyed by lower-cased name. It is filled
     * lazily by GetPropertyManager and never emptied, so it lives as long as the activity.
     */
    private final Hashtable<String, IRuntimePropertyManager> lstPropManagers = new Hashtable<String, IRuntimePropertyManager>();

    /** Handler por defecto para XoneBaseActivity */
    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);
    /**
     * Because the field is final, the same receiver instance goes to registerReceiver in onCreate
     * and to SafeUnregisterReceiver in onDestroy, so the unregister call matches the registration.
     */
    private final BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver(this);

    /**
     * Holds the most recent error dialog. The Throwable form of handleError shows nothing new
     * while this one is still showing, and onDestroy dismisses it so it does not outlive the
     * window.
     */
    AlertDialog vErrorDialog;
    protected String sLastGroupSelected;
    /** Identificador de Actividad */
    private int nActivityId;
    /**
     * Holds the file path set through setPhotoPath and returned unchanged by getPhotoOrVideoPath.
     * This class never reads it for its own work.
     */
    private File fPhoto;

    /**
     * Only read in this class, through getDataCollection and toString. It stays null unless a
     * subclass assigns it.
     */
    protected IXoneCollection dataCollection;
    // Usado para determinar si dropOnTarget está seteado o nulo.
    private boolean bHasDropOnTargetNode;

    /**
     * Name of the field being edited. Together with vSelected, it tells onDateSet, onTimeSet,
     * onPrepareDialog and the inline-list builders which property and which view a picked value
     * belongs to.
     */
    private String sPropSelected;
    private View vSelected;
    /**
     * Target object of a pending file pick. pickFile sets it, and the request-code 517 result
     * reads it. The finally block of updateAttachmentProperty clears it together with
     * sPickFilePropName, so each result is applied to one pick only.
     */
    private IXoneObject pickFileDataObject;
    private String sPickFilePropName;
	/**
	 * Wraps a web view file chooser callback together with the class that opened it. It is created
	 * in setWebViewFileCallback and handed out by getWebViewFileCallback.
	 */
	private ValueCallbackWrapper webViewFileCallback;

    private XoneViewLayoutV2 xoneViewLayout;

    protected int nSpecialWindowFlags;

    protected int nScrollXSelected;

    protected int nScrollYSelected;

    protected View vLastEditText;

    /**
     * Assigned only in setDataObject, which also hooks this activity to live-data changes when the
     * refresh mode is automatic. Every other method reads it through getDataObject.
     */
    private IXoneObject dataObject;

    protected boolean bIsPanel;

    /**
     * Set to true when the script progress dialog 2023 is prepared. updateWaitDialog sets it back
     * to false once progress reaches the maximum and the dialog is closed.
     */
    protected boolean bIsWaitDialog;

    private int nCurrentProgress;
    /**
     * Starts at -1, meaning no maximum has been set yet. In that state updateWaitDialog falls back
     * to 100, and setMaxWaitDialog also turns a -1 argument into 100.
     */
    private int nCurrentMax = -1;

    /**
     * Camera callback state. The setters below store it and the getters return it unchanged;
     * nothing in this class acts on it.
     */
    private IXoneObject cameraSelfObject;

    private int nEditMask;

    private Function jsCameraOnSuccess;

    private Function jsCameraOnCancelled;

    private EditTabHeaderItem vTabSelected;

    private EditTabHeaderItem vTabNewSelected;

    protected boolean bIsCreating;

    /**
     * Progress dialog shared by showProgressDialog, showScriptDialogs, onPrepareDialog for id 2023
     * and updateWaitDialog. updateWaitDialog sets it to null after dismissing it at full progress,
     * so the next show creates a fresh dialog.
     */
    private ProgressDialog vProgressDialog;

    /**
     * Last custom message box fragment built by showCustomMessageBox. It is returned by
     * getMessageBox.
     */
    private XoneDialogFragment vCustomMessageBox;

    /**
     * Sound, vibration, repeat count and button options for the message box dialog 2027.
     * showMessageBox writes them through the setters, and onPrepareDialog reads them each time
     * that dialog is shown.
     */
    private String sMessageBoxSound;

    private String sMessageBoxVibrate;

    private int nMessageBoxRepeat;

    private int nMessageBoxOptions;

    protected boolean bSaveAndQuit;
    /**
     * These flags drive the OK button of getInfoMessageDialog. The activity finishes when
     * bBeforeEditOk is false or bExitAfterError is true, and stays open otherwise.
     */
    protected boolean bExitAfterError;
    protected boolean bBeforeEditOk;
    private int nFileCompressQuality;
    private int nFileMaxSize;
    /**
     * Last measured usable size of the content view, zero until it is measured or set.
     * updateUsableScreenSizeSync only overwrites these with positive values, and
     * applyFormatToMainEdit scales the background image to them.
     */
    private int nMaxScreenWidth;
    private int nMaxScreenHeight;
    private int nFileMaxHeight;
    private int nFileMaxWidth;
    
    /**
     * Caches the simple class name used as the prefix of logActivityEvent lines, so the lookup
     * runs only once.
     */
    private String sSubClassName;
	private IXmlNode onRefreshNode;
	private IXmlNode extExecuteNode;
	private int nResultCode;
	
	/**
	 * True between onResume and onPause; isVisible reports it.
	 */
	private boolean bIsActivityVisible;
    
    /**
     * Created lazily by the first addLifecycleListener call, so it is null until then. The resume
     * and pause loops skip it while null, and onDestroy clears it.
     */
    private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;
    
    /**
     * Counts the loading-screen shows that are still waiting for a hide. Each showLoadingScreen
     * adds one and each hideLoadingScreen removes one; the screen is dismissed only when the count
     * drops to zero or below. Two shows followed by one hide leave it visible.
     */
    final AtomicInteger nLoadingDialogShowCounter = new AtomicInteger(0);

    LoadingScreenDialog vLoadingScreen;
    
    /**
     * -1 means no orphan edit object is held. Any other value is passed to dropEditObject in
     * onDestroy so the app releases that object.
     */
    protected int nOrphanObjectHashCode = -1;
    
    /**
     * Code, title and text of the next info or message dialog. Dialog 2017 uses them once and
     * resets them, while dialog 2027 reads the title and text each time it is prepared.
     */
    private int nCodeMessage = 0;
    private CharSequence sTitleMessage;
    private CharSequence sTextMessage;
    /**
     * Created by createDispatcher. Its cycle starts in onStart, stops in onStop and is cancelled
     * in onDestroy; all three calls skip it while it is null.
     */
    private ViewDispatcher viewDispatcher;
    
    /**
     * Permission requests waiting for a system answer. addOnPermissionsGrantedListener adds each
     * task once, and onRequestPermissionsResult takes the one matching the request code out of the
     * list.
     */
    private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<PermissionsRequestTask>();
    
    public String sCurrentBarcodeTarget;

	/**
	 * Last barcode update task started. With skip-if-running set on the barcode field, a new scan
	 * is dropped while this task has not finished.
	 */
	private UpdateFieldAsyncTask barcodeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The receiver stays registered for the activity's whole life, until onDestroy unregisters
    	// it through SafeUnregisterReceiver.
    	LocalBroadcastManager.getInstance(this).registerReceiver(baseActivityReceiver, INTENT_FILTER);
    	// A random ID drawn from the app's generator. onDestroy uses it as the key that removes
    	// this activity from the app's activity stack.
    	nActivityId = getApp().getRandomNumberGenerator().nextInt();
    	// Starts with no pending file-pick target, so a stale result cannot be written into a
    	// property.
    	pickFileDataObject = null;
    	sPickFilePropName = null;
    	// Keeps the screen on only while the app is hot-swapping code. Any failure here, such as
    	// the app singleton not being ready, is swallowed so that creation can go on.
    	try {
			if (xoneApp.get().isHotswappingCode()) {
				Window vActivityWindow = getWindow();
				if (vActivityWindow != null) {
					vActivityWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		} catch (Exception e) {}
    }

    /**
     * Called by the framework the first time each showDialog id is used, and the instance is
     * cached until removeDialog is called. Per-show values are therefore set in onPrepareDialog.
     * Any exception goes to handleError and null is returned, so no dialog appears.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

    	try {
	        // Local copies of the selection. The themed date picker reads the view tag as the
	        // field name, and the time picker reads its text and the field's time attributes.
	        View vSelected = this.getSelectedView();
	        IXoneObject dataObject = getDataObject();
	        // Minute step for the time picker. It stays 1, a plain picker, unless the selected
	        // field defines a larger time-interval.
	        int nInterval = 1;
			switch (id) {
				// Info / error message dialog
				case 2017:
					int nMessageTitleCode = getCodeMessage();
			        // The code and texts are copied into locals for the dialog built below.
			        CharSequence sTitle = getTitleMessage();
			        CharSequence sMessage = getTextMessage();
			        return getInfoMessageDialog(nMessageTitleCode, sTitle, sMessage);
				// Plain date picker
				case 2003: {
					// Opens on today's date. onPrepareDialog has no case for id 2003, so the
					// field's stored value is never loaded into this picker.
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
					// The selected view's tag must be the field name as a String, because it
					// selects which field's date-mode picks the theme. A null selected view makes
					// this throw, and the exception goes to handleError.
					int nDialogTheme = resolveDatePickerDialogTheme(dataObject, (String) vSelected.getTag());
					
					// The constructor that takes a theme only exists from Honeycomb on, so older
					// devices get the unthemed picker and the computed theme is ignored.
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
					// getSelectedProperty picks either the selected row of a list view or the
					// screen's own data object, so the same inline-list dialog serves both.
					return createEditInlineDialog(getSelectedProperty());
				// Time picker
				case 2001: {
					Calendar calendar2 = Calendar.getInstance();
					int selectedTimeMode = 0;
					// Without a selected view the picker keeps the defaults: the current time,
					// interval 1 and time mode 0.
					if (vSelected != null) {
						String sFieldName = (String) vSelected.getTag();
						if (dataObject == null) {
							throw new NullPointerException("dataObject == null");
						}
						// Missing or non-numeric attribute values fall back to the given defaults:
						// 1 for time-interval and 0 for time-mode.
						nInterval = NumberUtils.SafeToInt(
								dataObject.FieldPropertyValue(sFieldName, "time-interval"), 
								1);
						selectedTimeMode = NumberUtils.SafeToInt(
								dataObject.FieldPropertyValue(sFieldName, "time-mode"), 
								0);
						// The label's current text seeds the picker. Only when both the hour and
						// the minute parse to zero or more are they copied into the calendar;
						// otherwise the current time stays.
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
					// Time-mode 0 maps to theme 0 on newer devices. resolveTimePickerDialogTheme
					// lists the full mapping.
					int nDialogTheme = resolveTimePickerDialogTheme(selectedTimeMode);
					
					// An interval of 1 or less uses the platform picker in 24-hour mode. Any
					// larger interval uses the XoneTimePickerDialog variants, which receive
					// nInterval as an extra argument.
					if (nInterval <= 1) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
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
			        // Spinner dialog with no title or message that the user cannot cancel, so it
			        // stays up until code dismisses it.
			        ProgressDialog w = new ProgressDialog(this);
			        w.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        w.setMessage(null);
			        w.setTitle(null);
			        w.setCancelable(false);
					return w;
				// Message box
				case 2027:
					// Built empty; onPrepareDialog fills it on every show with the options, sound
					// settings, title and text stored by showMessageBox.
					return new MessageBoxDialog(this);
				default:
					break;
			}
    	} catch(Exception ex) {
    		handleError(ex);
    	}
        // Reached for unknown ids and after any handled exception. Returning null tells the
        // framework there is no dialog to show.
        return null;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Set before the listeners run, so a listener that calls isVisible already sees true.
    	bIsActivityVisible = true;
    	// Re-applies the transition named in this activity's own intent extras. applyAnimations
    	// does nothing when those extras are absent.
    	applyAnimations(getIntent());
    	if (lstActivityLifecycleListeners != null) {
        	for (IActivityLifecycleListener vLifecycleListener : lstActivityLifecycleListeners) {
        		vLifecycleListener.onResume();
        	}
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Cleared first, so listeners that check isVisible during onPause already see false.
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
        
	    // The dispatcher cycle only runs while the activity is started. createDispatcher is what
	    // makes this field non-null.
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
		
		// The task is removed from the list here, so a second answer with the same code finds
		// nothing and is ignored.
		final PermissionsRequestTask task = PermissionManager.findAndRemovePermissionRequestTask(requestCode, lstPermissionsRequestTasks);
		if (task == null) {
			return;
		}
		
		// permissions and grantResults are parallel arrays: entry i of grantResults belongs to
		// entry i of permissions. A null result array leaves both lists empty, which counts as
		// granted.
		ArrayList<String> lstGrantedPermissions = new ArrayList<String>();
		ArrayList<String> lstDeniedPermissions = new ArrayList<String>();
		if (grantResults != null) {
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					lstGrantedPermissions.add(permissions[i]);
				} else {
					lstDeniedPermissions.add(permissions[i]);
				}
			}
		}

		try {
			// Example: for a request of A and B where A is granted and B is denied, only
			// onPermissionsDenied is called, with the list [B], and onPermissionsGranted is not
			// called at all.
			if (lstDeniedPermissions.size() > 0) {
				StringBuilder sbPermissionsMessage = new StringBuilder(task.getRequestMessage());
				
				// For mandatory tasks the error dialog's OK button asks again through
				// requestNeededPermissions. onPermissionsDenied still runs right away, without
				// waiting for the button.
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
        // Request code 517 is used by both launchAndroidPickFile and launchXonePickFile, so the
        // results of both pickers come back through this method.
        super.onActivityResult(requestCode, resultCode, data);

        // 517: attachment file picked
        if (requestCode == 517 && resultCode == RESULT_OK && data != null) {
            try {
                // A cancelled pick or one without data skips this call, which leaves
                // pickFileDataObject as it is until the next pickFile overwrites it.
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
                    
                    // The picker starts at the field's stored value. A Date is copied into the
                    // calendar, a Calendar replaces it outright, and a String is parsed with a
                    // format chosen from the string itself. Null or any other type keeps today's
                    // date.
                    if (sPropSelected != null && src != null) {
                    	Object vFieldValue = src.get(sPropSelected);
                    	if (vFieldValue != null) {
                    		if (vFieldValue instanceof Date) {
                    			cal.setTime((Date) vFieldValue);
                    		} else if (vFieldValue instanceof Calendar) {
                    			cal = (Calendar) vFieldValue;
                    		} else if (vFieldValue instanceof String) {
                    			String sDate = (String) vFieldValue;
                    			SimpleDateFormat df = new SimpleDateFormat(Utils.getCorrectFormatFromStringDate(sDate));
                    			// A parse failure jumps to the catch block, which skips
                    			// updateDate, so the picker keeps whatever date it showed before.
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
					// Same parse as in onCreateDialog. The hour is then read back with
					// HOUR_OF_DAY, so the picker receives a 0 to 23 value.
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
					int nHour = calendar2.get(Calendar.HOUR_OF_DAY);
	                int nMinute = calendar2.get(Calendar.MINUTE);
	                ((TimePickerDialog)vDialog).updateTime(nHour, nMinute);
					break;
				// Script progress dialog
				case 2023:
	                // Marks that a wait dialog is active and keeps this instance as
	                // vProgressDialog, so updateWaitDialog can move its bar. It resumes from
	                // nCurrentProgress instead of zero.
	                bIsWaitDialog = true;
	                vProgressDialog = (ScriptProgressDialog) vDialog;
	                vProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	                vProgressDialog.setProgress(nCurrentProgress);
	                vProgressDialog.setMessage("");
	                vProgressDialog.setTitle(null);
	                vProgressDialog.setCancelable(false);
					break;
				// Info / error message dialog
				case 2017:
					// A code of 0 gets the info icon; any other code gets the alert icon.
					if (getCodeMessage() == 0) {
						((AlertDialog) vDialog).setIcon(android.R.drawable.ic_dialog_info);
					} else {
						((AlertDialog) vDialog).setIcon(android.R.drawable.ic_dialog_alert);
					}
					
					if (!StringUtils.IsEmptyString(getTitleMessage())) {
						vDialog.setTitle(getTitleMessage());
					}
					((AlertDialog) vDialog).setMessage(getTextMessage());
					// The fields are cleared once the dialog is prepared, so each message is
					// consumed once.
					setCodeMessage(0);
					setTitleMessage(null);
					setTextMessage(null);
					break;
				// Message box
				case 2027:
					// Sound settings are rebuilt on each show from the fields that showMessageBox
					// set just before it called showDialog(2027).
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
    	if (lstActivityLifecycleListeners != null) {
	    	lstActivityLifecycleListeners.clear();
    	}
		SafeUnregisterReceiver(baseActivityReceiver);
		
	    if (viewDispatcher != null) {
	    	viewDispatcher.CancelThread();
	    }

	    xoneApp.get().removeActivityFromStack(getActivityID());

		if (nOrphanObjectHashCode != -1) {
			xoneApp.get().dropEditObject(nOrphanObjectHashCode);
		}
	    
	    SafeDismissDialog(vErrorDialog);
	    // Resetting the counter before the dismiss means no pending show count outlives this
	    // activity.
	    nLoadingDialogShowCounter.set(0);
	    SafeDismissDialog(vLoadingScreen);
    	
    	super.onDestroy();
    }
    
    @Override
    public void startActivity(Intent intent) {
    	// The transition is applied after super, using the extras that addAnimations put on the
    	// intent being started.
    	super.startActivity(intent);
    	
    	applyAnimations(intent);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
    	super.startActivityForResult(intent, requestCode);
    	
    	applyAnimations(intent);
    }

    @Override
    public void finish() {
    	// The transition is taken from this activity's own intent, so the exit uses the same named
    	// pair of animations that was attached when it was launched.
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
		// Wraps the single value in a one-element array and takes the background-thread path of
		// UpdateDataObjectValue with no refresh requested.
		UpdateDataObjectValue(dataObj, sPropName, new CharSequence[] {vFieldValue}, false);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		try {
	        final View vSelected = this.getSelectedView();
	        final String sPropSelected = this.getPropSelected();
			
	        // A date set after the selection was cleared is dropped without an error.
	        if (vSelected == null) {
	            return;
	        }
	        // Only year, month and day are set, and the calendar keeps the current time of day.
	        // Only the date part is formatted, so that time does not show.
	        Calendar local = Calendar.getInstance();
	        local.set(year, monthOfYear, dayOfMonth);
	
	        final StringBuilder sbFormattedDate = new StringBuilder(Utils.toDeviceLocaleDate(XoneBaseActivity.this, local));
	        // The sibling edittimetext in the same parent supplies the time part. When it is
	        // absent, the time part is an empty string.
	        final TextView vEditTime = (TextView) ((((ViewGroup) vSelected.getParent()).findViewById(R.id.edittimetext)));
	        StringBuilder sbTime = new StringBuilder();
	       	if (vEditTime != null) {
	       		sbTime.append(vEditTime.getText());
	       	}
	       	
	        // A list view receives the pair [date, time] and refreshes itself. A plain field
	        // receives the same pair through the background update, with no refresh.
	        if (vSelected instanceof ICollectionListView) {
	            ((ICollectionListView) vSelected).setCurrentViewDataValue(
	                    new String[]{sbFormattedDate.toString(), sbTime.toString()}, true);
	        } else {
	            if (sPropSelected != null) {
	                setCurrentViewDataValue(getDataObject(), sPropSelected, new String[]{sbFormattedDate.toString(), sbTime.toString()}, false);
	            } else {
	                // A missing property name only produces a message here. The data object check
	                // below still runs.
	                ErrorsJobs.ErrorMessage(this.handler, -1, "Propiedad no seteada",
	                        "No se ha encontrado valor para propSelected");
	            }
	            IXoneObject dataObject = this.getDataObject();
	            if (dataObject == null) {
	            	throw new NullPointerException("Error in onDateSet(), data object is null");
	            }
	            
	            // When the field has an onchange script, the label text is not changed in this
	            // method.
	            if (StringUtils.IsEmptyString(dataObject.FieldPropertyValue(sPropSelected, "onchange"))) {
	            	((TextView) vSelected).setText(sbFormattedDate.toString());
	            }
	        }
		} catch(Exception ex) {
			// Exceptions are reported through ErrorsJobs and the handler, not through handleError,
			// so no macro check is made for them.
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
	        
	        // Example: picking 10:47 with a time-interval of 15 gives 10:45, and the label then
	        // shows "10:45".
	        Point hourMin = fixTimerInterval(hourOfDay, minute, nInterval);
	
	        StringBuilder sbFormattedTime = new StringBuilder();
	        // Each part goes through Utils.ceroLeftPaddingString with width 2, and the two parts
	        // are joined with a colon.
	        sbFormattedTime.append(Utils.ceroLeftPaddingString(String.valueOf(hourMin.x), 2)).append(":")
	                .append(Utils.ceroLeftPaddingString(String.valueOf(hourMin.y), 2));
	
	        if (vSelected instanceof ICollectionListView) {
	            ((ICollectionListView) vSelected).setCurrentDateTimeValue(null, sbFormattedTime.toString(), false);
	        } else {
	            if (sPropSelected != null) {
	            	if (dataObject == null) {
	            		return;
	            	}
		            // The field counts as time-only when its type starts with "T" and its mask is
		            // exactly "Hh#:#Mm". Any other field is a date-time, whose date comes from the
		            // sibling editdatetext label.
		            boolean bIsReallyTime = 
		            		dataObject.FieldPropertyValue(sPropSelected, "type").startsWith("T") && 
		            		StringUtils.StringsAreEqual("Hh#:#Mm", dataObject.FieldPropertyValue(sPropSelected,  "mask"));
		            
		            if (bIsReallyTime) {
		                setCurrentViewDataValue(dataObject, sPropSelected, new String[]{sbFormattedTime.toString()}, false);
		            } else {
		                // Combina los valores de la fecha y de la hora
		                TextView sbDate =
		                        (TextView) ((LinearLayout) vSelected.getParent()).findViewById(R.id.editdatetext);
		                // The sibling date label must exist when the field is not time-only; its
		                // text is written together with the time as a two-part value.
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


    @Override
    public void onClick(final View v) {
        final IXoneApp app = xoneApp.getAppData();
        // Without app data there is no global UI to record the click in, so the click is ignored.
        if (app == null) return;
        try {
            final XoneGlobalUI vUI = (XoneGlobalUI) app.getUserInterface();
            // The view tag holds the index of the pressed message box button
            if (!TextUtils.isEmpty((String) v.getTag())) {
                // A tag that is not an integer makes parseInt throw, and that exception goes to
                // handleError.
                vUI.setMessageBoxButtonClick(Integer.parseInt((String) v.getTag()));
            } else
                vUI.setMessageBoxButtonClick(0);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public ViewDispatcher getDispatcher() {
        return viewDispatcher;
    }

    @Override
    public void requestNeededPermissions(final PermissionsRequestTask permissionsRequestTask) throws Exception {
        final ArrayList<PermissionStatus> missingPermissions = PermissionManager.getAllNotGrantedNonSystemPermissions(this, permissionsRequestTask);
        if (missingPermissions.size() > 0) {
            final ArrayList<String> permanentlyDenieddedPermissions = new ArrayList<>();

            for (final PermissionStatus permissionStatus : missingPermissions) {
                String permissionName = permissionStatus.getPermissionName();
                if (TextUtils.isEmpty(permissionName)) permissionName = "";
                Utils.DebugLog("XOneAndroidFramework", "Permission denied: " + permissionName);
                // Only permissions the user has refused permanently are collected here. Those that
                // can still be asked for go on to the system request below.
                if (permissionStatus.userHasDeniedPermissionPermanently()) permanentlyDenieddedPermissions.add(permissionStatus.getPermissionName());
            }

            // With any permanently refused permission, the system is not asked. The error dialog's
            // OK button opens this app's settings page and finishes the activity, and the task is
            // told only about the permanently refused permissions.
            if (permanentlyDenieddedPermissions.size() > 0) {
                final StringBuilder sb = new StringBuilder(permissionsRequestTask.getRequestMessage());

                handleError(new PermissionsException(sb), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int i) {
                        try {
                            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            final Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            finish();
                        } catch (final Exception e) {
                            handleError(e);
                        }
                    }
                });

                permissionsRequestTask.onPermissionsDenied(permanentlyDenieddedPermissions);
                return;
            }

            // Registers the task before the system request, so onRequestPermissionsResult can find
            // it by request code when the answer arrives.
            addOnPermissionsGrantedListener(permissionsRequestTask);
            PermissionManager.askPermissions(this, permissionsRequestTask);
        } else {
            // Everything is already granted, so the full requested list is reported right away, on
            // the calling thread.
            permissionsRequestTask.onPermissionsGranted(Arrays.asList(permissionsRequestTask.getRequestedPermissions()));
        }
    }

    @Override
    public <T extends ProgressDialog> T getProgressDialog()
    {
        // Unchecked cast: the caller chooses T, and a wrong choice fails only where the result is
        // used.
        return (T)vProgressDialog;
    }

    @Override
    public void setProgressDialog(ProgressDialog vDialog)
    {
        vProgressDialog = vDialog;
    }

    @Override
    public void AnimateProp(final Context context,
                            final View view,
                            final IXoneObject dataObject,
                            final String sViewId,
                            final boolean bVisible,
                            final int nCurrentVisibility)
    {
        // nToVisible is View.GONE when bVisible is true and View.VISIBLE otherwise. The call
        // returns early when that already equals nCurrentVisibility.
        int nToVisible = bVisible ? View.GONE:View.VISIBLE;
        if (nToVisible == nCurrentVisibility)
            return;

        // Reads animation-in and animation-out from the field's attributes. Both delays default to
        // 600 ms when they are missing or not numbers.
        AnimateView(context,
                view,
                SafeFieldPropertyValue(dataObject, sViewId, "animation-in", null),
                SafeFieldPropertyValue(dataObject, sViewId, "animation-out", null),
                bVisible,
                nCurrentVisibility,
                NumberUtils.SafeToInt(SafeFieldPropertyValue(dataObject, sViewId, "animation-in-delay"), 600),
                NumberUtils.SafeToInt(SafeFieldPropertyValue(dataObject,
                        sViewId, "animation-out-delay"),  600));
    }

    @Override
    public void AnimateFrame(final Context context,
                                final View view,
                                final IXoneObject dataObject,
                                final String sViewId,
                                final boolean bVisible,
                                final int nCurrentVisibility)
    {
        int nToVisible = bVisible ? View.GONE:View.VISIBLE;
        if (nToVisible == nCurrentVisibility)
            return;

        // Frame animations come from the frame node's attributes, not from field attributes, and
        // an empty value becomes null.
        final String sAnimationIn = SafeFramePropertyValue(dataObject, sViewId, "animation-in");
        final String sAnimationOut = SafeFramePropertyValue(dataObject, sViewId, "animation-out");

        if (hasAnimation(sAnimationIn) || hasAnimation(sAnimationOut)) {
            AnimateView(context,
                    view,
                    sAnimationIn,
                    sAnimationOut,
                    bVisible,
                    nCurrentVisibility,
                    NumberUtils.SafeToInt(SafeFramePropertyValue(dataObject, sViewId, "animation-in-delay"), 600),
                    NumberUtils.SafeToInt(SafeFramePropertyValue(dataObject,
                            sViewId, "animation-out-delay"),  600));
        } else {
            // A frame with no animation simply has its visibility set, without calling
            // AnimateView.
            view.setVisibility(nToVisible);
        }
    }

    @Override
    public void AnimateView(final Context context,
                            final View view,
                            final String sAnimationIn,
                            final String sAnimationOut,
                            final boolean bVisible,
                            final int nCurrentVisibility,
                            final int lAnimationDelay,
                            final int lAnimationOutDelay)
    {
        // Same early exit as in the callers, because AnimateView can also be called directly.
        int nToVisible = bVisible ? View.GONE:View.VISIBLE;

        if (nToVisible == nCurrentVisibility)
            return;

        // The in animation runs only when the view is not already visible. The view is made
        // visible first, so the animation has something to draw.
        if (hasAnimation(sAnimationIn) &&
            nCurrentVisibility != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(TransitionManager.createAnimation(context,
                    StringUtils.getString(sAnimationIn, "##LEFT_IN##"),
                    lAnimationDelay));
        }
        else if (hasAnimation(sAnimationOut) &&
                nCurrentVisibility != View.GONE){
            // The out animation leaves the view visible while it plays. The listener sets it to
            // GONE when the animation ends.
            final Animation a = TransitionManager.createAnimation(context,
                    StringUtils.getString(sAnimationOut, "##LEFT_OUT##"),
                    lAnimationOutDelay);
            a.setAnimationListener(new OnAnimationEndSetViewVisibilityListener(view, View.GONE));
            view.startAnimation(a);
        } else {
            // With no matching animation, the visibility is switched at once.
            view.setVisibility(nToVisible);
        }
    }

    @Override
    public Integer getActivityID() {
        return nActivityId;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public IRuntimeScope getScope() {
        // The script scope belongs to the data object's owner app. Without a data object there is
        // no scope and null is returned.
        final IXoneObject xoneObject = getDataObject();

        if (xoneObject == null)
            return null;

        return((XoneApplication)xoneObject.getOwnerApp()).getScope();
    }

    @Override
    public Object Invoke(final String method, final int nArguments, final Object[] args) throws Exception {
        // Locale.US lower-casing makes the names case-insensitive on every device locale, so
        // "RefreshAll" and "refreshall" reach the same branch. Any unknown name throws
        // XoneScriptException carrying the current script line.
        switch (method.toLowerCase(Locale.US))
        {
            case "injectjavascript": return injectJavascript(args);
            case "relayout": return relayout();
            case "refresh": return refresh(args);
            case "refreshvalue": return refreshValue(args);
            case "refreshcontentrow": return refreshContentRow(args);
            case "refreshcontentselectedrow": return refreshContentSelectedRow(args);
            case "refreshall": return refreshAll(args);
            case "setfocus": return setFocus(args);
            case "getcontrol": return getControl(args);
            case "hidegroup": return hideGroup(args);
            case "showgroup": return showGroup(args);
            case "togglegroup": return toggleGroup(args);
            case "getcurrentorientation": return getCurrentOrientation(args);
            case "setorientation": return setOrientation(args);
            case "setbottomsheetstate": return setBottomSheetState(args);
            case "pickfile": return pickFile(args);
            case "exit": return exit();
            case "drawmaproute": return drawMapRoute(args);
            case "isgroupopen": return isGroupOpen(args);
            case "lockgroup": return lockGroup(args);
            case "unlockgroup": return unlockGroup(args);
            case "setselection": return setSelection(args);
            case "bind": return WrapBindFunction(args);
            default:
                throw new XoneScriptException("Function/Method/Property '" + method + "' not implemented.", -1,
                        getScriptRuntime().getCurrentCodeLine());
        }
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(final String typeName) {
        final String name = typeName.toLowerCase(Locale.US);
        final Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = lstTypeInfoList;

        // Unknown names, IsGroupOpen among them since it has no entry in the table, return null.
        if (lstTypeInfo.containsKey(name))
            return lstTypeInfo.get(name);

        return null;
    }

    @Override
    public Object GetPropertyManager(final String name, final Object[] params) {
        // The cache belongs to this activity instance. A manager is built once per
        // lower-cased name, and later calls get that same instance. Parameters passed on later
        // calls are not applied to it.
        final Hashtable<String, IRuntimePropertyManager> lstManagers = lstPropManagers;

        if (lstManagers.containsKey(name.toLowerCase(Locale.US)))
            return lstManagers.get(name.toLowerCase(Locale.US));

        // Without a data object nothing is cached, so a later call made after the object is set
        // can still build the manager.
        final IXoneObject xoneObject = getDataObject();

        if (xoneObject == null)
            return null;

        final XoneVBSPropertyManager pm = new XoneVBSPropertyManager(name, this, (XoneApplication) xoneObject.getOwnerApp(), GetTypeInfo(name));
        pm.setParameters(params);

        lstManagers.put(name.toLowerCase(Locale.US), pm);

        return pm;
    }

    @Override
    public final void bindVbscript(boolean bRemove, String context, String name, String code) {
        // Bindings live on the data object. Calling this before setDataObject throws a
        // NullPointerException.
        final IBindable xoneObject = getDataObject();

        if (xoneObject == null)
            throw new NullPointerException("Error in bindVbscript(), data object is null");

        xoneObject.bindVbscript(bRemove, context, name, code);
    }

    @Override
    public final void bind(boolean bRemove, Object... params) {
        // Same delegation as bindVbscript: the data object must be set before the call.
        final IBindable xoneObject = getDataObject();

        if (xoneObject == null)
            throw new NullPointerException("Error in bind(), data object is null");

        xoneObject.bind(bRemove, params);
    }

    @Override
    public final EventHolderList getEventCallback(String sEvent, String sTag) {
        // Event callbacks are looked up on the data object, which must already be set.
        final IBindable xoneObject = getDataObject();

        if (xoneObject == null)
            throw new NullPointerException("Error in getEventCallback(), data object is null");

        return xoneObject.getEventCallback(sEvent, sTag);
    }

    @Override
    public final EventHolderList getEventCallback(String sEvent) {
        final IBindable xoneObject = getDataObject();

        if (xoneObject == null)
            throw new NullPointerException("Error in getEventCallback(), data object is null");

        return xoneObject.getEventCallback(sEvent);
    }

    @Override
    @ScriptAllowed
    public int pickFile(final Object... args) throws IOException {
        // Takes one to five arguments and returns 0 at once. The picked file arrives later,
        // through onActivityResult with request code 517.
        Utils.CheckNullParameters("PickFile", args);
        Utils.CheckIncorrectParamRange("PickFile", args, (Integer) 1, (Integer) 5);

        // The target object is captured now, because the result comes back in a later callback.
        pickFileDataObject = getDataObject();

        // A JavaScript object argument selects the named-option form. Anything else is read as
        // positional arguments.
        if (args[0] instanceof NativeObject)
            doPickFileWithJavascriptObject("PickFile", (NativeObject)args[0]);
        else
            doPickFileWithMultipleParams(args);

        return 0;
    }

    @ScriptAllowed
    public boolean isGroupOpen(final Object... args)
    {
        Utils.CheckNullParameters("IsGroupOpen", args);
        Utils.CheckIncorrectParamCount("IsGroupOpen", args, (Integer)1);

        final Object arg_0 = args[0];
        // Script numbers arrive as Double, so 3.0 becomes the int 3 and then the string "3", which
        // matches group ids written without a decimal part.
        final String sGroupId = StringUtils.SafeToString(arg_0 instanceof Double ? NumberUtils.SafeToInt(arg_0) : arg_0);
        if (TextUtils.isEmpty(sGroupId))
            return false;

        // Look for the group among the drawer layout children
        final DrawerLayout group_drawer_layout = findView(R.id.group_drawer_layout);
        if (group_drawer_layout == null)
            return false;

        EditDrawerGroupView groupFound = null;
        final int nChildrenCount = group_drawer_layout.getChildCount();

        // Every child is checked and the last match wins. A matching EditGroupView is cast to
        // EditDrawerGroupView.
        for (int i=0; i<nChildrenCount; i++)
        {
            final View child = group_drawer_layout.getChildAt(i);
            if (child instanceof EditGroupView) {
                if (sGroupId.equals(((EditGroupView)child).getGroupId()))
                    groupFound = (EditDrawerGroupView)child;
            }
        }

        if (groupFound == null)
            return false;

        return group_drawer_layout.isDrawerOpen(groupFound);
    }

    @Override
    @ScriptAllowed
    public int showGroup(final Object... args) throws Exception
    {
        final String method = "ShowGroup";

        Utils.CheckNullParameters(method, args);
        Utils.CheckIncorrectParamRange(method, args, (Integer)1, (Integer)5);

        final Object arg0 = args[0];

        // A Double group id is turned into an int first, so 2.0 becomes "2".
        final String sIdGroup = StringUtils.SafeToString(arg0 instanceof Double ? NumberUtils.SafeToInt(arg0) : arg0);
        String sGroupLabel = null;
        String sTitleFrame = null;
        int nBreadcrumbLevel;
        int nBreadCrumbSection = 0;

        // With more than one argument, args[1] to args[4] are read as far as they are given.
        if (args.length > 1)
        {
            sGroupLabel=StringUtils.SafeToString(args[1]);
            nBreadcrumbLevel=args.length > 2 ? NumberUtils.SafeToInt(args[2]) : 0;
            sTitleFrame=args.length > 3 ? StringUtils.SafeToString(args[3]) : null;
            nBreadCrumbSection=args.length > 4 ? NumberUtils.SafeToInt(args[4]) : 0;
        } else {
            nBreadcrumbLevel=0;
        }

        ShowTabById(sIdGroup,sGroupLabel,nBreadcrumbLevel,sTitleFrame,nBreadCrumbSection);

        return 0;
    }

    @Override
    public void onChanged(final DataObjectHolder holder) {
        // Should never be null but we're better safe than sorry
        if (holder == null)
            return;

        try {
            Refresh(holder.getAffectedFieldNames());
        } catch (final Exception e) {
            handleError(e);
        }
    }

    @Override
    @ScriptAllowed
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public IXoneCollection getDataCollection() {
        return dataCollection;
    }

    @Deprecated
    @Override
    public IXoneObject getCurrentXoneObject()
    {
        return getDataObject();
    }

    @ScriptAllowed
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("XOne base activity window object.");
        final IXoneObject dataObject = getDataObject();
        if (dataObject != null)
        {
            sb.append("\nData object: ");
            sb.append(dataObject.toString());
        }
        final IXoneCollection dataCollection = getDataCollection();
        if (dataCollection != null)
        {
            sb.append("\nData collection: ");
            sb.append(dataCollection.toString());
        }
        return sb.toString();
    }

    @Override
    public final void addLifecycleListener(final IActivityLifecycleListener listener) {
        if (listener == null)
            return;

        // Null listeners are ignored, and a listener already in the list is not added twice.
        if (lstActivityLifecycleListeners == null)
            lstActivityLifecycleListeners = new ArrayList<>();
        else if (lstActivityLifecycleListeners.contains(listener))
            return;

        lstActivityLifecycleListeners.add(listener);
    }

    @Override
    public final void removeLifecycleListener(final IActivityLifecycleListener listener) {
        if (listener == null)
            return;

        if (lstActivityLifecycleListeners != null)
            lstActivityLifecycleListeners.remove(listener);
    }

    @Override
    public <T extends View>T findControlByName(final String sName) {
        final View view = findViewById(android.R.id.content);

        if (view == null)
            throw new NullPointerException("Error, no main view found for this activity");

        T frame = view.findViewWithTag("##FRAME##" + sName);

        if (frame != null)
            return frame;

        return view.findViewWithTag(sName);
    }

    @Override
    public void handleError(final Throwable e)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof CustomRecoverableSecurityException) {
            final CustomRecoverableSecurityException recoverableSecurityException = (CustomRecoverableSecurityException) e;
            try {
                // Starts the system consent screen with request code 8008 and the intent data
                // carried by the exception. If sending fails, the error falls through to the
                // normal handling below.
                startIntentSenderForResult(recoverableSecurityException.getWrappedException()
                        .getUserAction()
                        .getActionIntent()
                        .getIntentSender(), 8008, recoverableSecurityException.getData(), 0, 0, 0, null);
                return;
            } catch (final IntentSender.SendIntentException sendIntentException) {
                sendIntentException.printStackTrace();
            }
        }

        // Layout errors are dropped silently while code is being hot-swapped.
        if (e instanceof LayoutException && xoneApp.get().isHotswappingCode())
            return;

        // Macros such as ##EXIT## or handled error codes can consume the error before any dialog
        // is shown.
        if (handleAppDataError(e))
            return;

        e.printStackTrace();

        // A destroyed activity cannot show a dialog, so a bug report task is started instead.
        if (isDestroyedCompat())
        {
            Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
            new SendBugReportTask(getApplicationContext(), e).execute(new Void[0]);
        }
        else
        {
            // Only one error dialog at a time: a second error that arrives while the first is
            // still showing is not displayed.
            if ((vErrorDialog != null) &&
                (vErrorDialog.isShowing()))
                return;

            // Dialogs must be shown on the UI thread. Other threads post the same work, and the
            // posted code checks again whether the activity has been destroyed in the meantime.
            if (Utils.isUiThread()) {
                try {
                    vErrorDialog = getErrorDialog(e);
                    vErrorDialog.show();
                    final TextView textView = vErrorDialog.findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setTypeface(getDefaultTypeface());
                    }
                } catch (final Exception e1) {
                    // If building or showing the dialog fails, the original error is sent as a bug
                    // report.
                    e1.printStackTrace();
                    new SendBugReportTask(getApplicationContext(), e).execute(new Void[0]);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isDestroyedCompat()) {
                                Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
                            } else {
                                vErrorDialog = getErrorDialog(e);
                                vErrorDialog.show();
                                final TextView textView = vErrorDialog.findViewById(android.R.id.message);
                                if (textView != null) {
                                    textView.setTypeface(getDefaultTypeface());
                                }
                            }
                        } catch (final Exception e1) {
                            e1.printStackTrace();
                            new SendBugReportTask(getApplicationContext(), e).execute(new Void[0]);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void handleError(final CharSequence sMessage) {
        if (isDestroyedCompat())
        {
            Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
            return;
        }

        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(sMessage);
            vErrorDialog.show();
            final TextView textView = vErrorDialog.findViewById(android.R.id.message);
            if (textView != null)
                textView.setTypeface(getDefaultTypeface());
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vErrorDialog = getErrorDialog(sMessage);
                    vErrorDialog.show();
                    final TextView textView = vErrorDialog.findViewById(android.R.id.message);
                    if (textView != null)
                        textView.setTypeface(getDefaultTypeface());
                }
            });
        }
    }

    @Override
    public void handleError(final Throwable e,
                            final DialogInterface.OnClickListener onDismissListener) {
        e.printStackTrace();

        if (isDestroyedCompat())
        {
            Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");
            return;
        }

        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialogBuilder(this, e, null, onDismissListener).create();
            vErrorDialog.show();
            final TextView textView = vErrorDialog.findViewById(android.R.id.message);
            if (textView != null)
                textView.setTypeface(getDefaultTypeface());
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = getErrorDialogBuilder(XoneBaseActivity.this, e, null, onDismissListener);
                    vErrorDialog = builder.create();
                    vErrorDialog.show();
                    final TextView textView = vErrorDialog.findViewById(android.R.id.message);
                    if (textView != null)
                        textView.setTypeface(getDefaultTypeface());
                }
            });
        }
    }


	@Override
	public void handleError(CharSequence sMessage, DialogInterface.OnClickListener onClickListener) {
		if (isDestroyedCompat()) {
			Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}
		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialogBuilder(this, null, sMessage, onClickListener).create();
			vErrorDialog.show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder vBuilder = XoneBaseActivity.getErrorDialogBuilder(XoneBaseActivity.this, null, sMessage, onClickListener);
					XoneBaseActivity.this.vErrorDialog = vBuilder.create();
					XoneBaseActivity.this.vErrorDialog.show();
				}
			});
		}
	}

	@Override
	public boolean isVisible() {
		return bIsActivityVisible;
	}

	@Override
	public int getMaxScreenWidth() {
		return nMaxScreenWidth;
	}

	@Override
	public int getMaxScreenHeight() {
		return nMaxScreenHeight;
	}

	@Override
	public boolean isDestroyedCompat() {
		// isDestroyed only exists from API 17 on, so older devices always report false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return isDestroyed();
		}
		return false;
	}

	@Override
	public final void setResultCodeAndData(int nResultCode, Intent data) {
		// Stores the code here for getResultCode and also passes it, with the data, to the
		// framework result.
		setResultCode(nResultCode);
		setResult(nResultCode, data);
	}

	@Override
	public final void setResultCode(int nResultCode) {
		this.nResultCode = nResultCode;
	}

	@Override
	public final int getResultCode() {
		return nResultCode;
	}

	//region Permissions Manager
	@Override
	public void addOnPermissionsGrantedListener(PermissionsRequestTask vTask) {
		// Keeps each task in the list once, so a repeated request does not register it twice.
		if (lstPermissionsRequestTasks.contains(vTask))
			return;
		lstPermissionsRequestTasks.add(vTask);
	}
	//endregion

	@Override
	public Typeface getDefaultTypeface() {
		// Loads the bundled font on every call; nothing caches it here.
		return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
	}

	public void setHasDropOnTargetNode(boolean bHasDropOnTargetNode) {
		this.bHasDropOnTargetNode = bHasDropOnTargetNode;
	}

	public boolean hasDropOnTargetNode() {
		return this.bHasDropOnTargetNode;
	}

	public final View getSelectedView() {
		return vSelected;
	}

	@Override
	public void showScriptDialogs(LoadingDialogStatus vStatus) {
		// The progress dialog takes priority over the wait screen. It is created on first use with
		// the requested theme and reset to zero each time it is shown.
		if (vStatus.isShowProgressDialog()) {
			if (vProgressDialog == null) {
				vProgressDialog = ScriptProgressDialog.getNew(this, vStatus.getProgressTheme());
				setProgressDialog(vProgressDialog);
			}
			resetProgressDialog(vProgressDialog);
		} else if (vStatus.isShowWaitDialog()) {
			// The wait screen is only shown if a subclass has set vLoadingScreen. Without one, the
			// request is ignored.
			if (vLoadingScreen != null)
				showLoadingScreen(vStatus.getWaitDialogText());
		}
	}

	@Override
	public void hideScriptDialogs(LoadingDialogStatus vStatus) {
		// Mirrors showScriptDialogs, so the same status object should be passed to both calls.
		if (vStatus.isShowProgressDialog()) {
			SafeDismissDialog(vProgressDialog);
		} else if (vStatus.isShowWaitDialog()) {
			hideLoadingScreen();
		}
	}

	public void setLastEditText(View v) {
		vLastEditText = v;
	}

	public ValueCallbackWrapper getWebViewFileCallback() {
		return webViewFileCallback;
	}

	public void setWebViewFileCallback(ValueCallback valueCallback, Class<?> openClass){
		webViewFileCallback = new ValueCallbackWrapper(valueCallback, openClass);
	}

	public View getLastEditText() {
		return vLastEditText;
	}

	public void createDispatcher() {
		// Cancels the previous dispatcher thread before starting a new one, so only one dispatcher
		// runs per activity.
		if (viewDispatcher != null)
			viewDispatcher.CancelThread();
		viewDispatcher = new ViewDispatcher(handler);
		viewDispatcher.start();
	}

	public void showCustomMessageBox(IXoneObject vIXoneProperties, CharSequence sMessage, CharSequence sTitle, CharSequence sText) throws Exception {
		// Shows a message box fragment built either from a data object's attributes or from a
		// plain message. Optional title and text go in its arguments under "msgbox-title" and
		// "msgbox-text".
		if (getAppData() == null) return;

		FragmentManager fm = getSupportFragmentManager();
		// A data object takes priority over the text message. An empty message with no object does
		// not build a new fragment.
		if (vIXoneProperties != null) {
			vCustomMessageBox = new XoneDialogFragment(getHandler(), vIXoneProperties);
		} else {
			if (!TextUtils.isEmpty(sMessage))
				vCustomMessageBox = new XoneDialogFragment(getHandler(), sMessage);
		}
		if (vCustomMessageBox == null) return;

		// The arguments bundle is only attached when a title or a text is given.
		if (!TextUtils.isEmpty(sTitle) || !TextUtils.isEmpty(sText)) {
			Bundle args = new Bundle();
			if (!TextUtils.isEmpty(sTitle)) {
				args.putCharSequence("msgbox-title", sTitle);
			}
			if (!TextUtils.isEmpty(sText)) {
				args.putCharSequence("msgbox-text", sText);
			}
			vCustomMessageBox.setArguments(args);
		}
		try {
			// Show the dialog.
			vCustomMessageBox.show(fm, "fragment_custom_dialog");
		}
		catch (IllegalStateException ex) {
			// onSaveInstanceState() was called already for the fragment manager somewhere up the call stack.
			// We just need to create the fragment differently so it doesn't get lost if possible.
			String exMessage = Utils.getThrowableMessage(ex);
			// Only the "after onSaveInstanceState" failure is retried, through a commit that
			// allows state loss. Any other IllegalStateException is rethrown.
			if (exMessage.contains("Can not perform this action after onSaveInstanceState")) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(vCustomMessageBox, "fragment_custom_dialog");
				ft.commitAllowingStateLoss();
				return;
			}
			throw ex;
		}
	}

	public void startScanner(String sSymbology, String sTarget) throws Exception {
		// The target is stored before scanning, because the result arrives asynchronously.
		sCurrentBarcodeTarget = sTarget;
		XoneBarcodeManager.doScan(this, sSymbology);
	}

	public void setCameraOnSuccess(Function js) {
		jsCameraOnSuccess = js;
	}

	public void setCameraOnCancelled(Function js) {
		jsCameraOnCancelled = js;
	}

	public void setCameraSelfObject(IXoneObject vSelfObject) {
		cameraSelfObject = vSelfObject;
	}

	public void setCameraFileMaxSize(int nFileMaxSize)
	{
		this.nFileMaxSize = nFileMaxSize;
	}

	public void setCameraFileMaxWidth(int nFileMaxWidth)
	{
		this.nFileMaxWidth = nFileMaxWidth;
	}

	public void setCameraFileMaxHeight(int nFileMaxHeight)
	{
		this.nFileMaxHeight = nFileMaxHeight;
	}

	public void setCameraFileCompressQuality(int nFileCompressQuality)
	{
		this.nFileCompressQuality = nFileCompressQuality;
	}

	public Function getCameraOnSuccess() {
		return jsCameraOnSuccess;
	}

	public Function getCameraOnCancelled() {
		return jsCameraOnCancelled;
	}

	public IXoneObject getCameraSelfObject() {
		return cameraSelfObject;
	}

	public int getFileMaxSize() {
		return nFileMaxSize;
	}

	public int getFileMaxWidth() {
		return nFileMaxWidth;
	}

	public int getFileMaxHeight() {
		return nFileMaxHeight;
	}

	public int getFileCompressQuality() {
		return nFileCompressQuality;
	}

	//endregion

	public boolean updateLastFocusedView() {
		// Returns true when the write succeeds. Otherwise it returns what ErrorsJobs.ErrorMessage
		// reports.
		try {
			updateLastFocusedViewWithException();
			return true;
		} catch (Exception e) {
			return ErrorsJobs.ErrorMessage(handler, "", e, getAppData());
		}
	}

	public void updateLastFocusedViewWithException() throws Exception {
		// Writes the text of the selected edit box into the selected property at once, on the
		// calling thread. Only a view whose id is R.id.edittext qualifies, and any other selection
		// is left alone.
		View view = getSelectedView();
		String sPropSelected = getPropSelected();

		if (view != null && view.getId() == R.id.edittext) {
			EditText editText = (EditText) view;
			String sText = editText.getText().toString();
			FrameworkUtils.setDataObjectValue(this,getDataObject(), sPropSelected, sText);
		}
	}

	//region Runnables Refresh and setCurrentViewDataValue

	public synchronized void setCurrentViewDataValue(IXoneObject vDestinationDataObject, String sDestinationFieldName, Object[] sDestinationFieldValue, boolean bDoRefresh) {
		// A selected list view takes the value for its own current row. Otherwise the value goes
		// to the given data object on a background thread.
		View vActiveView = getSelectedView();
		if (vActiveView instanceof ICollectionListView) {
			((ICollectionListView) vActiveView).setCurrentViewDataValue(sDestinationFieldValue, bDoRefresh);
		} else {
			UpdateDataObjectValue(vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, bDoRefresh);
		}
	}

	public synchronized void UpdateDataObjectValue(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final String sDestinationFieldValue, final boolean bDoRefresh) {
		// Wraps the single string in an array and delegates.
		UpdateDataObjectValue(vDestinationDataObject, sDestinationFieldName, new String[]{sDestinationFieldValue}, bDoRefresh);
	}

	public synchronized void UpdateDataObjectValue(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue) {
		// Same as the four-argument form with no refresh.
		UpdateDataObjectValue(vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, false);
	}

	/**
	 * Starts a new thread for each call. synchronized only covers building and starting the
	 * thread, so the update itself may still run after this method has returned.
	 */
	public synchronized void UpdateDataObjectValue(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue, final boolean bDoRefresh) {
		UpdateDataObjectValueRunnable vUpdateDataObjectRunnable = new UpdateDataObjectValueRunnable(this, vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, bDoRefresh, null);
		new UpdateDataObjectValueThread(vUpdateDataObjectRunnable).start();
	}

	public synchronized void UpdateDataObjectValue(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue, final boolean bDoRefresh, final String[] sFieldsToRefresh) {
		// Same as above, but the runnable also gets the explicit list of fields to refresh.
		UpdateDataObjectValueRunnable vUpdateDataObjectRunnable = new UpdateDataObjectValueRunnable(this, vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, bDoRefresh, sFieldsToRefresh);
		new UpdateDataObjectValueThread(vUpdateDataObjectRunnable).start();
	}

	/**
	 * Runs the same runnable directly on the calling thread, so the update has finished when this
	 * method returns.
	 */
	public synchronized void UpdateSyncDataObjectValue(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue, final boolean bDoRefresh) {
		(new UpdateDataObjectValueRunnable(this, vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, bDoRefresh, null)).run();
	}


	/**
	 * Updates a field of the target data object in a background thread.
	 *
	 * @param vDestinationDataObject IXoneObject the Target Data Object
	 * @param sDestinationFieldName  String the Name of the Field we must update
	 * @param sDestinationFieldValue Object[] the Values to Set
	 * @param bDoRefresh             boolean Indicates if we must do a refresh with this field after update
	 * @param bDirectTableUpdate     boolean If true, no refresh is done after update
	 */
	public synchronized void UpdateDataObjectValueV3(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue, final boolean bDoRefresh, boolean bDirectTableUpdate) {
		// The V3 runnable receives bDirectTableUpdate in place of a list of fields to refresh.
		UpdateDataObjectValueRunnableV3 vUpdateDataObjectRunnable = new UpdateDataObjectValueRunnableV3(this, vDestinationDataObject, sDestinationFieldName, sDestinationFieldValue, bDoRefresh, bDirectTableUpdate);
		new UpdateDataObjectValueThreadV3(vUpdateDataObjectRunnable).start();
	}

	public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject vDestinationDataObject, String sDestinationFieldName) throws Exception {
		doAnalyzeOnChangeAndRefreshIfNeeded(vDestinationDataObject, sDestinationFieldName, null);
	}

	/**
	 * Decides what to refresh after a field changes. A mapped field without onchange refreshes its
	 * linked fields, a plain field refreshes itself, and an onchange script is scanned for refresh
	 * and executenode steps.
	 */
	public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject vDestinationDataObject, String sDestinationFieldName, String[] sFieldsToRefresh) throws Exception {
		if ((vDestinationDataObject == null) || (TextUtils.isEmpty(sDestinationFieldName)))
			return;

		String sOnChangeScript = vDestinationDataObject.FieldPropertyValue(sDestinationFieldName, "onchange");
		String sMapCol = vDestinationDataObject.FieldPropertyValue(sDestinationFieldName, "mapcol");
		String sMapFld = vDestinationDataObject.FieldPropertyValue(sDestinationFieldName, "mapfld");

		boolean sMapCol_Empty = TextUtils.isEmpty(sMapCol);
		boolean sMapFld_Empty = TextUtils.isEmpty(sMapFld);
		// Example: a field "code" with mapcol and mapfld, no onchange, and props "label" and
		// "price" whose linkedto is "code" refreshes label and price but not code itself.
		if (!sMapCol_Empty && !sMapFld_Empty && TextUtils.isEmpty(sOnChangeScript)) {
			IXmlNodeList vNodes = vDestinationDataObject.getOwnerCollection().GetNodeList("prop", "linkedto", sDestinationFieldName);
			if (vNodes != null && vNodes.count() > 0) {
				HashSet<String> hFieldsToRefresh = new HashSet<>(vNodes.count());
				for (int i = 0; i < vNodes.count(); i++) {
					String sPropName = vNodes.get(i).getAttrValue("name");
					// Names already in sFieldsToRefresh are skipped. Arrays.binarySearch only
					// gives correct answers when that array is sorted.
					if (sFieldsToRefresh == null || Arrays.binarySearch(sFieldsToRefresh, sPropName) < 0)
						hFieldsToRefresh.add(sPropName);
				}

				if (!hFieldsToRefresh.isEmpty())
					Refresh(true, hFieldsToRefresh);

				// Ends here even when every linked field was skipped. With no linked props at all,
				// it falls through and refreshes the field itself.
				return;
			}
		}

		if (TextUtils.isEmpty(sOnChangeScript)) {
			HashSet<String> hFieldsToRefresh = new HashSet<>(1);
			hFieldsToRefresh.add(sDestinationFieldName);
			Refresh(true, hFieldsToRefresh);
		} else {
			// Tokens are read in order. The first token that contains "refresh" decides the
			// refresh and stops the loop, so executenode tokens after it never start.
			String[] vTokens = sOnChangeScript.split(";");
			for (String vToken : vTokens) {
				if (TextUtils.isEmpty(sOnChangeScript)) continue;
				if (vToken.toLowerCase(Locale.US).contains("refresh")) {
					// "refresh(a,b)" refreshes the fields that Utils.getRefreshFields reads from
					// the token, while a bare "refresh" refreshes everything.
					if (vToken.indexOf('(') > 0) {
						Refresh(true, Utils.getRefreshFields(vToken, true));
					} else {
						Refresh(null);
					}
					return;
				} else if (vToken.toLowerCase(Locale.US).contains("executenode")) {
					if (StringUtils.IsEmptyString(vToken)) continue;
					// Each executenode token starts its own task on the serial executor, so
					// several nodes in one script run one after another. Example:
					// "executenode(x);refresh(a)" queues x, then refreshes a.
					ExecuteNodeAsyncTask vAsyncTask = new ExecuteNodeAsyncTask(this, vDestinationDataObject, handler,
							vToken, 0, false, null, null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						vAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					else
						vAsyncTask.execute();
				}
			}
		}
	}
	
	/**
	 * Updates a field of the target data object in the calling thread.
	 *
	 * @param vDestinationDataObject IXoneObject the Target Data Object
	 * @param sDestinationFieldName  String the Name of the Field we must update
	 * @param sDestinationFieldValue Object[] the Values to Set
	 * @param bDoRefresh             boolean Indicates if we must do a refresh with this field after update
	 * @param bDirectTableUpdate     boolean If true, no refresh is done after update
	 * @throws Exception
	 */
	public synchronized void UpdateSyncDataObjecValueV3(final IXoneObject vDestinationDataObject, final String sDestinationFieldName, final Object[] sDestinationFieldValue, final boolean bDoRefresh, boolean bDirectTableUpdate) throws Exception {
		// Nothing else happens when the write reports failure.
		if(!FrameworkUtils.setDataObjectValue(this,vDestinationDataObject, sDestinationFieldName,sDestinationFieldValue)) return;
		
		// A direct table update writes the value only and skips all refresh logic.
		if (bDirectTableUpdate) return;
		
		// bDoRefresh forces a full refresh; otherwise the onchange analysis chooses which fields
		// to refresh.
		if(bDoRefresh) {
			Refresh(null);
		} else {
			doAnalyzeOnChangeAndRefreshIfNeeded(vDestinationDataObject, sDestinationFieldName);
		}
	}

	//endregion

	//region getMapColData

	private ArrayList<HashMap<String, Object>> getMapCollFromValues(String values) {
		// Example: "red,green" gives [{title: red, id: 0}, {title: green, id: 1}]. The ids are
		// positions, and the texts are not trimmed.
		ArrayList<HashMap<String, Object>> aMapFromValues = new ArrayList<>();
		String[] sValues = values.split(",");

		for (int i = 0; i < sValues.length; i++) {
			HashMap<String, Object> hmRawData = new HashMap<>();
			hmRawData.put("title", sValues[i]);
			hmRawData.put("id", i);

			aMapFromValues.add(hmRawData);
		}

		return aMapFromValues;
	}

	protected void getMapCollDataFromStartBrowse(IXoneCollection vColl, ArrayList<String> aFields, ArrayList<HashMap<String, Object>> aMapCollData, String sSeparator, String sMapFieldName, int nRecordsLimit) throws Exception {
		// Reads rows through a browse cursor, up to nRecordsLimit. EndBrowse runs in the finally
		// block even if reading a row throws.
		vColl.StartBrowse();
		int nRows = 0;
		try {
			while (vColl.getCurrentItem() != null && nRows < nRecordsLimit) {
				IXoneObject vItem = vColl.getCurrentItem();
				StringBuilder sbTitle = new StringBuilder();
				for (int i = 0; i < aFields.size(); i++) {
					// Fields are joined with "\n" when the separator is "##CARRETURN##" or empty,
					// and with the separator text otherwise. Example: fields name and city with "
					// - " give "Ann - Leeds".
					if (sbTitle.length() > 0) {
						if (TextUtils.equals(sSeparator, "##CARRETURN##")) {
							sbTitle.append("\n");
						} else if (!TextUtils.isEmpty(sSeparator)) {
							sbTitle.append(sSeparator);
						} else {
							sbTitle.append("\n");
						}
					}
					sbTitle.append(vItem.GetRawStringField(aFields.get(i)));
				}

				// The id stored for each row is the mapfld value, which is what
				// setMapValueFromAdapter later writes into the linked field.
				Object value = vItem.get(sMapFieldName);
				HashMap<String, Object> hmRawData = new HashMap<>();
				hmRawData.put("title", sbTitle.toString());
				hmRawData.put("id", value);
				aMapCollData.add(hmRawData);
				vColl.MoveNext();
				nRows++;
			}
		} finally {
			vColl.EndBrowse();
		}
	}

	protected void getMapCollDataFromLoadAll(IXoneCollection vColl, ArrayList<String> aFields, ArrayList<HashMap<String, Object>> aMapCollData, String sSeparator, String sMapFieldName) throws Exception {
		// Loads the whole collection first when it is not already full. There is no record limit
		// on this path.
		if (!vColl.getFull()) //Si no es full cargamos toda la coleccion
			vColl.LoadAll();

		for (int i = 0; i < vColl.getCount(); i++) {
			IXoneObject vItem = vColl.get(i);
			StringBuilder sbTitle = new StringBuilder();
			for (int j = 0; j < aFields.size(); j++) {
				if (sbTitle.length() > 0) {
					if (TextUtils.equals(sSeparator, "##CARRETURN##")) {
						sbTitle.append("\n");
					} else if (!TextUtils.isEmpty(sSeparator)) {
						sbTitle.append(sSeparator);
					} else {
						sbTitle.append("\n");
					}
				}
				sbTitle.append(vItem.GetRawStringField(aFields.get(j)));
			}

			Object value = vItem.get(sMapFieldName);
			HashMap<String, Object> hmRawData = new HashMap<>();
			hmRawData.put("title", sbTitle.toString());
			hmRawData.put("id", value);
			aMapCollData.add(hmRawData);
		}
	}

	/**
	 * Builds the title and id rows for an inline list field from its linkedto field's mapping
	 * attributes. Any required attribute that is empty makes it throw an IllegalArgumentException
	 * naming that attribute.
	 */
	private ArrayList<HashMap<String, Object>> getMapColData(IXoneObject vIXoneProperties, String sTargetName) throws Exception {
		if (vIXoneProperties == null)
			throw new IllegalArgumentException("Empty data object");

		if (TextUtils.isEmpty(sTargetName))
			throw new IllegalArgumentException("Empty field name for object " + vIXoneProperties.toString());

		String sTargetNameLinkedToValue = vIXoneProperties.FieldPropertyValue(sTargetName, "linkedto");
		if (TextUtils.isEmpty(sTargetNameLinkedToValue))
			throw new IllegalArgumentException("Empty linkedto attribute for field " + sTargetName + " in object " + vIXoneProperties.toString());

		// Fixed mapcol-values on the linked field skip the collection entirely and return
		// position-numbered rows.
		String sMapColValues = vIXoneProperties.FieldPropertyValue(sTargetNameLinkedToValue, "mapcol-values");
		if (!TextUtils.isEmpty(sMapColValues))
			return getMapCollFromValues(sMapColValues);

		String sLinkedField = vIXoneProperties.FieldPropertyValue(sTargetName, "linkedfield");
		if (TextUtils.isEmpty(sLinkedField))
			throw new IllegalArgumentException("Empty linkedfield attribute for field " + sTargetName + " in object " + vIXoneProperties.toString());

		String sMapCol = vIXoneProperties.FieldPropertyValue(sTargetNameLinkedToValue, "mapcol");
		if (TextUtils.isEmpty(sMapCol))
			throw new IllegalArgumentException("Empty mapcol attribute for field " + sTargetName + " in object " + vIXoneProperties.toString());

		String sMapFieldName = vIXoneProperties.FieldPropertyValue(sTargetNameLinkedToValue, "mapfld");
		if (TextUtils.isEmpty(sMapFieldName))
			throw new IllegalArgumentException("Empty mapfld attribute for field " + sTargetName + " in object " + vIXoneProperties.toString());

		String sFilter = vIXoneProperties.FieldPropertyValue(sTargetNameLinkedToValue, "filter", false);
		IXoneCollection vColl = vIXoneProperties.getOwnerCollection().getOwnerApp().GetCollection(sMapCol);
		if (vColl == null)
			throw new NullPointerException("Cannot find collection " + sMapCol);

		// The collection is cleared only when the prepared filter differs from the current one, so
		// an unchanged filter keeps the rows already loaded. With no filter, any previous filter
		// is removed.
		if (!StringUtils.IsEmptyString(sFilter)) {
			String sFilterPrepared = vIXoneProperties.PrepareSqlString(sFilter);
			if (!StringUtils.StringsAreEqual(vColl.getFilter(), sFilterPrepared)) {
				vColl.setFilter(vIXoneProperties.PrepareSqlString(sFilter));
				vColl.Clear();
			}
		} else {
			vColl.setFilter(null);
		}

		ArrayList<String> aFields = new ArrayList<>();
		// Props marked visible "15" supply the title text. With none, linkedfield alone is used.
		IXmlNodeList rlNodes = vColl.GetNodeList("prop", "visible", "15");
		if (rlNodes == null) {
			aFields.add(sLinkedField);
		} else if (rlNodes.count() == 0) {
			aFields.add(sLinkedField);
		} else {
			for (int i = 0; i < rlNodes.count(); i++) {
				String sPropName = rlNodes.get(i).getAttrValue("name");
				aFields.add(sPropName);
			}
		}

		ArrayList<HashMap<String, Object>> aMapCollData = new ArrayList<>();
		boolean bShowInLineCleaner = StringUtils.ParseBoolValue(vIXoneProperties.FieldPropertyValue(sTargetName, "showinline-cleaner"), false);
		// The cleaner row comes first, with an empty title and id 0, so the user can pick an empty
		// value.
		if (bShowInLineCleaner) {
			HashMap<String, Object> hmRawData = new HashMap<>();
			hmRawData.put("title", "");
			hmRawData.put("id", 0);
			aMapCollData.add(hmRawData);
		}
		String sSeparator = vIXoneProperties.FieldPropertyValue(sTargetName, "showinline-prop-separator");

		boolean bLoadAll = StringUtils.ParseBoolValue(vColl.CollPropertyValue("loadall"), false);
		if (bLoadAll) {
			getMapCollDataFromLoadAll(vColl, aFields, aMapCollData, sSeparator, sMapFieldName);
		} else {
			// Browse mode reads at most records-limit rows, 1000 by default.
			int nRecordsLimit = NumberUtils.SafeToInt(vIXoneProperties.FieldPropertyValue(sTargetName, "records-limit"), 1000);
			getMapCollDataFromStartBrowse(vColl, aFields, aMapCollData, sSeparator, sMapFieldName, nRecordsLimit);
		}

		aFields.clear();
		if (rlNodes != null)
			rlNodes.clear();
		return aMapCollData;
	}


    public static Point fixTimerInterval(int nHour, int nMinutes, int nInterval) {
        // Snaps the minutes down to a multiple of nInterval. Example: (10, 47, 15) becomes (10,
        // 45). An interval of 1 or less returns the input unchanged.
        if (nInterval > 1) {
            final int nMinuteModulus = (nMinutes % nInterval);

            if (nMinuteModulus > 0) {
                nMinutes = (nMinutes / nInterval) * nInterval;
            }

            // Inputs of 60 minutes or more roll over. Example: (23, 60, 15) keeps 60, which
            // becomes minute 0 of hour 24, which wraps to 0.
            if (nMinutes >= 60) {
                nMinutes = 0;
                nHour++;
            }

            if (nHour >= 24) {
                nHour = nHour - 24;
            }
        }

        return new Point(nHour, nMinutes);
    }

    public void setLoadingScreen(LoadingScreenDialog vLoadingScreen) {
        this.vLoadingScreen = vLoadingScreen;
    }

    //helper methods to manipulate loading screen on/off
    public void showLoadingScreen(final String sWaitDialogText) {
        // Each call counts as one show and must be paired with a hideLoadingScreen. An empty text
        // shows the default loading string.
        if (vLoadingScreen == null)
            return;

        if (Utils.isUiThread()) {
            if (!TextUtils.isEmpty(sWaitDialogText)) {
                vLoadingScreen.setLoadingText(sWaitDialogText);
            } else {
                vLoadingScreen.setLoadingText(R.string.loading);
            }

            if (vLoadingScreen == null)
                return;

            nLoadingDialogShowCounter.incrementAndGet();
            vLoadingScreen.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(sWaitDialogText)) {
                        vLoadingScreen.setLoadingText(sWaitDialogText);
                    } else {
                        vLoadingScreen.setLoadingText(R.string.loading);
                    }

                    if (vLoadingScreen == null)
                        return;

                    nLoadingDialogShowCounter.incrementAndGet();
                    vLoadingScreen.show();
                }
            });
        }
    }

    public void setLoadingScreenText(final String sWaitDialogText) {
        if (vLoadingScreen == null) {
            return;
        }

        if (Utils.isUiThread()) {
            if (!TextUtils.isEmpty(sWaitDialogText)) {
                vLoadingScreen.setLoadingText(sWaitDialogText);
            } else {
                vLoadingScreen.setLoadingText(R.string.loading);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(sWaitDialogText)) {
                        vLoadingScreen.setLoadingText(sWaitDialogText);
                    } else {
                        vLoadingScreen.setLoadingText(R.string.loading);
                    }
                }
            });
        }
    }

    public void hideLoadingScreen() {
        // Decrements on the UI thread and dismisses the screen at zero or below. Extra hides push
        // the counter below zero, so later shows are cancelled by fewer hides.
        if (Utils.isUiThread()) {
            if (nLoadingDialogShowCounter.decrementAndGet() <= 0)
                SafeDismissDialog(vLoadingScreen);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nLoadingDialogShowCounter.decrementAndGet() <= 0)
                        SafeDismissDialog(vLoadingScreen);
                }
            });
        }
    }

    //script driven wait screen on/off
    @ScriptAllowed
    public void showWaitDialog(Object... args) {
        // With null args the default text is used. Otherwise the call takes one to three
        // arguments, of which only the first, the text, is read.
        String sWaitDialogText = null;

        if (args != null) {
            Utils.CheckIncorrectParamRange("ShowWaitDialog", args, 1, 3);

            sWaitDialogText = StringUtils.SafeToString(args[0]);
        }

        showLoadingScreen(sWaitDialogText);
    }

    @ScriptAllowed
    public void setWaitDialogText(Object... args) {
        // Changes the text of a wait screen already showing without touching the show counter.
        Utils.CheckNullParameters("SetWaitDialogText", args);
        Utils.CheckIncorrectParamCount("SetWaitDialogText", args, 1);
        setLoadingScreenText(StringUtils.SafeToString(args[0]));
    }

    @ScriptAllowed
    public void hideWaitDialog() {
        hideLoadingScreen();
    }

    @ScriptAllowed
    public int msgBox(Object... args) throws Exception {
        Utils.CheckNullParameters("MessageBox", args);
        Utils.CheckIfUserInterfaceThread("MessageBox");

        if (args.length == 1) { //signature MessageBox(message or DataObject.PropertyId)
            if (args[0] == null) {
                throw new IllegalArgumentException(new StringBuilder().append("MessageBox").append("(): Empty parameter").toString());
            }

            if (args[0] instanceof IXoneObject) { //Data property - message parameter
                // A data object builds the box from its own attributes.
                return doInternalMessageBox((IXoneObject) args[0], "", "", "");
            }

            if (args[0] instanceof String) { //Text message
                return doInternalMessageBox(null, (String) args[0], "", "");
            }

            throw new IllegalArgumentException("MessageBox(): Unknown parameter of type " + args[0].getClass().getName());
        }

        // Only three or four arguments are accepted from here on; two or five throw.
        Utils.CheckIncorrectParamRange("MessageBox", args, 3, 4);

        final String sMessage = StringUtils.SafeToString(args[0]);
        final String sTitle = StringUtils.SafeToString(args[1]);
        final int nMessageOptions = NumberUtils.SafeToInt(args[2]);

        if (args.length == 3) { //Parameter signature 3
            return doInternalMessageBox(sMessage, sTitle, nMessageOptions);
        }

        //args.length is 4

        if (args[3] == null) {
            throw new IllegalArgumentException(new StringBuilder().append("MessageBox").append("(): Empty parameter").toString());
        }

        if (args[3] instanceof IXoneObject) { //Data property - message parameter
            // In the four-argument form, the first two arguments become the box text and title,
            // shown beside the data object or the message.
            return doInternalMessageBox((IXoneObject) args[3], "", sMessage, sTitle);
        } else if (args[3] instanceof String) { //Text message
            return doInternalMessageBox(null, (String) args[3], sMessage, sTitle);
        }

        throw new IllegalArgumentException("MessageBox(): Unknown parameter of type " + args[3].getClass().getName());
    }

    @ScriptAllowed
    public int msgBoxWithSound(Object... args) throws InterruptedException {
        Utils.CheckNullParameters("MessageBoxWithSound", args);
        Utils.CheckIncorrectParamCount("MessageBoxWithSound", args, 6);

        return doInternalMessageBox(StringUtils.SafeToString(args[0]),
                StringUtils.SafeToString(args[1]),
                NumberUtils.SafeToInt(args[2]),
                StringUtils.SafeToString(args[3]),
                StringUtils.SafeToString(args[4]),
                NumberUtils.SafeToInt(args[5])
        );
    }

    @ScriptAllowed
    public void setStatusBarColor(Object... args) {
        Utils.CheckNullParameters("SetStatusBarColor", args);
        Utils.CheckIncorrectParamCount("SetStatusBarColor", args, 1);

        Object vColor = Utils.SafeGetValue(args, 0, null);

        if (vColor == null) {
            throw new IllegalArgumentException(new StringBuilder().append("SetStatusBarColor").append("(): Color value cannot be null").toString());
        }

        int nColorValue;

        if (vColor instanceof CharSequence) {
            nColorValue = Color.parseColor(vColor.toString());
        } else if (vColor instanceof Number) {
            nColorValue = ((Number) vColor).intValue();
        } else {
            throw new IllegalArgumentException("SetStatusBarColor(): Unknown argument of type " + vColor.getClass().getSimpleName());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();

            if (window == null)
                return;

            if (Utils.isUiThread()) {
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // finally change the color
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(nColorValue);
            } else {
                // Off the UI thread the change is posted there and this call waits for it to
                // finish.
                Utils.runOnUiThreadAndWait(new ChangeStatusBarColorRunnable(window, nColorValue));
            }
        }
    }

    //*** SPECIFIC messagebox functions
    private synchronized int doInternalMessageBox(final String sMessage, String sTitle, final int nMessageOptions)
            throws InterruptedException {
        IXoneApp oGeneralAppData = getAppData();

        if (oGeneralAppData == null) {
            throw new NullPointerException("AppData is not present");
        }

        XoneGlobalUI NonActivityGlobalUI = (XoneGlobalUI) oGeneralAppData.getUserInterface();
        NonActivityGlobalUI.setMessageBoxResponseButton(-1);
        showMessageBox(nMessageOptions, sTitle, sMessage, "##DEFAULT##", null, 0);

        int nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();

        while (nResponseButton < 0) {
            Thread.sleep(100);
            nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();
        }

        return nResponseButton;
    }

    /**
     * Same polling as above, with custom sound, vibration and repeat settings in place of
     * "##DEFAULT##".
     */
    private synchronized int doInternalMessageBox(final String sMessage, String sTitle, final int nMessageOptions,
                                                  final String sCustomMessageBoxSound, final String sCustomMessageBoxVibrate,
                                                  final int nCustomMessageBoxRepeat) throws InterruptedException {
        IXoneApp oGeneralAppData = getAppData();
        if (oGeneralAppData == null)
            throw new NullPointerException("AppData is not present");

        XoneGlobalUI NonActivityGlobalUI = (XoneGlobalUI) oGeneralAppData.getUserInterface();

        NonActivityGlobalUI.setMessageBoxResponseButton(-1);

        showMessageBox(nMessageOptions, sTitle, sMessage, sCustomMessageBoxSound, sCustomMessageBoxVibrate, nCustomMessageBoxRepeat);

        int nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();

        while (nResponseButton < 0) {
            Thread.sleep(100);
            nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();
        }

        return nResponseButton;
    }

    /**
     * Polling variant for the fragment-based box built from a data object or a message.
     */
    private synchronized int doInternalMessageBox(IXoneObject vDataObject, final String sPropertyId,
                                                  final String sText,
                                                  final String sTitle) throws Exception {
        IXoneApp oGeneralAppData = getAppData();

        if (oGeneralAppData == null) {
            throw new NullPointerException("AppData is not present");
        }

        XoneGlobalUI NonActivityGlobalUI = (XoneGlobalUI) oGeneralAppData.getUserInterface();
        NonActivityGlobalUI.setMessageBoxResponseButton(-1);
        showMessageBox(vDataObject, sPropertyId, sTitle, sText);

        int nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();

        while (nResponseButton < 0) {
            Thread.sleep(100);
            nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();
        }

        return nResponseButton;
    }

    /**
     * Stores every setting before showDialog, because onPrepareDialog reads them while the dialog
     * is being shown.
     */
    public void showMessageBox(final int nMessageBoxOptions, final String sTitle, final String sText,
                               final String sCustomMessageBoxSound, final String sCustomMessageBoxVibrate, final int nCustomMessageBoxRepeat) {
        setMessageOptions(nMessageBoxOptions);
        setTitleMessage(sTitle);
        setTextMessage(sText);
        setMessageSound(sCustomMessageBoxSound);
        setMessageVibrate(sCustomMessageBoxVibrate);
        setMessageRepeat(nCustomMessageBoxRepeat);

        if (Utils.isUiThread()) {
            showDialog(2027);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showDialog(2027);
                    } catch (Exception ex) {
                        handleError(ex);
                    }
                }
            });
        }
    }

    /**
     * A data object wins. Otherwise the property id is shown as the message text and must not be
     * empty.
     */
    public void showMessageBox(IXoneObject vDataObject, String sPropertyId, String sTitle,
                               String sText) throws Exception {
        if (vDataObject != null) {
            showCustomMessageBox(vDataObject, null, sTitle, sText);
        } else {
            if (TextUtils.isEmpty(sPropertyId)) {
                throw new IllegalArgumentException("Empty data object");
            }

            showCustomMessageBox(null, sPropertyId, sTitle, sText);
        }
    }

    /**
     * Sets a localized image as the background of the main edit frame, loaded at the measured
     * maximum screen size. An empty path, a missing frame or an image that fails to load leaves
     * the background unchanged.
     */
    public void applyFormatToMainEdit(final String sFormatPath) throws IOException {
        final View vBaseFrame = findView(R.id.editmainframe);
        if ((TextUtils.isEmpty(sFormatPath)) || (vBaseFrame == null))
            return;

        final xoneApp currentApp = getApp();
        final String fixedExecPath = Utils.getAbsolutePath(currentApp,
                currentApp.getAppName(),
                currentApp.getExecutionPath(), sFormatPath,
                false,
                2);

        final Drawable resizedDrawable = currentApp.loadExternalFixedDrawableFile(this,
                LocalizationUtils.getLocaleFileName(this,
                        fixedExecPath,
                        currentApp.useTranslation()), 0,
                getMaxScreenWidth(), getMaxScreenHeight());

        if (resizedDrawable == null)
            return;

        if (Utils.isUiThread()) {
            vBaseFrame.setBackgroundDrawable(resizedDrawable);
        } else {
            runOnUiThread(new SetBackgroundRunnable(vBaseFrame, resizedDrawable));
        }
    }

    /**
     * True when the current selection is a list view, so list picks go to that row and not to the
     * screen's object.
     */
    private boolean isContentSelected() {
        final View vLView = getSelectedView();

        return (vLView instanceof ICollectionListView);
    }

    /**
     * Writes the list item at nPosition into the field. For fixed mapcol-values lists the title
     * goes into sPropName, and for collection-backed lists the row id goes into the linkedto
     * field. Errors are reported through ErrorsJobs.
     */
    public void setMapValueFromAdapter(BaseAdapter vAdapter, IXoneObject vDataObject, String sPropName, int nPosition) {
        try {
            final View vView = getSelectedView();

            if ((vAdapter == null) || (vDataObject == null) || StringUtils.IsEmptyString(sPropName)) {
                return;
            }

            String sLinkedField = vDataObject.FieldPropertyValue(sPropName, "linkedfield");
            String sLinkedTo = vDataObject.FieldPropertyValue(sPropName, "linkedto");

            if (StringUtils.IsEmptyString(sLinkedField) || StringUtils.IsEmptyString(sLinkedTo)) {
                return;
            }

            // Example: with mapcol-values "a,b,c", position 1 writes "b" into the field itself.
            if (!TextUtils.isEmpty(vDataObject.FieldPropertyValue(sLinkedTo, "mapcol-values"))) {
                Object vItem;
                vItem = vAdapter.getItem(nPosition);
                if (vItem instanceof Map) {
                    final Map vPositionMap = (Map) vItem;

                    if (isContentSelected()) {
                        ((ICollectionListView) vView).setCurrentViewDataValue(
                                new Object[]{
                                        vPositionMap.get("title")
                                }, true);
                    } else {
                        UpdateDataObjectValue(vDataObject, sPropName, new Object[]{
                                vPositionMap.get("title")
                        }, false);
                    }
                }

                return;
            }

            String sMapCol = vDataObject.FieldPropertyValue(sLinkedTo, "mapcol");
            String sMapFld = vDataObject.FieldPropertyValue(sLinkedTo, "mapfld");

            if (StringUtils.IsEmptyString(sMapCol) || StringUtils.IsEmptyString(sMapFld)) {
                return;
            }

            Object vItem;
            vItem = vAdapter.getItem(nPosition);

            // Map rows come from SimpleAdapter data and ListItemProperties rows from list
            // adapters. Any other item type writes a null id.
            Object vId = null;

            if (vItem instanceof Map) { //Map!
                vId = ((Map) vItem).get("id");
            } else if (vItem instanceof ListItemProperties) { //ListAdapter!
                vId = ((ListItemProperties) vItem).getID();
            }

            if (isContentSelected()) {
                ((ICollectionListView) vView).setCurrentViewDataValue(sLinkedTo, new Object[]{vId}, true);
            } else {
                UpdateDataObjectValue(vDataObject, sLinkedTo, new Object[]{vId});
            }
        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(handler,
                    "",
                    e,
                    ((xoneApp) getApplication()).appData());
        }
    }

    /**
     * Builds the searchable inline list: a text box, a keyboard button and a list of titles.
     * Typing jumps to the first entry whose title starts with the typed text, ignoring case.
     */
    private AlertDialog createCustomEditInline(String sTitle) throws Exception {
        final String sPropSelected = getPropSelected();
        final IXoneObject dataObject = getDataObject();
        if (dataObject == null) {
            throw new NullPointerException("createCustomEditInline(): dataObject == null");
        }

        final String sTextFieldLabel = dataObject.PropertyTitle(sPropSelected);

        ArrayList<HashMap<String, Object>> data = getMapColData(getDataObject(), sPropSelected);

        AlertDialog.Builder alt_bld = UiUtils.getNewThemedAlertDialogBuilder(this, sTitle);

        alt_bld.setCancelable(true);

        alt_bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                // Removing dialog 2002 after cancel makes the next showDialog build it again with
                // fresh data.
                removeDialog(2002);
            }
        });

        final LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.editinlinecustom, null);
        TextView tvTitle = (TextView) layout.findViewById(R.id.editinlinetitle);

        tvTitle.setText(sTextFieldLabel);
        EditText vEditInlineInput = (EditText) layout.findViewById(R.id.editinlineinput);
        // The cursor is hidden, and the keyboard only opens through the button below.
        vEditInlineInput.setCursorVisible(false);
        ImageButton btnShowSoftKb = (ImageButton) layout.findViewById(R.id.editinlinekeyboardbt);
        final ListView vEditInlineListView = (ListView) layout.findViewById(R.id.editinlinelistview);

        final EditText vEditInlineInputCopy = vEditInlineInput;

        btnShowSoftKb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getInputMethodManager().showSoftInput(vEditInlineInputCopy, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });

        alt_bld.setView(layout);

        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.simple_list_item_1,
                new String[]{"title"}, new int[]{android.R.id.text1});

        vEditInlineListView.setAdapter(adapter);
        vEditInlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    setMapValueFromAdapter((SimpleAdapter) parent.getAdapter(), dataObject, sPropSelected, position);
                    // After a pick the dialog is dismissed and removed, so the next open rebuilds
                    // it from the current data.
                    dismissDialog(2002);
                    removeDialog(2002);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });

        vEditInlineInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence str, int start, int lenAfter, int counter) {
                try {
                    String sPattern = str.toString();
                    if (TextUtils.isEmpty(sPattern)) return;

                    sPattern = sPattern.toLowerCase(Locale.getDefault());

                    ListAdapter adapter = vEditInlineListView.getAdapter();
                    Object vItem;
                    Object selVal = null;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        vItem = adapter.getItem(i);
                        if (vItem instanceof Map) {
                            selVal = ((Map) vItem).get("title");
                        } else if (vItem instanceof ListItemProperties) { //ListAdapter!
                            selVal = ((ListItemProperties) vItem).getsID();
                        }

                        if (selVal instanceof CharSequence) {
                            String sDataSource = selVal.toString().toLowerCase();

                            // Selects the first matching row and stops. An empty text leaves the
                            // selection unchanged.
                            if (sDataSource.startsWith(sPattern)) {
                                vEditInlineListView.setSelection(i);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    handleError(e);
                }
            }

            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        return alt_bld.create();
    }

    InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
    }

    public void showInfoMessageDialog(final int nIcon, final int nTitleResID, final CharSequence sMessage) {
        // Resolves the title from a string resource and shows the dialog right away.
        showInfoMessageDialog(nIcon, getString(nTitleResID), sMessage);
    }

    public void showInfoMessageDialog(final int nIcon, final CharSequence sTitle, final CharSequence sMessage) {
        final AlertDialog infoDialog = getInfoMessageDialog(nIcon, sTitle, sMessage);

        infoDialog.show();

        final TextView messageText = (TextView) infoDialog.findViewById(android.R.id.message);

        if (messageText != null) {
            messageText.setTypeface(getDefaultTypeface());
        }
    }

    /**
     * Builds a dialog the user cannot cancel. nIcon 0 gets the info icon and any other value the
     * alert icon. Closing it may finish the activity, depending on bBeforeEditOk and
     * bExitAfterError.
     */
    public AlertDialog getInfoMessageDialog(final int nIcon, final CharSequence sTitle, final CharSequence sMessage) {
        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());

        if (nIcon == 0) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        } else {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        if (!StringUtils.IsEmptyString(sTitle))
            builder.setTitle(sTitle);

        builder.setMessage(sMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (!bBeforeEditOk || bExitAfterError) {
                    finishEditViewActivity(12);
                }
            }

        });

        return builder.create();
    }


    /**
     * Maps a field's date-mode to the theme argument given to DatePickerDialog. Up to Marshmallow:
     * 1 gives 2, 2 gives 5, 3 gives 4, and any other value gives 3. Later: 0 stays 0, 1 is the
     * Holo dialog, 2 is DeviceDefault light alert, and anything else is DeviceDefault alert.
     */
    public static int resolveDatePickerDialogTheme(final IXoneObject dataObject, final String sPropertyName)
            throws Exception {
        int themeCode = 0;
        if (dataObject != null) {
            themeCode = NumberUtils.SafeToInt(
                    dataObject.FieldPropertyValue(sPropertyName, "date-mode"),
                    themeCode);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            switch (themeCode) {
                case 1:
                    themeCode = 2;
                    break;
                case 2:
                    themeCode = 3;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        themeCode = 5;
                    }
                    break;
                case 3:
                    themeCode = 2;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        themeCode = 4;
                    break;
                default:
                    themeCode = 3;
                    break;
            }
        } else {
            switch (themeCode) {
                case 0:
                    break;
                case 1:
                    themeCode = android.R.style.Theme_Holo_Dialog;
                    break;
                case 2:
                    themeCode = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
                    break;
                default:
                    themeCode = android.R.style.Theme_DeviceDefault_Dialog_Alert;
                    break;
            }
        }
        return themeCode;
    }

    /**
     * Same mapping as resolveDatePickerDialogTheme, but it starts from the field's time-mode
     * instead of reading date-mode itself.
     */
    public static int resolveTimePickerDialogTheme(final int themeCode) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            switch (themeCode) {
                case 3:
                    int outCode = 2;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        outCode = 4;
                    }
                    return outCode;
                case 2:
                    outCode = 3;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        outCode = 5;
                    }
                    return outCode;
                case 1:
                    return 2;
                default:
                    return 3;
            }
        }
        switch (themeCode) {
            case 0:
                return 0;
            case 1:
                return android.R.style.Theme_Holo_Dialog;
            case 2:
                return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
            default:
                return android.R.style.Theme_DeviceDefault_Dialog_Alert;
        }
    }

    /**
     * Applies a picked file to the pending target. A URI without a scheme or with a non-content
     * scheme is handled as a file path. A content URI is either stored as the Uri object or copied
     * into the app folder, depending on dump-file, which defaults to true.
     */
    private void updateAttachmentProperty(final Intent targetIntent) throws Exception
    {
        try {
            if (targetIntent == null) {
                Utils.DebugLog("XOneAndroidFramework", "updateAttachmentProperty() called with null intent parameter");
                return ;
            }
            if (pickFileDataObject == null) {
                throw new IllegalArgumentException("updateAttachmentProperty(): Empty target");
            }
            Uri dataUri = targetIntent.getData();
            if (dataUri == null) {
                throw new IllegalStateException("updateAttachmentProperty(): Cannot obtain source data");
            }

            String scheme = dataUri.getScheme();
            if (TextUtils.isEmpty(scheme)) {
                // may be it's simple uri without scheme.
                // let's just update property
                updateAttachmentPropertyWithFileUri(dataUri);
                return ;
            }
            if (scheme.compareTo("content") != 0) {
                // not content uri, just update property with path
                updateAttachmentPropertyWithFileUri(dataUri);
            } else {
                // if we receive content uri, try dump it to file (if asked)...
                final String sAutodump = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "dump-file");
                final boolean bAutoDump = StringUtils.ParseBoolValue(sAutodump, true);
                if (!bAutoDump) {
                    // Without dumping, the Uri object itself is stored synchronously and only that
                    // property is refreshed.
                    pickFileDataObject.SetPropertyValue(sPickFilePropName, dataUri);
                    refresh(sPickFilePropName);
                } else {
                    // ... and update attachment property
                    final File dumpedFile = dumpContentUriToFile(dataUri);
                    applyAttachFileMaxSizeAttributes(dumpedFile);
                    UpdateDataObjectValue(pickFileDataObject, sPickFilePropName, new String[]{dumpedFile.getAbsolutePath()}, false);
                }
            }
        } finally {
            // Runs even after an exception, so a failed pick cannot leave its target behind for
            // the next result.
            pickFileDataObject = null;
            sPickFilePropName = null;
        }
    }

    private static final String ATTRIBUTE_FILE_MAXSIZE    = "file-maxsize";
    private static final String ATTRIBUTE_FILE_MAXWIDTH   = "file-maxwidth";
    private static final String ATTRIBUTE_FILE_MAXHEIGHT  = "file-maxheight";

    /**
     * Resizes image files in place and leaves other files untouched. Width and height limits take
     * precedence over the byte limit. Example: maxwidth 800 alone calls resizeImageByWidth with
     * 800.
     */
    private void applyAttachFileMaxSizeAttributes(final File dumpedFile) throws Exception
    {
        if (!PicturesUtils.isImageFile(dumpedFile))
        {
            return ;
        }

        final long maxFileSize = NumberUtils.SafeToLong(
                pickFileDataObject.FieldPropertyValue(sPickFilePropName, ATTRIBUTE_FILE_MAXSIZE), 0);
        final int maxWidth = NumberUtils.SafeToInt(
                pickFileDataObject.FieldPropertyValue(sPickFilePropName, ATTRIBUTE_FILE_MAXWIDTH), -1);
        final int maxHeight = NumberUtils.SafeToInt(
                pickFileDataObject.FieldPropertyValue(sPickFilePropName, ATTRIBUTE_FILE_MAXHEIGHT), -1);

        if (maxWidth > 0 || maxHeight > 0) {
            if ((maxWidth > 0) && (maxHeight > 0)) {
                PicturesUtils.resizeImageByWidthAndHeight(dumpedFile, dumpedFile, maxWidth, maxHeight, 100);
            } else if (maxWidth > 0) {
                PicturesUtils.resizeImageByWidth(dumpedFile, dumpedFile, maxWidth, 100);
            } else {
                PicturesUtils.resizeImageByHeight(dumpedFile, dumpedFile, maxHeight, 100);
            }
        } else if (maxFileSize > 0) {
            PicturesUtils.resizeImageBySize(dumpedFile, dumpedFile, maxFileSize);
        }
    }

    private File dumpContentUriToFile(final Uri contentUri) throws IOException
    {
        final File dumpFolder = new File(xoneApp.get().getAbsoluteFilePath());
        return UriUtils.dumpContentUriToFile(this, contentUri, dumpFolder, false, "attach_");
    }

    /**
     * A file larger than file-maxsize is refused with an info dialog and is not stored. Otherwise
     * the picked file itself is resized, copied under the same name into the app files folder, and
     * stored as that name or, with embed, as Base64 text.
     */
    private void updateAttachmentPropertyWithFileUri(final Uri fileUri) throws Exception
    {
        final String path = fileUri.getPath();
        if (path == null) {
            throw new NullPointerException("Cannot update attachment property, path from uri is empty");
        }

        final File attachmentFile = new File(path);
        // A path that does not exist is only logged, and the property keeps its old value.
        if (!attachmentFile.exists())
        {
            Utils.DebugLog("XOneAndroidFramework", "updateAttachmentPropertyWithFileUri() called, but file does not exist");
            return;
        }

        final long maxFileSize = NumberUtils.SafeToLong(
                pickFileDataObject.FieldPropertyValue(sPickFilePropName, ATTRIBUTE_FILE_MAXSIZE), 0);
        if ((maxFileSize > 0) && attachmentFile.isFile() && (attachmentFile.length() > maxFileSize)) {
            final String sMsgFail = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "file-msgfail");
            showInfoMessageDialog(-1, R.string.error, TextUtils.isEmpty(sMsgFail) ? getString(R.string.file_size_error) : sMsgFail);
        } else {
            applyAttachFileMaxSizeAttributes(attachmentFile);

            final String filename = attachmentFile.getName();
            final File destAttachment = new File(getApp().getFilesPath(filename));
            Utils.copyFile(attachmentFile, destAttachment);
            final String propContents;
            final boolean bEmbed = StringUtils.ParseBoolValue(
                    pickFileDataObject.FieldPropertyValue(sPickFilePropName, "embed"), false);
            if (!bEmbed) {
                propContents = filename;
            } else {
                propContents = Base64.encodeFromFile(destAttachment.getAbsolutePath());
            }
            UpdateDataObjecValue(pickFileDataObject, sPickFilePropName, propContents);
        }
    }

    public static IXoneViewContainer findViewContainer(final View view)
    {
        if (view == null)
            return null;
        return findViewContainer(view.getParent());
    }

    public static Object findViewContainerObjectId(final View view)
    {
        final IXoneViewContainer viewContainer = findViewContainer(view);
        return viewContainer == null ? null : viewContainer.getObjectId();
    }

    public static IXoneViewContainer findViewContainer(final ViewParent parent)
    {
        if (parent == null)
            return null;
        if (parent instanceof IXoneViewContainer)
            return (IXoneViewContainer) parent;
        return findViewContainer(parent.getParent());
    }

    private SelectedProperty getSelectedProperty() throws Exception
    {
        final View selectedView = getSelectedView();
        final String selectedProperty = getPropSelected();
        if (selectedView instanceof ICollectionListView)
        {
            final ICollectionListView collectionListView = (ICollectionListView)selectedView;
            return new SelectedProperty(collectionListView.getSelectedObject(), collectionListView.getSelectedProperty());
        }
        else
        {
            final IXoneObject dataObject = getDataObject();
            if (dataObject == null)
                throw new NullPointerException("dataObject == null");
            return new SelectedProperty(dataObject, selectedProperty);
        }
    }

    /**
     * Builds dialog 2002. It uses the field's theme or the app theme, and switches to the
     * searchable variant when showinline-keyboard is true.
     */
    private AlertDialog createEditInlineDialog(final SelectedProperty selectedProperty) throws Exception
    {
        final IXoneObject dataObject = selectedProperty.getDataObject();
        final String sPropName = selectedProperty.getPropertyName();
        final String sAppTheme = StringUtils.SafeToString(
                dataObject.FieldPropertyValue(sPropName, "theme"), xoneApp.get().getAppTheme());
        final String sShowInLineKeyboard = dataObject.FieldPropertyValue(sPropName,
                "showinline-keyboard");
        if (StringUtils.ParseBoolValue(sShowInLineKeyboard, false)) {
            return createCustomEditInline(sAppTheme);
        }

        final String sTitle = dataObject.PropertyTitle(sPropName);
        final ArrayList<HashMap<String, Object>> itemdata = getMapColData(dataObject, sPropName);

        final AlertDialog.Builder editInlineAlert = UiUtils.getNewThemedAlertDialogBuilder(this,
                sAppTheme);

        editInlineAlert.setCancelable(true);
        editInlineAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
                removeDialog(2002);
            }
        });

        final SimpleAdapter adapter = getSimpleAdapter(itemdata);

        // -1 means nothing is preselected. Choosing a row writes the value, closes the dialog and
        // removes it so it is rebuilt next time.
        editInlineAlert.setSingleChoiceItems(adapter, -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            setMapValueFromAdapter(adapter, dataObject, sPropName, which);
                            dialog.dismiss();
                            removeDialog(2002);
                        } catch (final Exception e) {
                            handleError(e);
                        }
                    }
                });
        editInlineAlert.setTitle(sTitle);
        return editInlineAlert.create();
    }

    /**
     * BUTTON WAIT...
     */
    public synchronized void showProgressDialog() {
        // Created on first use. Each call resets the maximum and progress to 0 before showing.
        if (vProgressDialog == null)
            vProgressDialog = ScriptProgressDialog.getNew(this);

        vProgressDialog.setMax(0);
        vProgressDialog.setProgress(0);
        vProgressDialog.show();
    }

    public void setMaxWaitDialog(int nMax) {
        // A maximum of -1 means 100. The value is kept in nCurrentMax for updateWaitDialog.
        if (nMax == -1)
            nMax = 100;

        nCurrentMax = nMax;
        showProgressDialog();
        if (vProgressDialog != null)
            vProgressDialog.setMax(nMax);
    }

    public void updateWaitDialog(final String sTitle, final String sMessage,
                                 final int progress) {
        // Progress is stored even without a dialog, so onPrepareDialog for id 2023 can resume from
        // it.
        nCurrentProgress = progress;
        if (vProgressDialog != null) {
            vProgressDialog.setTitle(sTitle);
            vProgressDialog.setMessage(sMessage);
            vProgressDialog.setProgress(progress);

            if (nCurrentMax == -1) {
                vProgressDialog.setMax(100);
                nCurrentMax = 100;
            } else
                vProgressDialog.setMax(nCurrentMax);

            // Closes on exact equality only. Example: with a maximum of 50, progress 50 closes the
            // dialog, but a jump to 60 leaves it open.
            if (progress == nCurrentMax) {
                bIsWaitDialog = false;
                vProgressDialog.dismiss();
                vProgressDialog = null;
            }
        }
    }

    public XoneDialogFragment getMessageBox()
    {
        return vCustomMessageBox;
    }

    private boolean hasAnimation(final String sAnimationId) {
        return !TextUtils.isEmpty(sAnimationId);
    }

    /**
     * Finds the group holding a frame. A prop placed in the frame gives that prop's group;
     * otherwise a frame nested in another frame is looked up through its parent. Not found or any
     * error gives "".
     */
    public String getGroupFromFrame(final IXoneObject dataObject, final String sFrameName) {
        try {
            IXmlNode framenode = dataObject.getOwnerCollection().GetNode("prop",
                    "frame", sFrameName);
            if (framenode != null) {
                return dataObject.FieldPropertyValue(framenode.getAttrValue("name"), "group");
            } else {
                framenode = dataObject.getOwnerCollection().GetNode("frame",
                        "frame", sFrameName);
                if (framenode == null)
                    return "";
                else
                    return getGroupFromFrame(dataObject, framenode.getAttrValue("name"));
            }
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Brings a field or frame into view. It first searches the tab contents already built and
     * selects the tab owning the view; failing that, it uses the attribute group to find and
     * select the tab.
     */
    public void EnsureVisible(final IXoneObject dataObject, final String sName, final String sType)
            throws Exception {
        final ViewGroup tabcontent = (ViewGroup) findView(R.id.tabcontent);
        String nameToFind;
        if ("frame".equals(sType))
            nameToFind = "##FRAME##" + sName;
        else
            nameToFind = sName;

        for (int i = 0; i < tabcontent.getChildCount(); i++) {
            final View child = tabcontent.getChildAt(i);
            if (child.findViewWithTag(nameToFind) != null) {
                // Content children are tagged "##GROUP##" plus the group name, and their tab
                // headers are tagged with the bare name, so stripping the prefix gives the header
                // tag.
                final String selectedtag = ((String) child.getTag()).replace(
                        "##GROUP##", "");
                final EditTabHeaderItem newTabHeader = (EditTabHeaderItem) findView(R.id.tabs_container_horizontal_scroll).findViewWithTag(
                        selectedtag);
                setTabSelected(newTabHeader);
                showTabContent(false, null, -1, null, -1,
                        nameToFind);
                return;
            }
        }

        String group;
        if ("frame".equals(sType))
            group = getGroupFromFrame(dataObject, sName);
        else
            group = dataObject.FieldPropertyValue(nameToFind, "group");

        if (TextUtils.isEmpty(group))
            return;

        final EditTabHeaderItem tab = (EditTabHeaderItem) findView(R.id.tabs_container_horizontal_scroll).findViewWithTag(
                group);
        if (tab != null) {
            setTabSelected(tab);
            showTabContent(false, null, -1, null, -1,
                    nameToFind);
        }
    }

    /*
     * xone v2 Layout
     */

    public void setXoneViewLayout(final XoneViewLayoutV2 xoneViewLayout) {
        this.xoneViewLayout = xoneViewLayout;
    }

    public XoneViewLayoutV2 getXoneViewLayout() {
        return xoneViewLayout;
    }

    /**
     * Returns null when no layout has been set.
     */
    public XoneDataLayout getRootLayout() {
        final XoneViewLayoutV2 xoneViewLayout = getXoneViewLayout();
        return xoneViewLayout == null ? null : xoneViewLayout.getRootLayout();
    }

    /**
     * Only bitmap backgrounds are cleared, leaving colors and shapes. Edit content views are also
     * told to clean themselves.
     */
    private static void removeBitmapBackground(final View child) throws Exception {
        if ((child.getBackground() != null)
                && (child.getBackground() instanceof BitmapDrawable)) {
            child.setBackgroundDrawable(null);
        }
        if (child instanceof IEditBaseContent) {
            ((IEditBaseContent) child).cleanAll(false, true);
        }
    }

    /**
     * Releases a view tree depth-first. AdapterView children are cleaned but not removed, because
     * AdapterView does not support removeAllViews. Each failure is printed and the walk goes on.
     */
    public static void removeChilds(final ViewGroup layout) {
        if (layout == null)
            return;

        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ViewGroup)
                try {
                    removeChilds((ViewGroup) layout.getChildAt(i));
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            else
                try {
                    removeBitmapBackground(layout.getChildAt(i));
                } catch (final Exception e) {
                    e.printStackTrace();
                }
        }

        if (!(layout instanceof AdapterView<?>))
            try {
                layout.removeAllViews();
            } catch (final Exception e) {
                e.printStackTrace();
            }

        try {
            removeBitmapBackground(layout);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Settings.System.getInt throws SettingNotFoundException when that key does not exist, and the
     * code then falls back to the general security settings screen.
     */
    public void startGpsConfigActivity() {
        Intent gooGPSIntent = null;

        try {
            Settings.System.getInt(getContentResolver(),
                    "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
            gooGPSIntent = new Intent(
                    "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
        } catch (final Settings.SettingNotFoundException e) {
            gooGPSIntent = null;
        }

        if (gooGPSIntent == null)
            gooGPSIntent = new Intent("android.settings.SECURITY_SETTINGS");

        startActivity(gooGPSIntent);
    }

    /**
     * Runs a script node named by the message's "nodename". The "params" key lists the bundle keys
     * to pass, in that order; without it, every other key is passed in keySet order.
     */
    public void doExecuteNodeFromMessage(final Message msg) {
        final Bundle bundlemsg = msg.getData();
        if (bundlemsg == null)
            return;

        if (!bundlemsg.containsKey("nodename"))
            return;

        final String sNodeName = bundlemsg.getString("nodename");
        final ArrayList<Object> lstParams = new ArrayList<>();
        if (bundlemsg.keySet().size() > 1) {
            if (bundlemsg.containsKey("params")) {
                final String sParams[] = bundlemsg.getStringArray("params");
                if (sParams != null) {
                    for (final String sKey : sParams) {
                        if (!sKey.equals("nodename"))
                            lstParams.add(bundlemsg.get(sKey));
                    }
                }
            } else {
                for (final String sKey : bundlemsg.keySet()) {
                    if (!sKey.equals("nodename"))
                        lstParams.add(bundlemsg.get(sKey));
                }
            }
        }

        if (TextUtils.isEmpty(sNodeName)) {
            Utils.DebugLog("XOneAndroidFramework", "doExecuteNodeFromMessage(): No node to execute");
            return;
        }

        final IXoneObject dataObject = getDataObject();
        if (dataObject == null)
            throw new NullPointerException(
                    "Error in doExecuteNodeFromMessage(), data object is null");

        // The node runs on a new thread with the screen's data object, so this call returns before
        // the node finishes.
        EditViewExecuteNode.getThread(this, dataObject, handler, sNodeName, 0, false, lstParams.toArray(new Object[0]), null).start();
    }

    public void captureImage(final String sPropName, final String sContainerId) throws Exception
    {
        captureImage(getDataObject(), sPropName, sContainerId);
    }

    /**
     * Saves a JPEG of the whole screen or of the named container into a property. The container is
     * found by its plain tag and then by its "##FRAME##" tag, and the property is set on the
     * calling thread with no refresh.
     */
    public void captureImage(final IXoneObject dataObject, final String sPropName, final String sContainerId) throws Exception {
        if (dataObject == null)
            throw new NullPointerException("Cannot obtain data object");

        final View contentView = findView(android.R.id.content);
        View captureRootView;
        if (TextUtils.isEmpty(sContainerId)) {
            captureRootView = contentView;
        } else {
            captureRootView = contentView.findViewWithTag(sContainerId);
        }

        if (captureRootView == null)
            captureRootView = contentView.findViewWithTag("##FRAME##" + sContainerId);

        if (captureRootView == null) {
            if (TextUtils.isEmpty(sContainerId))
                throw new NullPointerException("Cannot obtain root view");
            else
                throw new NullPointerException("Cannot obtain view " + sContainerId);
        }

        final File dumpedFile = dumpViewToFile(captureRootView);

        final String sEmbed = dataObject.FieldPropertyValue(sPropName, "embed");
        // With embed true the property holds the Base64 image; otherwise it holds only the file
        // name, since the file sits in the app files folder.
        String dataValue = StringUtils.ParseBoolValue(sEmbed, false)
                ? Base64.encodeFromFile(dumpedFile.getAbsolutePath())
                : dumpedFile.getName();
        dataObject.SetPropertyValue(sPropName, dataValue);
    }

    /**
     * Each capture gets a unique "capture_" name, and the parent folder is created when needed.
     */
    private static File getNewViewCaptureFile() throws IOException {
        final String sViewCaptureFilename = "capture_" + UUID.randomUUID().toString() + ".jpg";
        final File captureFile = new File(xoneApp.get().getFilesPath(sViewCaptureFilename));
        final File captureFileParent = captureFile.getParentFile();
        if ((captureFileParent != null) && !captureFileParent.exists()) {
            if (!captureFileParent.mkdirs()) {
                throw new IOException("captureImage(): Cannot create parent directory " + captureFileParent.getAbsolutePath());
            }
        }
        return captureFile;
    }

    private static File dumpViewToFile(final View captureRootView) throws IOException
    {
        final Bitmap dump = getViewImage(captureRootView);
        if (dump == null)
            throw new IllegalStateException("Cannot obtain view image");
        final File outputFile = getNewViewCaptureFile();
        // The stream is closed and the bitmap recycled in the finally block, even if compress
        // throws.
        final FileOutputStream outputStream = new FileOutputStream(outputFile);
        try
        {
            dump.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        }
        finally
        {
            Utils.recycleBitmapSafely(dump);
            Utils.closeSafely(outputStream);
        }
        return outputFile;
    }

    private static Bitmap getViewImage(final View view)
    {
        if (view == null) {
            return null;
        }

        // The drawing cache is turned on only for this capture and restored afterwards. The bitmap
        // is copied so the cache bitmap can be recycled.
        final boolean bCacheEnabled = view.isDrawingCacheEnabled();
        try
        {
            if (!bCacheEnabled)
            {
                view.setDrawingCacheEnabled(true);
            }
            view.buildDrawingCache();

            final Bitmap sourceImage = view.getDrawingCache();
            try
            {
                return sourceImage.copy(sourceImage.getConfig(), false);
            }
            finally
            {
                PicturesUtils.recycleBitmapSafely(sourceImage);
            }
        }
        finally {
            if (!bCacheEnabled) {
                view.setDrawingCacheEnabled(false);
            }
        }
    }

    /**
     * Returns the first property, in collection order, with barcode set to true. Null means none
     * was found or the lookup failed.
     */
    public static String getPropertyWithBarcode(final IXoneObject dataObject) {
        try {
            for (int i = 0; i < dataObject.getOwnerCollection().getPropertyCount(); i++) {
                if (StringUtils.ParseBoolValue(
                        dataObject.FieldPropertyValue(dataObject.getOwnerCollection().PropertyName(i), "barcode"), false)) {
                    return dataObject.getOwnerCollection().PropertyName(i);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Cuts a scanned value to the field size when fixed-text is true. Example: size 5 and
     * "1234567" give "12345". Without a size, or with the value already short enough, it is
     * returned unchanged.
     */
    protected String limitBarcodeInput(IXoneObject dataObject, String fieldName, String barcodeValue)
            throws Exception {

        if (TextUtils.isEmpty(barcodeValue))
            return barcodeValue;

        if (null == dataObject)
            return barcodeValue;

        String sFixedText = dataObject.FieldPropertyValue(fieldName, "fixed-text");
        if (!StringUtils.ParseBoolValue(sFixedText, false))
            return barcodeValue;

        String sFieldSize = dataObject.FieldPropertyValue(fieldName, "size");
        int nFieldSize = NumberUtils.SafeToInt(sFieldSize, -1);
        if (nFieldSize == -1) // assume no limit
            return barcodeValue;

        if (barcodeValue.length() <= nFieldSize)
            return barcodeValue;

        return barcodeValue.substring(0, nFieldSize);
    }

    @SuppressWarnings("unused")
    public void updateBarcodePropertySerialTask(String barcodeValue) {
        Utils.DebugLog("XOneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask() invoked");

        if (TextUtils.isEmpty(barcodeValue)) {
            Utils.DebugLog("XOneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), empty value passed to barcode property");
            return;
        }
        final IXoneObject dataObject = getDataObject();

        try {
            String barcodeProperty = getPropertyWithBarcode(dataObject);
            if (TextUtils.isEmpty(barcodeProperty)) {
                Utils.DebugLog("XOneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), could not find barcode property. Is attribute barcode=\"true\" present on the collection?");
                return;
            }

            barcodeValue = limitBarcodeInput(dataObject, barcodeProperty, barcodeValue);

            if (null != barcodeTask &&
                    StringUtils.ParseBoolValue(SafeFieldPropertyValue(dataObject, barcodeProperty, "skip-if-running"), false) &&
                    !barcodeTask.isFinished()) {
                Utils.DebugLog("XOneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), " +
                        "barcode property is currently being updated. Skipping.");
                return;
            }

            barcodeTask = new UpdateFieldAsyncTask(new UpdateBarcodeCallback(this,
                    dataObject,
                    barcodeProperty,
                    barcodeValue));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The serial executor applies queued barcode updates in the order the scans
                // arrived.
                barcodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                barcodeTask.execute();
            }
            Utils.DebugLog("XOneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), updating barcode property");
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Describes each script function by name and parameters. Keys are the lower-cased names, so
     * GetTypeInfo matches them case-insensitively.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> ht = new Hashtable<>();
        IRuntimeTypeInfo thisInfo;

        // Refresh
        thisInfo = new XoneVBSTypeInfoHolder(
                "Refresh",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PropName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        // RefreshAll
        thisInfo = new XoneVBSTypeInfoHolder(
                "RefreshAll",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PropName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // bind
        thisInfo = new XoneVBSTypeInfoHolder(
                "bind",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PropName", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("EventName", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("FunctionName", 255, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // setFocus
        thisInfo = new XoneVBSTypeInfoHolder(
                "setFocus",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PropName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        // pickFile
        thisInfo = new XoneVBSTypeInfoHolder(
                "pickFile",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PropName", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("Extension", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PictureOnly", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // InjectJavascript
        thisInfo = new XoneVBSTypeInfoHolder(
                "InjectJavascript",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("WebPropName", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("Script", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // RefreshContentRow
        thisInfo = new XoneVBSTypeInfoHolder(
                "RefreshContentRow",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("ContentPropName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // RefreshContentSelectedRow
        thisInfo = new XoneVBSTypeInfoHolder(
                "RefreshContentSelectedRow",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("ContentPropName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        // Draw route on map

        // DrawMapRoute Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "DrawMapRoute",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("sMapPropName", 1, false); // cri-map property name
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("nDestinationLatitude", 5, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("nDestinationLongitude", 5, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("sSourceLatitude", 5, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("sSourceLongitude", 5, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("sMode", 1, true); // opcional
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("sStrokeColor", 1, true); // opcional

        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // ShowGroup
        thisInfo = new XoneVBSTypeInfoHolder(
                "ShowGroup",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("GroupId", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("InAnimation", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("InAnimationDuration", 2, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("OutAnimation", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("OutAnimationDuration", 2, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // HideGroup
        thisInfo = new XoneVBSTypeInfoHolder(
                "HideGroup",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("GroupId", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // ToggleGroup Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "ToggleGroup",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("GroupId", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // LockGroup Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "LockGroup",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("GroupId", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        // UnlockGroup Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "UnlockGroup",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("GroupId", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        // GetCurrentOrientation
        thisInfo = new XoneVBSTypeInfoHolder(
                "GetCurrentOrientation",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // SetOrientation
        thisInfo = new XoneVBSTypeInfoHolder(
                "SetOrientation",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("Orientation", 1, true); // opcional
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // RefreshValue Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "RefreshValue",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("propertiesandframes", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // SetSelection Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "SetSelection",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("position", 2, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // SetBottomSheetState
        thisInfo = new XoneVBSTypeInfoHolder(
                "SetBottomSheetState",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("state", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        //Relayout
        thisInfo = new XoneVBSTypeInfoHolder(
                "Relayout",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        //GetControl
        thisInfo = new XoneVBSTypeInfoHolder(
                "GetControl",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("propertyName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // Exit
        thisInfo = new XoneVBSTypeInfoHolder(
                "Exit",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);
        return ht;
    }

    @ScriptAllowed
    public int refresh(Object... p_param) {
        if (xoneApp.get().getRefreshMode() == RefreshMode.FullAuto) {
            return 0;
        }

        if (p_param == null || p_param.length == 0) {
            Refresh(null);
            return 0;
        }

        // Me fijo si hay mas de un nombre de propiedad en el refresh
        LinkedHashSet<String> listProperties = new LinkedHashSet<>();
        if (p_param.length == 1) {
            String refreshProps = StringUtils.SafeToString(p_param[0]);
            // Parsear la lista
            String[] aProps = refreshProps.split(",");
            for (String aProp : aProps)
                listProperties.add(XoneGlobalUI.cleanScriptStringValue(aProp));
        } else {
            for (Object param : p_param) {
                String refreshProp = StringUtils.SafeToString(param);
                listProperties.add(XoneGlobalUI.cleanScriptStringValue(refreshProp));
            }
        }
        Refresh(listProperties);
        return 0;
    }

    @ScriptAllowed
    public int refreshAll(Object... p_param) {

        if (p_param == null || p_param.length == 0) {
            Refresh(null);
            return 0;
        }

        // Me fijo si hay mas de un nombre de propiedad en el refresh
        LinkedHashSet<String> listProperties = new LinkedHashSet<>();
        if (p_param.length == 1) {
            String refreshProps = StringUtils.SafeToString(p_param[0]);
            // Parsear la lista
            String[] aProps = refreshProps.split(",");
            for (String aProp : aProps)
                listProperties.add(XoneGlobalUI.cleanScriptStringValue(aProp));
        } else {
            for (Object param : p_param) {
                String refreshProp = StringUtils.SafeToString(param);
                listProperties.add(XoneGlobalUI.cleanScriptStringValue(refreshProp));
            }
        }
        setRefreshChildren(true);
        Refresh(listProperties);
        return 0;
    }

    /**
     * Throws XoneGenericException code -92119 when the count differs.
     */
    private void CheckIncorrectParamCount(String funcName, Object[] parameters, int expectedParamCount) {
        // Chequear cantidad de parametros
        if (parameters.length != expectedParamCount) {
            String msg = "Runtime Error. Incorrect number of parameters for '{0}'";
            msg = msg.replace("{0}", funcName);
            throw new XoneGenericException(-92119, msg);
        }
    }

    /**
     * Throws XoneGenericException code -92113 when the array is null.
     */
    private void CheckNullParameters(String funcName, Object[] parameters) {
        // Chequear que haya parametros
        if (parameters == null) {
            String msg = "Runtime Error. Expected parameters for '{0}'";
            msg = msg.replace("{0}", funcName);
            throw new XoneGenericException(-92113, msg);
        }
    }

    /**
     * Maps bind(prop, event, function) onto bindVbscript with the event name lower-cased.
     */
    private boolean WrapBindFunction(Object[] parameters) {
        CheckNullParameters("bind", parameters);
        CheckIncorrectParamCount("bind", parameters, 3);

        String sPropName, sEvent, sVbsFunction;
        sEvent = StringUtils.SafeToString(parameters[1], null).toLowerCase();

        sPropName = StringUtils.SafeToString(parameters[0], null);
        sVbsFunction = StringUtils.SafeToString(parameters[2], null);
        bindVbscript(false, sPropName, sEvent, sVbsFunction);
        return true;
    }

    @ScriptAllowed
    public void bind(Object... parameters) {
        bind(false, parameters);
    }

    @ScriptAllowed
    public boolean setFocus(Object... parameters) {

        CheckIncorrectParamCount("setFocus", parameters, 1);
        CheckNullParameters("setFocus", parameters);
        return setControlFocus((String) parameters[0]);
    }

    @ScriptAllowed
    public int injectJavascript(Object... parameters) {
        final String FNAME = "InjectJavascript";

        Utils.CheckNullParameters(FNAME, parameters);
        Utils.CheckIncorrectParamCount(FNAME, parameters, 2);

        String sWebViewPropName = StringUtils.SafeToString(parameters[0]);
        final String sScriptText = StringUtils.SafeToString(parameters[1]);
        if (TextUtils.isEmpty(sWebViewPropName))
            throw new IllegalArgumentException(FNAME + "(): Error, sWebViewPropName == null");

        if (TextUtils.isEmpty(sScriptText))
            throw new IllegalArgumentException(FNAME + "(): Error, sScriptText == null");

        View rootView = findView(android.R.id.content);
        XOneWebView webViewControl = (XOneWebView) rootView.findViewWithTag(sWebViewPropName);
        if (null == webViewControl)
            throw new NullPointerException(FNAME + "(): Error, cannot find webview in view hierarchy");

        final ExtendedWebView mInnerWebView = webViewControl.getInnerWebView();
        if (null == mInnerWebView)
            throw new NullPointerException(FNAME + "(): Error, cannot find inner webview in view hierarchy");

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mInnerWebView.loadUrl("javascript:" + sScriptText);
            }
        });

        return 0;
    }

    @ScriptAllowed
    public int refreshContentSelectedRow(Object... parameters) throws Exception {
        final String FNAME = "RefreshContentSelectedRow";

        Utils.CheckNullParameters(FNAME, parameters);
        Utils.CheckIncorrectParamCount(FNAME, parameters, 1);

        String sContentName = StringUtils.SafeToString(parameters[0]);
        View rootView = findView(android.R.id.content);

        View content = rootView.findViewWithTag(sContentName);
        content = Utils.getViewFirstTag(content, sContentName);

        if (null == content)
            throw new NullPointerException(FNAME + "(): content == null");

        if (content instanceof ICollectionListView) {
            final ICollectionListView listView = (ICollectionListView) content;

            if (Utils.isUiThread())
                listView.refreshCurrentItem();
            else {
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        try {
                            listView.refreshCurrentItem();
                        } catch (Exception ex) {
                            XoneBaseActivity.this.handleError(ex);
                        }
                    }
                });
            }
        }

        return 0;
    }

    @ScriptAllowed
    public int refreshContentRow(Object... parameters) throws Exception {
        final String FNAME = "RefreshContentRow";

        Utils.CheckNullParameters(FNAME, parameters);
        Utils.CheckIncorrectParamCount(FNAME, parameters, 2);

        String sContentName = StringUtils.SafeToString(parameters[0]);
        if (TextUtils.isEmpty(sContentName))
            return -1;

        // Puede especificarse como collectionname->fieldname para refrescar un solo field.
        if (sContentName.indexOf("->") > 0) {
            String[] aNames = sContentName.split("->");
            sContentName = aNames[0];
        }

        final int nRow = NumberUtils.SafeToInt(parameters[1]);

        View rootView = findView(android.R.id.content);
        View content = rootView.findViewWithTag(sContentName);

        if (null == content)
            throw new NullPointerException(FNAME + "(): Content not found on view hierarchy");

        if (content instanceof ICollectionListView) {
            final ICollectionListView listView = (ICollectionListView) content;

            if (Utils.isUiThread())
                listView.refreshItem(nRow);
            else {
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        try {
                            listView.refreshItem(nRow);
                        } catch (Exception ex) {
                            XoneBaseActivity.this.handleError(ex);
                        }
                    }
                });
            }
        }

        return 0;
    }

    @ScriptAllowed
    public int drawMapRoute(Object... p_param) throws IOException, JSONException {

        String FNAME = "DrawMapRoute";

        Utils.CheckNullParameters(FNAME, p_param);

        String sPropMapName = StringUtils.SafeToString(p_param[0]);

        if (TextUtils.isEmpty(sPropMapName)) {
            throw new IllegalArgumentException(FNAME + "(): Empty map control name");
        }

        final IMapScriptObject mapControl = (IMapScriptObject) getControl(sPropMapName);

        if (null == mapControl) {
            throw new NullPointerException("DrawMapRoute(): Cannot find map control " + sPropMapName);
        }

        mapControl.drawRoute(Arrays.copyOfRange(p_param, 1, p_param.length));
        return 0;
    }

    @ScriptAllowed
    public int toggleGroup(Object... p_param) {
        String FNAME = "ToggleGroup";

        Utils.CheckNullParameters(FNAME, p_param);
        Utils.CheckIncorrectParamCount(FNAME, p_param, 1);

        String sPropDrawerName;
        Object objPropDrawerName = p_param[0];
        if (objPropDrawerName instanceof Double)
            objPropDrawerName = NumberUtils.SafeToInt(objPropDrawerName);


        sPropDrawerName = StringUtils.SafeToString(objPropDrawerName);

        toggleDrawerGroup(sPropDrawerName);
        return 0;
    }

    @ScriptAllowed
    public int hideGroup(Object... p_param) {
        String FNAME = "HideGroup";

        Utils.CheckNullParameters(FNAME, p_param);
        Utils.CheckIncorrectParamCount(FNAME, p_param, 1);

        String sPropDrawerName;
        Object objPropDrawerName = p_param[0];
        if (objPropDrawerName instanceof Double)
            objPropDrawerName = NumberUtils.SafeToInt(objPropDrawerName);

        sPropDrawerName = StringUtils.SafeToString(objPropDrawerName);
        hideDrawerGroup(sPropDrawerName);
        return 0;
    }

    @ScriptAllowed
    public int lockGroup(Object... p_param) {
        String FNAME = "LockGroup";

        Utils.CheckNullParameters(FNAME, p_param);
        Utils.CheckIncorrectParamRange(FNAME, p_param, 1, 2);

        String sPropDrawerName;
        Object objPropDrawerName = p_param[0];
        if (objPropDrawerName instanceof Double)
            objPropDrawerName = NumberUtils.SafeToInt(objPropDrawerName);

        sPropDrawerName = StringUtils.SafeToString(objPropDrawerName);
        if (p_param.length == 1) {
            lockDrawerGroup(sPropDrawerName, null);
        } else if (p_param.length == 2) {
            final Boolean isOpen = StringUtils.UnsafeParseBoolValue(p_param[1]);
            lockDrawerGroup(sPropDrawerName, isOpen == null ? null : Boolean.valueOf(!isOpen));
        }
        return 0;
    }

    @ScriptAllowed
    public int unlockGroup(Object... p_param) {
        String FNAME = "UnlockGroup";

        Utils.CheckNullParameters(FNAME, p_param);
        Utils.CheckIncorrectParamCount(FNAME, p_param, 1);

        String sPropDrawerName;
        Object objPropDrawerName = p_param[0];
        if (objPropDrawerName instanceof Double)
            objPropDrawerName = NumberUtils.SafeToInt(objPropDrawerName);

        sPropDrawerName = StringUtils.SafeToString(objPropDrawerName);
        unlockDrawerGroup(sPropDrawerName);
        return 0;
    }

    @ScriptAllowed
    public String getCurrentOrientation(Object... p_param) {
        boolean currentOrientation = getResources().getBoolean(R.bool.is_landscape);

        if (currentOrientation)
            return "landscape";
        else
            return "portrait";
    }

    @ScriptAllowed
    public boolean setOrientation(Object... p_param) {
        String FNAME = "SetOrientation";

        Utils.CheckIncorrectParamCount(FNAME, p_param, 1);

        String sOrientation = StringUtils.SafeToString(p_param[0], null);

        int orientation;
        switch (sOrientation) {
            case "portrait":
                orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case "landscape":
                orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case "sensor":
            case "all":
                orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
            default:
                throw new IllegalArgumentException(FNAME + "(): Unknown screen orientation " + sOrientation);
        }

        setRequestedOrientation(orientation);

        return true;
    }


    /**
     * RefreshValue: Refresca el valor de las propiedads indicadas por parámetro (separadas por comas).
     */
    @ScriptAllowed
    public int refreshValue(Object... params) throws Exception {
        // Parses names the way refresh does. An empty argument list passes an empty set to
        // refreshValueInternal.
        Utils.CheckNullParameters("RefreshValue", params);

        final LinkedHashSet<String> lsPropNames = new LinkedHashSet<>();

        if (params.length > 0) {
            if (params.length == 1) {
                //Strongly discourage, but we allow multiple properties as a comma separated
                //single parameter string
                final String sPropNames = StringUtils.SafeToString(params[0]);
                final String[] sArray = sPropNames.split(",");

                for (String s : sArray) {
                    lsPropNames.add(cleanScriptStringValue(s));
                }
            } else {
                for (Object s : params) {
                    lsPropNames.add(cleanScriptStringValue(StringUtils.SafeToString(s)));
                }
            }
        }

        refreshValueInternal(lsPropNames);

        return 0;
    }

    /**
     * SetSelection: Coloca el cursor en una posición del texto de un edit.
     */
    @ScriptAllowed
    public int setSelection(Object... params) {
        Utils.CheckNullParameters("SetSelection", params);
        Utils.CheckIncorrectParamCount("SetSelection", params, 2);

        final String propName = StringUtils.SafeToString(params[0]);
        final int nPosition = NumberUtils.SafeToInt(params[1]);
        final View vRoot = findView(android.R.id.content);
        final View vChild = vRoot.findViewWithTag(propName);

        if (vChild == null) {
            throw new NullPointerException("SetSelection(): Error, cannot find property " + propName + " in view hierarchy");
        }

        if (!(vChild instanceof XOneEditText)) {
            throw new NullPointerException("SetSelection(): Error, property " + propName + " view is not an XoneEditText");
        }

        final TextView vTextView = ((XOneEditText) vChild).getEditableFieldView();

        if (!(vTextView instanceof EditText)) {
            throw new NullPointerException("SetSelection(): Error, property " + propName + " inner view is not an EditText");
        }

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EditText) vTextView).setSelection(nPosition);
            }
        }, vTextView);

        return 0;
    }

    @ScriptAllowed
    public boolean setBottomSheetState(Object... params) {
        final String sTag = "SetBottomSheetState";
        Utils.CheckNullParameters(sTag, params);
        Utils.CheckIncorrectParamCount(sTag, params, 2);

        final String sControlName = StringUtils.SafeToString(params[0]);
        final String sState = StringUtils.SafeToString(params[1]);

        if (TextUtils.isEmpty(sControlName)) {
            throw new IllegalArgumentException(sTag + "(): Empty property name");
        }
        if (TextUtils.isEmpty(sState)) {
            throw new IllegalArgumentException(sTag + "(): No state set");
        }

        final int state = resolveBottomSheetState(sState);
        final View vControl = findControlByName(sControlName);
        BottomSheetBehavior<?> vBehavior = BottomSheetBehavior.from(vControl);
        vBehavior.setState(state);

        return true;
    }

    /**
     * GetControl: Retorna un control determinado solo con su propiedad NOMBRE.
     */
    @ScriptAllowed
    public <T extends View> T getControl(Object... params) {
        Utils.CheckNullParameters("GetControl", params);
        Utils.CheckIncorrectParamCount("GetControl", params, 1);

        final String sControlName = StringUtils.SafeToString(params[0]);

        if (TextUtils.isEmpty(sControlName)) {
            throw new IllegalArgumentException("GetControl" + "(): Empty control name");
        }

        return findControlByName(sControlName);
    }

    /**
     * Exit: cierra la actividad.
     *
     * @return true siempre
     */
    @ScriptAllowed
    public boolean exit() {
        finish();

        return true;
    }

    /**
     * The choice goes in this order: an initial directory opens the built-in browser; no filter,
     * or "all" anywhere in the filters, opens the system chooser for every type; mime types are
     * passed as extras; and extensions are turned into mime types only on Android 8 and later.
     */
    private void doPickFileWithJavascriptObject(String sTag, NativeObject no) throws IOException {
        sPickFilePropName = RhinoUtils.SafeGetString(no, "targetProperty");
        final String sFileTypes = RhinoUtils.SafeGetString(no, "fileTypes", "");
        final String sMimeTypes = RhinoUtils.SafeGetString(no, "mimeTypes", "");
        final String sInitialDirectory = RhinoUtils.SafeGetString(no, "initialDirectory", "");
        final boolean bReadAllowed = RhinoUtils.SafeGetBoolean(no, "readAllowed", false);
        final boolean bWriteAllowed = RhinoUtils.SafeGetBoolean(no, "writeAllowed", false);

        if (TextUtils.isEmpty(sPickFilePropName)) {
            throw new IllegalArgumentException(sTag + "(): Empty targetProperty parameter");
        }

        // Si tenemos un directorio inicial, lanzamos el selector propio.
        if (!TextUtils.isEmpty(sInitialDirectory)) {
            launchXonePickFile(sFileTypes, false, sInitialDirectory, 0, bReadAllowed, bWriteAllowed);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        //Si no hay filtros lanzamos el selector de android.
        if (TextUtils.isEmpty(sFileTypes) && TextUtils.isEmpty(sMimeTypes)) {
            launchAndroidPickFile(intent);
            return;
        }

        //Si ponemos todas las extensiones, lanzamos el selector de android.
        if (sFileTypes.contains("all") || sMimeTypes.contains("all")) {
            launchAndroidPickFile(intent);
            return;
        }

        //Si hay tipos mime, los agregamos y lanzamos el selector de Android.
        if (!TextUtils.isEmpty(sMimeTypes)) {
            addExtraMimeTypes(intent, sMimeTypes);
            launchAndroidPickFile(intent);
            return;
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && !TextUtils.isEmpty(sFileTypes)) {
            final String[] sufijos = sFileTypes.split(",");

            if (sufijos.length <= 0) {
                launchAndroidPickFile(intent);
                return;
            }

            // Solo lo soportamos a partir de Android 8.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final ArrayList<String> lMimeTypes = new ArrayList<>();
                for (String sSufijo : sufijos) {
                    if (TextUtils.isEmpty(sSufijo)) {
                        continue;
                    }

                    final String sFilesufijo = sSufijo.trim();
                    // Each extension gets a mime type by probing a dummy "test." file name.
                    // Example: "jpg, png" probes "test.jpg" and "test.png".
                    final Path path = Paths.get(new File("test." + sFilesufijo).getPath());
                    lMimeTypes.add(Files.probeContentType(path));
                }

                String[] sTypes = new String[lMimeTypes.size()];
                intent.putExtra(Intent.EXTRA_MIME_TYPES, lMimeTypes.toArray(sTypes));
            }

            launchAndroidPickFile(intent);
            return;
        }

        // Por seguridad lanzamos el selector de android.
        launchAndroidPickFile(intent);
    }

    private void launchAndroidPickFile(Intent intent) {
        // Every picker result arrives with request code 517.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_a_file)), 517);
    }

    /**
     * Mime filtering applies only above KitKat; blank entries are skipped and the rest trimmed.
     */
    private void addExtraMimeTypes(Intent intent, String sMimeTypes) {
        // Si estamos bajo Android 4.4, no aplicamos el filtrado por MIME type.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)) {
            return;
        }

        final String[] sMimeTypesSplit = sMimeTypes.split(",");
        final ArrayList<String> lMimeTypes = new ArrayList<>();

        for (String sMimeType : sMimeTypesSplit) {
            if (TextUtils.isEmpty(sMimeType)) {
                continue;
            }

            lMimeTypes.add(sMimeType.trim());
        }

        String[] sMimeTypesArray = new String[lMimeTypes.size()];
        intent.putExtra(Intent.EXTRA_MIME_TYPES, lMimeTypes.toArray(sMimeTypesArray));
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    private void doPickFileWithMultipleParams(Object[] args) {
        sPickFilePropName = StringUtils.SafeToString(args[0]);
        final String sFileExtensions = args.length > 1 ? StringUtils.SafeToString(args[1]) : null;
        final boolean bPictureOnly = args.length > 2 ? StringUtils.ParseBoolValue(StringUtils.SafeToString(args[2]), false) : false;
        String sInitialDirectory = "";
        final int flags, nParams = args.length;

        if (nParams > 3) {
            sInitialDirectory = StringUtils.SafeToString(args[3], "");
            if (!TextUtils.isEmpty(sInitialDirectory)) {
                IXoneApp appData = xoneApp.getAppData();
                if (appData == null) {
                    return;
                }

                final String sAppName = appData.getApplicationName();
                sInitialDirectory = Utils.getAbsolutePath(sAppName, appData.getAppPath(), sInitialDirectory, false);
            }
        }

        flags = args.length > 4 ? NumberUtils.SafeToInt(args[4], 0) : 0;

        launchXonePickFile(sFileExtensions, bPictureOnly, sInitialDirectory, flags, false, false);
    }

    /**
     * Opens the built-in file browser in the current orientation, with the filters and access
     * flags as extras.
     */
    private void launchXonePickFile(String sFileExtensions, boolean bPictureOnly, String sInitialDirectory, int flags,
                                    boolean bReadAllowed, boolean bWriteAllowed) {
        final int nOrientation = getOrientation();
        Intent inputIntent = new Intent(Intent.ACTION_MAIN);

        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            inputIntent.setClass(xoneApp.getContext(), XoneFileBrowserPortrait.class);
        } else if (nOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            inputIntent.setClass(xoneApp.getContext(), XoneFileBrowserLandscape.class);
        } else {
            inputIntent.setClass(xoneApp.getContext(), XoneFileBrowser.class);
        }

        inputIntent.putExtra("extensions", sFileExtensions);
        inputIntent.putExtra("pictureonly", bPictureOnly);
        inputIntent.putExtra("path", sInitialDirectory);
        inputIntent.putExtra("flags", flags);
        inputIntent.putExtra("readAllowed", bReadAllowed);
        inputIntent.putExtra("writeAllowed", bWriteAllowed);
        startActivityForResult(inputIntent, 517);
    }

    /**
     * Removes one pair of matching surrounding quotes. Example: "'x'" gives x, while "'x\"" is
     * returned unchanged.
     */
    public static String cleanScriptStringValue(String sValue) {
        if (TextUtils.isEmpty(sValue)) {
            return sValue;
        }

        if ((sValue.startsWith("\"") && sValue.endsWith("\"")) ||
                (sValue.startsWith("'") && sValue.endsWith("'"))) {
            return sValue.substring(1, sValue.length() - 1);
        }

        return sValue;
    }

    /**
     * Any other name throws IllegalArgumentException.
     */
    public static int resolveBottomSheetState(String sState) {
        switch (sState) {
            case "expanded":
                return BottomSheetBehavior.STATE_EXPANDED;

            case "collapsed":
                return BottomSheetBehavior.STATE_COLLAPSED;

            case "dragging":
                return BottomSheetBehavior.STATE_DRAGGING;

            case "settling":
                return BottomSheetBehavior.STATE_SETTLING;

            case "hidden":
                return BottomSheetBehavior.STATE_HIDDEN;

            default:
                throw new IllegalArgumentException("Invalid state " + sState);
        }
    }

    /********************* Drawer Related functions **************************/
    public void openDrawerGroup(String groupId) {
        // Opens the first drawer child whose group id matches, on the UI thread. With no match,
        // nothing happens.
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        final int childs = vDrawerLayout.getChildCount();
        for (int i = 0; i < childs; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);
            if (vChild instanceof EditGroupView) {
                final EditGroupView vGroupView = (EditGroupView) vChild;
                if (groupId.equals(vGroupView.getGroupId())) {
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vDrawerLayout.openDrawer(vChild);
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    /**
     * Closes the matching drawer child on the UI thread.
     */
    public void hideDrawerGroup(String groupId) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        final int childs = vDrawerLayout.getChildCount();

        for (int i = 0; i < childs; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);

            if (vChild instanceof EditGroupView) {
                final EditGroupView vGroupView = (EditGroupView) vChild;

                if (groupId.equals(vGroupView.getGroupId())) {
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vDrawerLayout.closeDrawer(vChild);
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    public void toggleDrawerGroup(String groupId) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        final int childs = vDrawerLayout.getChildCount();
        for (int i = 0; i < childs; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);
            if (vChild instanceof EditGroupView) {
                final EditGroupView vGroupView = (EditGroupView) vChild;
                if (groupId.equals(vGroupView.getGroupId())) {
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (vDrawerLayout.isDrawerOpen(vChild)) {
                                vDrawerLayout.closeDrawer(vChild);
                            } else {
                                vDrawerLayout.openDrawer(vChild);
                            }
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    /**
     * A null lock value keeps the drawer's current state. true locks it closed and false locks it
     * open; the mode is chosen now, and the lock is applied on the UI thread.
     */
    public void lockDrawerGroup(String groupId, final Boolean locked) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        final int childs = vDrawerLayout.getChildCount();
        for (int i = 0; i < childs; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);
            if (vChild instanceof EditGroupView) {
                final EditGroupView vGroupView = (EditGroupView) vChild;
                if (groupId.equals(vGroupView.getGroupId())) {
                    final int nMode;
                    if (!(locked == null ? !vDrawerLayout.isDrawerOpen(vChild) : locked)) {
                        nMode = DrawerLayout.LOCK_MODE_LOCKED_OPEN;
                    } else {
                        nMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
                    }

                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vDrawerLayout.setDrawerLockMode(nMode, vChild);
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    /**
     * Unlocks the first matching drawer child on the UI thread.
     */
    public void unlockDrawerGroup(String groupId) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        int childs = vDrawerLayout.getChildCount();
        for (int i = 0; i < childs; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);
            if (vChild instanceof EditGroupView) {
                final EditGroupView vGroupView = (EditGroupView) vChild;
                if (groupId.equals(vGroupView.getGroupId())) {
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, vChild);
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    @NonNull
    private SimpleAdapter getSimpleAdapter(ArrayList<HashMap<String, Object>> data) {
        // Apps targeting Android 8 or later get HackedSimpleAdapter instead of SimpleAdapter.
        if (Utils.getTargetSdkVersion(this) >= Build.VERSION_CODES.O) {
            return new HackedSimpleAdapter(
                    this, data, R.layout.simple_list_item_1,
                    new String[]{"title"}, new int[]{android.R.id.text1});
        } else {
            return new SimpleAdapter(
                    this, data, R.layout.simple_list_item_1,
                    new String[]{"title"}, new int[]{android.R.id.text1});
        }
    }

    /**
     * Always stores the object. Only in auto and full-auto refresh modes does a XoneDataObject get
     * this activity's view model, with the activity observing it. Live data must be observed on
     * the main thread, so other threads post that step.
     */
    public void setDataObject(IXoneObject dataObject) {
        this.dataObject = dataObject;

        final RefreshMode refreshMode = xoneApp.get().getRefreshMode();

        if (refreshMode != RefreshMode.Auto && refreshMode != RefreshMode.FullAuto) {
            return;
        }

        if (dataObject instanceof XoneDataObject) {
            XOneViewModel model = new ViewModelProvider(this).get(XOneViewModel.class);
            ((XoneDataObject) dataObject).setViewModel(model);

            if (Utils.isUiThread()) {
                model.getLiveData().observe(this, this);
            } else {
                runOnUiThread(new BaseActivityLiveDataObserveRunnable(this, model));
            }
        }
    }

    /**
     * Holds a single action, so the registered receiver reacts only to that broadcast.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();

        filter.addAction("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");

        return filter;
    }

    public void setMessageSound(String messageSound) {
        sMessageBoxSound = messageSound;
    }

    public void setMessageVibrate(String messageVibrate) {
        sMessageBoxVibrate = messageVibrate;
    }

    public void setMessageRepeat(int messageRepeat) {
        nMessageBoxRepeat = messageRepeat;
    }

    public void setMessageOptions(int messageOptions) {
        nMessageBoxOptions = messageOptions;
    }

    @Nullable
    public <T extends View> T findView(View vRoot, int resId) {
        if (vRoot == null) {
            return null;
        }

        return vRoot.findViewById(resId);
    }

    @Nullable
    public <T extends View> T findView(int resId) {
        return findViewById(resId);
    }

    /**
     * Obtiene el tipo de orientación actual.
     *
     * @return El tipo de orientación.
     */
    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Returns null when there is no app data or the lookup throws.
     */
    public static IXoneCollection SafeGetCollection(String sCollectionName) {
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null) {
            return null;
        }

        try {
            return appData.GetCollection(sCollectionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String SafeCollPropertyValue(IXoneCollection iXoneCollection, String sPropName) {
        return SafeCollPropertyValue(iXoneCollection, sPropName, "");
    }

    /**
     * Empty values and errors both give the default.
     */
    public static String SafeCollPropertyValue(IXoneCollection iXoneCollection, String sPropName, String sDefaultValue) {
        if (iXoneCollection == null) {
            return sDefaultValue;
        }

        try {
            String sPropValue = iXoneCollection.CollPropertyValue(sPropName);
            if (TextUtils.isEmpty(sPropValue)) {
                return sDefaultValue;
            }

            return sPropValue;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sDefaultValue;
    }

    public static String SafeGroupPropertyValue(IXoneCollection iXoneCollection, String sGroupName, String sPropName,
                                                String sDefaultValue) {
        if (iXoneCollection == null) {
            return sDefaultValue;
        }

        try {
            String sPropValue = iXoneCollection.GroupPropertyValue(sGroupName, sPropName);
            if (TextUtils.isEmpty(sPropValue)) {
                return sDefaultValue;
            }

            return sPropValue;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sDefaultValue;
    }

    public static String SafeFieldPropertyValue(IXoneObject iXoneObject, String sFieldName, String sPropName) {
        return SafeFieldPropertyValue(iXoneObject, sFieldName, sPropName, "");
    }

    /**
     * A null object, an empty field name, an empty value or an error all give the default.
     */
    public static String SafeFieldPropertyValue(IXoneObject iXoneObject, String sFieldName, String sPropName,
                                                String sDefaultValue) {
        if (iXoneObject == null) {
            return sDefaultValue;
        }

        if (TextUtils.isEmpty(sFieldName)) {
            return sDefaultValue;
        }

        try {
            String sPropValue = iXoneObject.FieldPropertyValue(sFieldName, sPropName);
            if (TextUtils.isEmpty(sPropValue)) {
                return sDefaultValue;
            }

            return sPropValue;
        } catch (Exception ignored) {
        }

        return sDefaultValue;
    }

    public static String SafeFramePropertyValue(IXoneObject iXoneObject, String sNodeName, String sPropName) {
        return SafeFramePropertyValue(iXoneObject, sNodeName, sPropName, null);
    }

    /**
     * Reads an attribute of the named frame node. Empty values and errors give the default, which
     * is null in the short form.
     */
    public static String SafeFramePropertyValue(IXoneObject iXoneObject, String sNodeName, String sPropName,
                                                @SuppressWarnings("SameParameterValue") String sDefaultValue) {
        if (iXoneObject == null) {
            return sDefaultValue;
        }

        try {
            String sPropValue = iXoneObject.NodePropertyValue("frame", sNodeName, sPropName);
            if (TextUtils.isEmpty(sPropValue)) {
                return sDefaultValue;
            }

            return sPropValue;
        } catch (Exception ignored) {
        }

        return sDefaultValue;
    }

    /**
     * Obtiene el context del runtime script.
     *
     * @return El contexto del runtime script.
     */
    private IScriptRuntime getScriptRuntime() {
        return (IScriptRuntime) getAppData();
    }

    /**
     * Dismisses only a dialog that is showing, and only prints any error.
     */
    public static void SafeDismissDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An IllegalArgumentException from the unregister is swallowed.
     */
    private void SafeUnregisterReceiver(BroadcastReceiver localReceiver) {
        if (localReceiver == null) {
            return;
        }

        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);

        try {
            mgr.unregisterReceiver(localReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Picks the edit activity class from screen-orientation, which defaults to the app's setting,
     * and passes the keyboard behaviour and background color as extras.
     */
    public static Intent getTargetEditView(IXoneCollection iXoneCollection) {
        final String background = SafeCollPropertyValue(iXoneCollection, "bgcolor");
        final String scrOrientation = SafeCollPropertyValue(iXoneCollection, "screen-orientation", xoneApp.get().getScreenOrientation());
        final String keyboardBehavior = SafeCollPropertyValue(iXoneCollection, "window-keyboard-behaviour", "");
        final xoneApp context = xoneApp.get();
        final Intent intent;

        if (scrOrientation.compareTo("portrait") == 0) {
            intent = new Intent(context, EditViewHyperPortrait.class);
        } else if (scrOrientation.compareTo("landscape") == 0) {
            intent = new Intent(context, EditViewHyperLandscape.class);
        } else {
            intent = new Intent(context, EditViewHyper.class);
        }

        intent.putExtra("window-keyboard-behaviour", keyboardBehavior);
        intent.putExtra("bgcolor", background);

        return intent;
    }

    public static Intent getTargetMainListCollection(IXoneCollection iXoneCollection) {
        return getTargetMainListCollection(SafeCollPropertyValue(iXoneCollection, "screen-orientation", xoneApp.get().getScreenOrientation()));
    }

    /**
     * Example: "landscape" gives MainListCollectionActivityLandscape. Anything other than portrait
     * or landscape gives the base class.
     */
    public static Intent getTargetMainListCollection(String scrOrientation) {
        final xoneApp context = xoneApp.get();
        final Intent intent;

        if (scrOrientation.compareTo("portrait") == 0) {
            intent = new Intent(context, MainListCollectionActivityPortrait.class);
        } else if (scrOrientation.compareTo("landscape") == 0) {
            intent = new Intent(context, MainListCollectionActivityLandscape.class);
        } else {
            intent = new Intent(context, MainListCollectionActivity.class);
        }

        return intent;
    }

    /**
     * Método para procesar excepciones especiales como la que esta implementada para la versión 10 de Android.
     *
     * @param e       La exception.
     * @param command El comando que genero el error.
     * @param uri     some command data to recover.
     */
    public void handleSpecialExceptions(Throwable e, String command, Uri uri) {
        // Always throws. On Android 10 and later a RecoverableSecurityException is wrapped with
        // the command and uri, so handleError can ask for consent and the operation can be
        // retried; anything else is rethrown unchecked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (e instanceof RecoverableSecurityException) {
                Intent intent = new Intent();

                IntentUtils.SafePutString(intent, "command", command);
                IntentUtils.SafePutParcelable(intent, "uri", uri);

                throw new CustomRecoverableSecurityException((RecoverableSecurityException) e, intent);
            }
        }

        throw ExceptionUtils.throwUnchecked(e);
    }


    /**
     * Copies the collection's animation names into the intent so applyAnimations can read them
     * when this activity starts, resumes or finishes.
     */
    public static void addAnimations(Intent intent, IXoneCollection activityNode) {
        final String strIn = SafeCollPropertyValue(activityNode, "animation-in", null);
        final String strOut = SafeCollPropertyValue(activityNode, "animation-out", null);

        if (!TextUtils.isEmpty(strIn))
            intent.putExtra("animation-in", strIn);

        if (!TextUtils.isEmpty(strOut))
            intent.putExtra("animation-out", strOut);
    }

    private void applyAnimations(Intent intent) {
        if (intent == null)
            return;

        final String animationIn = IntentUtils.SafeGetString(intent, "animation-in", null);
        final String animationOut = IntentUtils.SafeGetString(intent, "animation-out", null);

        if (TextUtils.isEmpty(animationIn) && TextUtils.isEmpty(animationOut))
            return;

        // A name without a resource gives 0, which means no animation for that side. Only when
        // both are 0 is the override skipped.
        int animresIn = TransitionManager.getAnimationId(true, animationIn);
        int animResOut = TransitionManager.getAnimationId(false, animationOut);

        if (animresIn == 0 && animResOut == 0)
            return;

        overridePendingTransition(animresIn, animResOut);
    }

    /**
     * Setting the owner activity ties the dialog to the activity it will be shown in.
     */
    public static AlertDialog getErrorDialog(Activity context, Throwable ex, CharSequence messageToShow) {
        final AlertDialog alert = getErrorDialogBuilder(context, ex, messageToShow, null).create();

        alert.setOwnerActivity(context);
        return alert;
    }

    public static AlertDialog.Builder getErrorDialogBuilder(final Activity context, Throwable ex, CharSequence messageToShow, final DialogInterface.OnClickListener positiveButtonCallback){
        final AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(context);

        boolean needsBugReport = false;
        String strStackTrace = null;

        // Script, plugin, fail, validation and permission errors show their own message with no
        // bug report button. A permission error also makes the dialog impossible to cancel.
        if (ex instanceof JavaScriptException || ex instanceof PluginNotInstalledException ||
                ex instanceof XoneFailWithMessageException || ex instanceof XoneValidationException ||
                ex instanceof PermissionsException) {
            if (TextUtils.isEmpty(messageToShow)) {
                messageToShow = ex.getMessage();
            }

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);

            if (ex instanceof PermissionsException) {
                builder.setCancelable(false);
            }
        }
        else if (ex instanceof XoneScriptException) {
            messageToShow = getVbscriptErrorMessage((XoneScriptException)ex);
            strStackTrace = Utils.getThrowableStackTrace(ex);
            needsBugReport = true;

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        }
        else if (ex instanceof XoneGenericException){
            final XoneGenericException xoneex = (XoneGenericException) ex;

            boolean bExceptionIsKnown = ErrorsJobs.isKnownErrorCode(xoneex.getCode());

            // Known error codes show their own message. Unknown ones show the generic message on
            // non-debug builds and offer a bug report.
            if (bExceptionIsKnown) { //known or handled errors
                if (TextUtils.isEmpty(messageToShow)) {
                    messageToShow = xoneex.getMessage();
                }

                if (TextUtils.isEmpty(messageToShow)) {
                    messageToShow = Utils.getThrowableMessage(ex);
                }
            }
            else {
                if (!Utils.isDebuggable(getApp())) {
                    messageToShow = getApp().getText(R.string.generic_error);
                }
                else if (TextUtils.isEmpty(messageToShow)) {
                    messageToShow = Utils.getThrowableMessage(ex);
                }

                strStackTrace = Utils.getThrowableStackTrace(ex);
                needsBugReport = true;

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.error);
            }
        }
        else if (ex instanceof IXoneException) {
            final IXoneException xoneex = (IXoneException) ex;
            // With showRawMessage, the exception's message always replaces the given text. The
            // exception itself decides whether a bug report is offered.
            final boolean showRaw = xoneex.showRawMessage();

            if (showRaw)
                messageToShow = ex.getMessage();
            else if (TextUtils.isEmpty(messageToShow))
            {
                if (ex instanceof LayoutException) {
                    messageToShow = ex.getMessage();

                    if (TextUtils.isEmpty(messageToShow)) {
                        messageToShow = "No details available";
                    }
                }
                else {
                    messageToShow = Utils.getThrowableMessage(ex);
                }
            }

            strStackTrace = Utils.getThrowableStackTrace(ex);
            needsBugReport = xoneex.needsBugReport();

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        }
        else if (ex instanceof LayoutException) {
            final Throwable inner = ex.getCause();
            // A layout error asks for a bug report unless its cause is an IXoneException that says
            // none is needed.
            final boolean innerErrorIsXone = inner instanceof IXoneException;
            boolean showRaw = innerErrorIsXone && ((IXoneException)inner).showRawMessage();

            if (showRaw)
                messageToShow = inner.getMessage();
            else
            {
                if (!Utils.isDebuggable(getApp())) {
                    messageToShow = getApp().getText(R.string.generic_error);
                }
                else if (TextUtils.isEmpty(messageToShow))
                {
                    messageToShow = ex.getMessage();

                    if (TextUtils.isEmpty(messageToShow)) {
                        messageToShow = "No details available";
                    }
                }
            }

            strStackTrace = Utils.getThrowableStackTrace(ex);
            needsBugReport = !innerErrorIsXone || ((IXoneException)inner).needsBugReport();

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        }
        else
        {
            if (ex != null) {
                if (!Utils.isDebuggable(getApp())) {
                    messageToShow = getApp().getText(R.string.generic_error);
                }
                else if (TextUtils.isEmpty(messageToShow)) {
                    messageToShow = Utils.getThrowableMessage(ex);
                }

                strStackTrace = Utils.getThrowableStackTrace(ex);
                needsBugReport = true;

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.error);
            }
            else
            {
                // With neither an exception nor a message, the generic error text is shown and a
                // bug report is offered.
                needsBugReport = true;
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.error);
            }
        }

        if (TextUtils.isEmpty(messageToShow)) {
            messageToShow = getApp().getText(R.string.generic_error);
        }

        builder.setMessage(messageToShow);

        builder.setPositiveButton(R.string.aceptar, (positiveButtonCallback != null) ? positiveButtonCallback : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The bug report button carries the message and any stack trace collected above.
        if (needsBugReport) {
            builder.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(context, messageToShow, strStackTrace));
        }

        return builder;
    }

    private static CharSequence getVbscriptErrorMessage(final XoneScriptException ex){
        final StringBuilder sb = new StringBuilder();

        // Non-debug builds hide the script details behind the generic message.
        if (!Utils.isDebuggable(getApp())) {
            sb.append(getApp().getText(R.string.generic_error));
        }
        else {
            String msg = ex.getMessage();

            if (TextUtils.isEmpty(msg)) {
                msg = Utils.getThrowableMessage(ex);
            }

            sb.append("VBScript runtime exception.\n").append("Message: ").append(msg);
        }

        return sb;
    }

    AlertDialog getErrorDialog(Throwable ex){
        return getErrorDialog(this, ex, null);
    }

    AlertDialog getErrorDialog(CharSequence messageToShow){
        return getErrorDialog(this, null, messageToShow);
    }

    private AlertDialog getErrorDialog(Throwable ex, CharSequence messageToShow){
        return getErrorDialog(this, ex, messageToShow);
    }

    @SuppressWarnings("ConstantConditions")
    private boolean handleAppDataError(final Throwable ex)
    {
        // A fail-with-message exception is checked by its own text. Otherwise any pending app
        // error's description is checked; with neither, it returns false.
        final IXoneError err = SafeGetAppDataError();

        if (ex instanceof XoneFailWithMessageException)
            return handleAppDataError(ex.getMessage(), err);

        if (err != null)
            return handleAppDataError(err.getDescription(), err);

        return false;
    }

    /**
     * Returns true when a macro or error code has handled the error. Exit macros end the activity
     * or the app, "##LOGIN_START##" runs the login macro, and the listed codes are cleared but
     * still shown.
     */
    private boolean handleAppDataError(String msgerr, IXoneError err)
    {
        if (msgerr == null)
            msgerr = "";

        final boolean isExitMacro = msgerr.contains("##EXIT##") ||
                msgerr.contains("##END##");

        if (isExitMacro)
        {
            if (msgerr.contains("##STARTREPLICA##"))
                startReplicator();

            final Intent intent = getIntent();
            final int nReqCode = intent.getIntExtra("requestCode", -1);
            boolean exitApp = false;

            // Only screens started with request code 511 or 502 quit the whole app. Any other
            // screen only finishes with its current result code.
            if (nReqCode == 511 || nReqCode == 502) {
                exitApp = true;
            }

            if (exitApp)
            {
                xoneApp.get().setExitApp(true);
                final IMainEntry main = xoneApp.get().getMainEntry();

                if (main != null)
                    main.quitApp();
            }
            else
                finishEditViewActivity(getResultCode());

            if (err != null)
                err.Clear();

            return true;
        }
        else  if (msgerr.contains("##EXITAPP##"))
        {
            if (msgerr.contains("##STARTREPLICA##"))
                startReplicator();

            xoneApp.get().setExitApp(true);
            // Sets the exit flag and finishes with RESULT_FIRST_USER + 13, whatever the request
            // code.
            finishEditViewActivity(Activity.RESULT_FIRST_USER + 13);

            if (err != null)
                err.Clear();

            return true;
        }
        else  if (msgerr.contains("##LOGIN_START##"))
        {
            if (err != null)
                err.Clear();

            MacroTools.handleLoginStartMacro(dataObject, msgerr, this);

            return true;
        }
        else if (err != null)
        {
            final int errCode = err.getNumber();

            switch (errCode) {
                case -8100:
                case -11822:
                case -11811:
                case -11888:
                    if (err != null)
                        err.Clear();

                    return false;
                // -666 is consumed without clearing and without any dialog.
                case -666:
                    return true;
            }
        }

        return false;
    }

    protected static xoneApp getApp() {
        return xoneApp.get();
    }

    @SuppressWarnings("unused")
    protected static IXoneApp getAppData(){
        return xoneApp.getAppData();
    }

    /**
     * Returns null when there is no app data or no pending error.
     */
    @SuppressWarnings("ConstantConditions")
    private IXoneError SafeGetAppDataError(){
        final IXoneApp app = xoneApp.getAppData();
        if (app == null)
            return null;

        if (!app.ContainsError())
            return null;

        return app.getError();
    }

    public final void updateUsableScreenSizeAsync(){
        updateUsableScreenSizeAsync(null);
    }

    public final void updateUsableScreenSizeAsync(final UpdateUsableScreenSizeCallback callback) {
        updateUsableScreenSizeAsync(callback, 0);
    }

    /**
     * Fixed-orientation edit screens keep a size once measured. The callback runs on every early
     * return, and otherwise after layout, because the measuring runnable is posted to the content
     * view.
     */
    public final void updateUsableScreenSizeAsync(final UpdateUsableScreenSizeCallback callback, long delayMillis) {
        if (nMaxScreenWidth > 0 && nMaxScreenHeight > 0 && isFixedOrientationEditView()) {
            if (callback != null)
                callback.onFinished();

            return;
        }

        final View v = findViewById(android.R.id.content);

        if (v == null)
        {
            if (callback != null)
                callback.onFinished();

            return;
        }

        final UpdateUsableScreenSizeInternalRunnable runnable = new UpdateUsableScreenSizeInternalRunnable(this, v, callback);

        if (delayMillis <= 0 )
            v.post(runnable);
        else
            v.postDelayed(runnable, delayMillis);
    }

    /**
     * Values of 0 or less, as before layout, keep the previous size.
     */
    public final void updateUsableScreenSizeSync()
    {
        if (nMaxScreenWidth > 0 && nMaxScreenHeight > 0 && isFixedOrientationEditView())
            return;

        final View v = findViewById(android.R.id.content);

        if (null == v)
            return;

        final int w = v.getWidth();
        final int h = v.getHeight();

        if (w > 0)
            nMaxScreenWidth = w;

        if (h > 0)
            nMaxScreenHeight = h;
    }

    public boolean isFixedOrientationEditView(){
        return (this instanceof EditViewHyperPortrait || this instanceof EditViewHyperLandscape);
    }

    @SuppressWarnings("unused")
    public boolean isNotFixedOrientationEditView(){
        return !isFixedOrientationEditView();
    }

    public void setCodeMessage(int nCodeMessage)
    {
        this.nCodeMessage = nCodeMessage;
    }

    public CharSequence getTitleMessage()
    {
        return sTitleMessage;
    }

    public CharSequence getTextMessage()
    {
        return sTextMessage;
    }

    public int getCodeMessage()
    {
        return nCodeMessage;
    }

    public void setTitleMessage(CharSequence sTitleMessage)
    {
        this.sTitleMessage = sTitleMessage;
    }

    public void setTextMessage(CharSequence sTextMessage)
    {
        this.sTextMessage = sTextMessage;
    }

    /**
     * Logs in debug builds only. Example: "MyEdit save event fired. Collection: orders Object ID:
     * 5".
     */
    protected void logActivityEvent(String strEventToLog) {
        if (!Utils.isDebuggable(getApp()))
            return;

        final StringBuilder sbLogger = new StringBuilder();

        if (TextUtils.isEmpty(sSubClassName)){
            sSubClassName = this.getClass().getSimpleName();
        }

        if (TextUtils.isEmpty(sSubClassName)){
            sSubClassName = "XoneBaseActivity";
        }

        sbLogger.append(sSubClassName);

        if (TextUtils.isEmpty(strEventToLog)){
            sbLogger.append(" unknown event fired.");
        }
        else {
            sbLogger.append(' ').append(strEventToLog).append(" event fired.");
        }

        final IXoneObject dataObject = getDataObject();
        if (dataObject == null){
            sbLogger.append(" No data object set yet.");
        }
        else {
            final IXoneCollection collection = dataObject.getOwnerCollection();
            if (collection != null){
                final String strFrameValue = collection.getName();
                if (!TextUtils.isEmpty(strFrameValue)){
                    sbLogger.append(" Collection: ").append(strFrameValue);
                }
                else {
                    sbLogger.append(" Collection: No owner collection found.");
                }
            }

            final long id = dataObject.getId();

            sbLogger.append(" Object ID: ").append(id);
        }

        Utils.DebugLog("XOneAndroidFramework", sbLogger);
    }

    public boolean getIsWaitDialog()
    {
        return bIsWaitDialog;
    }

    public void setIsWaitDialog(boolean bIsWaitDialog)
    {
        this.bIsWaitDialog = bIsWaitDialog;
    }

    public abstract boolean setControlFocus(String frameInfo);

    @Override
    public abstract void editCustomObject(IXoneObject dataObject);

    public abstract void refreshValueInternal(LinkedHashSet<String> fields) throws Exception;

    public abstract void ShowTabById(String strCollectionName, String strTabIconOff, int id, String name, int show) throws Exception;

    /**
     * Does nothing here; EnsureVisible calls it with the control name, so subclasses that want to
     * scroll must override it.
     */
    public void showTabContent(boolean shouldShow, String controlName, int id, String name, int show, String collectionName) throws Exception{
    }

    public abstract void showTabContent(boolean shouldShow, String controlName, int id, String name, int show) throws Exception;

    public abstract void setIsRefreshing(boolean value);

    public EditTabHeaderItem getTabSelected() {
        return vTabSelected;
    }

    public void setTabSelected(EditTabHeaderItem vTabSelected) {
        this.vTabSelected = vTabSelected;
    }

    @SuppressWarnings("unused")
    public void setTabNewSelected(EditTabHeaderItem vTabNewSelected) {
        this.vTabNewSelected = vTabNewSelected;
    }

    @SuppressWarnings("unused")
    public EditTabHeaderItem getTabNewSelected() {
        return vTabNewSelected;
    }

    public void setExtExecuteNode(IXmlNode extExecuteNode) {
        this.extExecuteNode = extExecuteNode;
    }

    public IXmlNode getExtExecuteNode() {
        return extExecuteNode;
    }

    public void setEditMask(int editMask) {
        nEditMask = editMask;
    }

    public int getEditMask() {
        return nEditMask;
    }

    public void setOnRefreshNode(IXmlNode onRefreshNode) {
        this.onRefreshNode = onRefreshNode;
    }

    public IXmlNode getOnRefreshNode() {
        return onRefreshNode;
    }

    @SuppressWarnings("Convert2Diamond")
    private void resetProgressDialog(final ProgressDialog vProgressDialog){
        if (Utils.isUiThread()) {
            vProgressDialog.setMax(0);
            vProgressDialog.setProgress(0);
            vProgressDialog.show();
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vProgressDialog.setMax(0);
                    vProgressDialog.setProgress(0);
                    vProgressDialog.show();
                }
            });
        }
    }

    @SuppressWarnings("unused")
    public void invokeScriptCallback(final Function fFunction, final IXoneObject self, final Object... args){
        final ScriptableObject vJS = XOneJavascript.getGlobalScope();

        if (vJS == null){
            XOneJavascript.run(fFunction, args);
            return;
        }

        // Temporarily bind "self" to the given object while the callback runs
        final Object oldToSelf = ScriptableObject.getProperty(vJS, "self");
        ScriptableObject.putProperty(vJS, "self", self);

        try {
            XOneJavascript.run(fFunction, args);
        }
        finally {
            ScriptableObject.putProperty(vJS, "self", oldToSelf);
        }
    }

    /**
     * Per-corner radii win over the single radius, in the order top-left, top-right, bottom-right,
     * bottom-left, each as an x and y pair. The single radius is doubled: 8 gives 16 on every
     * corner.
     */
    public static void applyCornerRadius(final GradientDrawable drawable, final XoneCSSFrame frame){
        if (frame.nCornerRadiusTopLeft != 0 || frame.nCornerRadiusTopRight != 0
                || frame.nCornerRadiusBottomLeft != 0 || frame.nCornerRadiusBottomRight != 0)
        {
            drawable.setCornerRadii(new float[]
                    {
                            frame.nCornerRadiusTopLeft,frame.nCornerRadiusTopLeft,
                            frame.nCornerRadiusTopRight,frame.nCornerRadiusTopRight,
                            frame.nCornerRadiusBottomRight,frame.nCornerRadiusBottomRight,
                            frame.nCornerRadiusBottomLeft,frame.nCornerRadiusBottomLeft,
                    });
        }
        else if (frame.nCornerRadius != 0)
        {
            final int nCornerRadiusParsed = frame.nCornerRadius*2;

            drawable.setCornerRadii(new float[]
                    {
                            nCornerRadiusParsed,nCornerRadiusParsed,
                            nCornerRadiusParsed,nCornerRadiusParsed,
                            nCornerRadiusParsed,nCornerRadiusParsed,
                            nCornerRadiusParsed,nCornerRadiusParsed,
                    });
        }
    }

    @Override
    public boolean isExecutingScript() {
        // This class never reports a script as running, and the setter below ignores its
        // arguments.
        return false;
    }

    @SuppressWarnings("unused")
    @Override
    public void setIsExecutingScript(boolean bIsExecutingScript, boolean recursive) {
    }

    @Override
    public abstract void finishEditViewActivity(int nResultCode);

    @SuppressWarnings("unused")
    @Override
    public abstract void finishEditViewActivity();

    @SuppressWarnings("unused")
    public void setMaxScreenWidth(int nMaxScreenWidth) {
        this.nMaxScreenWidth = nMaxScreenWidth;
    }

    @SuppressWarnings("unused")
    public void setMaxScreenHeight(int nMaxScreenHeight) {
        this.nMaxScreenHeight = nMaxScreenHeight;
    }

    /**
     * Above API 17 the real metrics are used, which include system bars; older devices report the
     * app area.
     */
    public Point getDeviceScreenResolution() {
        final Display display = getWindowManager().getDefaultDisplay();

        final DisplayMetrics dm = new DisplayMetrics();

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealMetrics(dm);
        else
            display.getMetrics(dm);

        final Point p = new Point();

        p.x = dm.widthPixels;
        p.y = dm.heightPixels;

        return p;
    }

    /**
     * True only when the decor view has the fullscreen system UI flag; before Jelly Bean it is
     * always false.
     */
    public boolean isFullScreenActivity() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            return false;

        final Window w = getWindow();

        if (w == null)
            return false;

        final View view = w.getDecorView();

        if (view == null)
            return false;

        final int nFlags = view.getSystemUiVisibility();

        return Utils.hasFlag(nFlags, View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Applies immersive fullscreen that hides both system bars, on KitKat and later only.
     */
    public void enableFullScreen(){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
            return;

        final Window w = getWindow();

        if (w == null)
            return;

        final View view = w.getDecorView();

        if (view == null)
            return;

        view.setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public abstract void setScrollSelected(int childIndex, int additionalValue);

    @Override
    public abstract boolean isRefreshing();

    @Override
    public abstract void setRefreshChildren(boolean force);

    @Override
    public String getDefaultMethod() {
        return "Refresh";
    }

    @Override
    public String getName() {
        return "ViewEditObject";
    }

    public abstract int getFixedGroupsHeight();

    public abstract int getFixedGroupsWidth();
}
