/*
 * Acts as the launcher activity that picks an installed app, loads it, logs the user in and then
 * opens either the configured entry-point collection or a menu wizard. onCreate resolves the app
 * name from intent extras, the last executed app, or the first folder holding a license file. It
 * then either installs the app from assets (when the bundled mappings checksum differs from the
 * installed one) or hands the launch to the MainEntryHandler queue, which leads to
 * continueOnCreate. Loading, login and the entry point run as child activities whose outcomes
 * return through onActivityResult by request code. Shared state lives in the xoneApp singleton
 * (appData, bLoadAppFinished, bLoginFinished, the load task); onDestroy and finishApp reset it and
 * stop services.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.framework.activities.EditViewHyperLandscape;
import com.pelvera.android.framework.activities.EditViewHyperPortrait;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.MainCalendarViewActivity;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.CreateAppFromAssetsAsyncTask;
import com.pelvera.android.framework.asynctasks.LoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.NormalLoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.SilentLoadAppAsyncTask;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.features.MediaRecorderManager;
import com.pelvera.android.framework.features.TextToSpeechManager;
import com.pelvera.android.framework.handlers.MainEntryHandler;
import com.pelvera.android.framework.jobs.MaintenanceJob;
import com.pelvera.android.framework.listeners.LocalLoginOnClickListener;
import com.pelvera.android.framework.listeners.MainEntryShowInfoMessageOnClick;
import com.pelvera.android.framework.listeners.OnOneOffItemClickListener;
import com.pelvera.android.framework.listeners.OnSendLogPositiveButtonClicked;
import com.pelvera.android.framework.menus.VerticalListView;
import com.pelvera.android.framework.menus.VerticalWizardView;
import com.pelvera.android.framework.notifications.XOneNotificationManager;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.framework.runnables.DoLoginProcessRunnable;
import com.pelvera.android.framework.runnables.MainEntryFinishActivityRunnable;
import com.pelvera.android.framework.runnables.MainEntryShowMessageBoxRunnable;
import com.pelvera.android.framework.runnables.SendQuitAppMessageRunnable;
import com.pelvera.android.framework.runnables.ShowNoAppInstalledRunnable;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.android.utils.XOne;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.JavaScriptException;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Extends ActivityGroup so the optional bottom panel can host an activity inside a TabHost through
 * getLocalActivityManager(). Most flows end in startActivityForResult with request codes 500, 502,
 * 503, 509, 510 or 511, which onActivityResult switches on.
 */
public class mainEntry extends ActivityGroup implements IMainEntry
{
	/**
	 * Request code for the mandatory permission tasks built by doLoginProcess and initEntryPoint;
	 * onRequestPermissionsResult uses it to find the pending task in lstPermissionsRequestTasks.
	 */
	private static final int REQUEST_CODE_PERMISSIONS = 7000;
	/**
	 * Request code for the external-storage task built by requestExternalStoragePermission before
	 * an app is installed from assets.
	 */
	public static final int REQUEST_CODE_PERMISSIONS_ASSETS_APP = 7001;
	/**
	 * Dialog ids passed to onCreateDialog; LOGIN_DIALOG is also passed to dismissDialog and
	 * removeDialog, and 2024 is handled there as the installing-from-assets progress dialog.
	 */
	private static final int PROGRESS_DIALOG = 1;

	public static final int LOGIN_DIALOG  = 2;

	public static final int INIT_ENTRY_POINT  = 4;

	/**
	 * Sent as msg.what with the wizard selection in arg2 after the menu mode is toggled, so the
	 * rebuilt wizard can return to the item that was selected.
	 */
	public static final int MOVE_TO_SELECTED_MENU  = 5;

	public static final int CHECKING_LIVE_SERVER = 6;

	/**
	 * Created with this activity at construction; continueOnCreate and doOnCreate register it on
	 * xoneApp, and onDestroy drains its queue and sets it to null.
	 */
	MainEntryHandler handler = new MainEntryHandler(this);

	/**
	 * Built lazily by onCreateDialog(LOGIN_DIALOG); continueOnCreate checks it before dismissing
	 * the login dialog so dismissDialog is called only after the dialog has been created at least
	 * once.
	 */
	AlertDialog vLoginDialog;
	private ProgressDialog vInstallingFromAssetsDialog;

	/**
	 * Holds the most recently built error dialog; getErrorDialog and handleError(CharSequence)
	 * dismiss the previous one before replacing it, so at most one tracked error dialog is
	 * showing.
	 */
	AlertDialog vErrorDialog;
	private AlertDialog vCustomUserErrorDialog;
	private AlertDialog vLoginErrorDialog;
	private AlertDialog vNoAppInstalledDialog;
	private AlertDialog vFrameworkLockedDialog;

	private MessageBoxDialog vMessageBoxDialog;

	/**
	 * Load intent deferred by continueOnCreate while a managed profile is active on a locked
	 * device; onResume starts it with request code 500 and clears it.
	 */
	private Intent loadAppIntent;
	/**
	 * Name of the running app, set by continueOnCreate or loadFromSavedInstance; used as the
	 * SharedPreferences file name and as the prefix of the "<name>##user" last-user key.
	 */
	private String sAppName;

	/**
	 * Permission tasks waiting for a system result; addOnPermissionsGrantedListener adds each task
	 * once and onRequestPermissionsResult removes it by request code.
	 */
	private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<>();

	/**
	 * Maintenance actions gathered by initAllMaintenanceData and scheduled by runMaintenanceTasks.
	 */
	private final ArrayList<MaintenanceData> lstMaintenanceData = new ArrayList<>();
	private TabHost panelTabHost;

	/**
	 * Wizard menu layout mode, either 1 or 2, persisted per app under "menu_mode" with 1 as the
	 * default.
	 */
	private int nMenusMode;

	/* Shortcut bug workaround */
	private boolean bShortcutBug;

	/* Detects whether mainEntry has been destroyed */
	private boolean bDestroyed;

	/**
	 * Login-in-progress flag; doOnCreate resets it to false and callers read it through
	 * isNotInLoginProcess.
	 */
	private boolean bIsLoginProccess;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		logActivityEvent( "onCreate", null );

		bDestroyed = false;

		// The no-title feature is requested before setContentView because window features cannot
		// be requested once content has been added.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		setContentView( R.layout.main );

		super.onCreate( savedInstanceState );

		try
		{
			/* Shortcut bug workaround */
			if ( hasShortcutBug() )
				return;

			// A recreated activity restores only the app name and UI setup from the bundle; it
			// skips the full startup path in doOnCreate.
			if ( savedInstanceState != null )
			{
				loadFromSavedInstance( savedInstanceState );

				return;
			}

			doOnCreate();
		}
		catch ( Exception e )
		{
			handleError( e );
		}
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		// Orientation changes are pushed into the app's visual conditions and the
		// ##CURRENT_ORIENTATION## macro, matching the values setGlobalMacro receives in
		// setGlobalVariables.
		final xoneApp app = xoneApp.get();
		final IXoneApp appData = xoneApp.getAppData();

		if ( appData == null )
			return;

		FragmentActivity lastEditView = app.getLastEditView();
		// When the last edit view is one of the hyper portrait or landscape views, the orientation
		// state is left untouched.
		if ( ( lastEditView instanceof EditViewHyperPortrait ) || ( lastEditView instanceof EditViewHyperLandscape ) )
			return;

		try
		{
			if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
			{
				appData.SetVisualConditions( "vertical", false );
				appData.setGlobalMacro( "##CURRENT_ORIENTATION##", "vertical" );
			}
			else
			{
				appData.SetVisualConditions( "horizontal", false );
				appData.setGlobalMacro( "##CURRENT_ORIENTATION##", "horizontal" );
			}
		}
		catch (Exception e)
		{
			handleError( e );
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		logActivityEvent( "onActivityResult", null );

		switch ( requestCode )
		{
			/* LoadAppActivity */
			case 500 :
				if ( resultCode == Activity.RESULT_OK )
				{
					// Clears the window flag with value 4 by passing a zero value under that mask,
					// then starts the login on the handler once loading has succeeded.
					getWindow().setFlags( 4, 0 );

					handler.post( new DoLoginProcessRunnable( this ) );
				}
				else
				{
					/*
					 *	The Loading process has finished, but it couldn't load the app properly, so
					 *	we must cancel the current async task if it's currently running, and change
					 *	bLoadAppFinished and bLoginFinished to false.
					 */
					xoneApp app = xoneApp.get();

					LoadAppAsyncTask task = app.getLoadAppAsyncTask();
					if ( task != null && task.getStatus() == AsyncTask.Status.RUNNING )
						task.cancel( true );

					app.bLoadAppFinished = false;
					app.bLoginFinished = false;

					// A failed load resets both completion flags so a later start goes back
					// through the load path in continueOnCreate.
					finish( "mainEntry.onActivityResult(): Request code: ACTIVITY_LOADAPP" );
				}
				break;
			/* Entry point */
			case 511 :
				// Returning from the entry point quits the app after 500 ms unless the result
				// intent sets bExcludeMainEntry to true.
				if ( !IntentUtils.SafeGetBoolean( data, "bExcludeMainEntry",  false ) )
					handler.postDelayed( new SendQuitAppMessageRunnable( this ), 500 );
				break;
			/* Update */
			case 501 :
				/*
				 * Close app when update finished
				 */
				finish( "mainEntry.onActivityResult(): Request code: ACTIVITY_UPDATE" );
				break;
			/* Login collection */
			case 502 :
				// The custom login collection started with 502 finishes this activity on result
				// 12; any other result goes to doCustomLogin, which logs in only on result 10.
				if ( resultCode == 12 )
					finish( "mainEntry.onActivityResult(): Result code: ACTIVITY_RESULT_CODE_ERROR" );
				else
					doCustomLogin( resultCode, data );
				break;
			default :
				/* App idle */
				if ( resultCode == 14 )
					sendQuitAppMessage( true );
				else if ( ( resultCode == 10 ) && ( requestCode == 503 ) )
					Utils.startReplicator( getApp(), "MainEntryActivity", null, null );
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		try
		{
			switch ( id )
			{
				case PROGRESS_DIALOG :
					dialog = new ProgressDialog( this );
					break;
				case LOGIN_DIALOG :

					// The username field is pre-filled from the last user stored under the
					// "<appname>##user" key by clickLogin or doAutoLoginProccess.
					String lastusr = Utils.getLastAppExecutedField( getApplicationContext(), sAppName + "##user", "" );

					LayoutInflater factory = LayoutInflater.from( this );
					View textEntryView = factory.inflate( R.layout.login, null );
					EditText username = (EditText)textEntryView.findViewById( R.id.username_edit );
					EditText passwd = (EditText)textEntryView.findViewById( R.id.password_edit );

					TextView tvUsername = (TextView) textEntryView.findViewById(R.id.username_view);
					TextView tvPassword = (TextView) textEntryView.findViewById(R.id.password_view);

					UiUtils.applyDialogThemeTextColor(tvUsername.getContext().getTheme(), tvUsername, tvPassword);

					username.setText( lastusr );

					AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder( this, xoneApp.get().getAppTheme() );
					builder.setIcon( R.drawable.login );
					builder.setTitle( R.string.login_title );
					builder.setView( textEntryView );
					// The login dialog is not cancelable, so it closes only through accept, which
					// logs in, or cancel, which quits and skips the logoff collection.
					builder.setCancelable( false );
					builder.setPositiveButton( R.string.aceptar, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick ( DialogInterface dialog, int whichButton )
						{
							clickLogin( dialog );
						}
					} );

					builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick ( DialogInterface dialog, int whichButton )
						{
							quitApp( true );
						}
					} );

					vLoginDialog = builder.create();

					// Pressing Enter in the password field submits the same way as the accept
					// button; it returns true so the key is not also handled by the text field.
					passwd.setOnKeyListener( new View.OnKeyListener()
					{
						@Override
						public boolean onKey ( View v, int keyCode, KeyEvent event )
						{
							if ( ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( keyCode == KeyEvent.KEYCODE_ENTER ) )
							{
								clickLogin( vLoginDialog );

								return true;
							}

							return false;
						}
					} );

					dialog = vLoginDialog;

					Window window = dialog.getWindow();
					if ( window != null )
						window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;

					break;
				/* Installing from assets dialog */
				case 2024 :
					// The installing-from-assets dialog is returned directly so it skips the catch
					// block and the shared exit below.
					return newInstallingFromAssetsDialog();
				default :
					return null;
			}

		}
		catch ( Exception e )
		{
			dialog = null;
			handleError( e );
		}

		return dialog;
	}

	@Override
	public void onBackPressed()
	{
		final IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
		{
			super.onBackPressed();
			return;
		}

		// Once the app has a user interface set, back opens the options menu instead of closing
		// the launcher; before that it behaves as the default back action.
		if ( appData.getUserInterface() == null )
		{
			super.onBackPressed();
			return;
		}

		openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );

		getMenuInflater().inflate( R.menu.mainmenu, menu );

		MenuItem item = menu.findItem( R.id.mainmenuback );
		if ( item != null )
			item.setIcon( android.R.drawable.ic_menu_directions );

		MenuItem itemQuit = menu.findItem( R.id.mainmenuquit );
		if ( itemQuit != null )
			itemQuit.setIcon( android.R.drawable.ic_menu_close_clear_cancel );

		MenuItem itemInfo = menu.findItem( R.id.mainmenuinfo );
		if ( itemInfo != null )
			itemInfo.setIcon( android.R.drawable.ic_menu_info_details );

		MenuItem itemMode = menu.findItem( R.id.mainmenumode );
		if ( itemMode != null )
		{
			// The menu item offers the other mode: in mode 1 it is titled for grid, otherwise for
			// list.
			if ( nMenusMode == 1 )
			{
				itemMode.setTitle( R.string.modegrid );
				itemMode.setIcon( android.R.drawable.ic_menu_slideshow );
			}
			else
			{
				itemMode.setTitle( R.string.modelist );
				itemMode.setIcon( android.R.drawable.ic_menu_agenda );
			}
		}

		return true;
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();

		if ( xoneApp.get().getHasInactivity() )
			xoneApp.get().setLastUserInteractionTime( Calendar.getInstance() );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registers this activity as current on every resume so xoneApp-level code targets the
		// foreground launcher.
		xoneApp.get().setCurrentActivity( this );

		if ( loadAppIntent != null )
		{
			Utils.DebugLog( "XOneAndroidFramework", "Launching saved LoadAppActivity intent" );

			startActivityForResult( loadAppIntent, 500 );

			loadAppIntent = null;
		}
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		logActivityEvent( "onSaveInstanceState", null );

		super.onSaveInstanceState( outState );

		// Only a non-empty app name is saved; loadFromSavedInstance reads it back under the same
		// "appname" key.
		if ( !TextUtils.isEmpty( sAppName ) )
			outState.putString( "appname", sAppName );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		logActivityEvent( "onRestoreInstanceState", null );

		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		logActivityEvent( "onOptionsItemSelected", null );

		try
		{
			int nID = item.getItemId();

			if ( nID == R.id.mainmenuinfo )
			{
				this.showReplicaConsole();
				return true;
			}
			if ( nID == R.id.mainmenuquit )
			{
				this.quitApp();
				return true;
			}
			else if ( nID == R.id.mainmenuback )
			{
				this.moveTaskToBack( false );
				return true;
			}
			else if ( nID == R.id.mainmenumode )
			{
				// Toggles between mode 1 and mode 2, saves the choice, then rebuilds the wizard.
				// For example, with item 3 selected, createMenuView(3) runs and
				// MOVE_TO_SELECTED_MENU is sent with arg2 = 3.
				nMenusMode = nMenusMode == 1 ? 2 : 1;

				if ( nMenusMode == 1 )
				{
					item.setTitle( R.string.modegrid );
					item.setIcon( android.R.drawable.ic_menu_slideshow );
					nMenusMode = 1;
				}
				else
				{
					item.setTitle( R.string.modelist );
					item.setIcon( android.R.drawable.ic_menu_agenda );
					nMenusMode = 2;
				}

				saveAppWizardMenuMode( sAppName, nMenusMode );

				RelativeLayout vRelLayout = (RelativeLayout)findViewById( R.id.mainview );
				if ( vRelLayout.getChildCount() > 0 )
				{
					final View view = vRelLayout.getChildAt( 0 );
					if ( view instanceof VerticalWizardView )
					{
						int nSelect = ( (VerticalWizardView)view ).getCurrentSelect();

						createMenuView( nSelect );

						Message msg = handler.obtainMessage();
						msg.what = MOVE_TO_SELECTED_MENU;
						msg.arg2 = nSelect;

						handler.sendMessage( msg );

						return true;
					}
				}

				// When no wizard view is present, the menu is rebuilt with the first item selected
				// and no move message is sent.
				createMenuView( 0 );
				return true;
			}

			return super.onOptionsItemSelected( item );
		}
		catch ( Exception e )
		{
			handleError( e );
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		logActivityEvent( "onRequestPermissionsResult", null );

		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		// The task is looked up by request code and removed, so a result whose code matches no
		// pending task is ignored.
		final PermissionsRequestTask task = PermissionManager.findAndRemovePermissionRequestTask( requestCode, lstPermissionsRequestTasks );
		if ( task == null )
			return;

		List<String> lstPermissionsGranted = new ArrayList<>();
		List<String> lstPermissionsDenied = new ArrayList<>();

		/*
		 * If request is cancelled, the result arrays are empty.
		 */
		if ( grantResults != null )
			for ( int i = 0; i < grantResults.length; i++ )
				if ( grantResults[ i ] == PackageManager.PERMISSION_GRANTED )
					lstPermissionsGranted.add( permissions[ i ] );
				else
					lstPermissionsDenied.add( permissions[ i ] );

		try
		{
			if ( lstPermissionsDenied.size() > 0 )
			{
				// For a mandatory task the error dialog's OK runs requestNeededPermissions again,
				// which re-asks or sends the user to settings; onPermissionsDenied still runs
				// immediately afterwards.
				if ( task.isMandatory() )
					handleError( new PermissionsException( task.getRequestMessage() ), new OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							try
							{
								// Ask the permission again
								requestNeededPermissions( task );
							}
							catch ( Exception e )
							{
								handleError( e );
							}
						}
					} );

				task.onPermissionsDenied( lstPermissionsDenied );
			}
			else
				task.onPermissionsGranted( lstPermissionsGranted );
		}
		catch ( Exception e )
		{
			handleError( e );
		}
	}

	@Override
	protected void onDestroy()
	{
		logActivityEvent( "onDestroy", null );

		super.onDestroy();

		/* Shortcut bug workaround */
		if ( bShortcutBug )
			return;

		try
		{
			final xoneApp app = xoneApp.get();
			final IXoneApp appData = xoneApp.getAppData();

			app.setIsHotswappingCode( false );

			Utils.SafeDismissDialog( vNoAppInstalledDialog );

			Utils.SafeDismissDialog( vCustomUserErrorDialog );
			Utils.SafeDismissDialog( vFrameworkLockedDialog );
			Utils.SafeDismissDialog( vErrorDialog );
			Utils.SafeDismissDialog( vLoginErrorDialog );
			Utils.SafeDismissDialog( vMessageBoxDialog );

			if ( XOneNotificationManager.isInstantiated() )
				XOneNotificationManager.getInstance().getPostedNotifications().clear();

			// Pending handler messages and runnables are dropped before the handler reference is
			// cleared, so queued launch or quit steps cannot run against a destroyed activity.
			handler.removeCallbacksAndMessages( null );

			handler = null;

			if ( app.isDeletecacheonexit() )
				deleteCacheOnExit();

			app.setCurrentActivity( null );
			app.setLastEditView( null );

			app.setMainEntryHandler( null );
			app.setMainEntry( null );
			app.setExitApp( false );

			if ( ( appData != null ) && ( appData.getUserInterface() instanceof XoneGlobalUI ) )
				( (XoneGlobalUI)appData.getUserInterface() ).stopPlaySoundAndVibrate();

			if ( MediaRecorderManager.isInstantiated() )
			{
				MediaRecorderManager mediaRecorder = MediaRecorderManager.getInstance();

				if ( mediaRecorder.isRecording() )
					mediaRecorder.stopAudioRecord();
			}

			TextToSpeechManager.release();

			if ( app.isDeletecacheonexit() )
				deleteCacheOnExit();

			// After the app is closed, a load task still running is cancelled and both completion
			// flags are reset, so the next launch starts loading from scratch.
			app.closeApplication( "mainEntry.onDestroy()", false );

			LoadAppAsyncTask task = app.getLoadAppAsyncTask();

			if ( ( task != null ) && ( task.getStatus() == AsyncTask.Status.RUNNING ) )
				task.cancel( true );

			/*
			 *	The application is being destroyed, so we must set bLoadAppFinished and bLoginFinished
			 *	to false.
			 */
			app.bLoadAppFinished = false;
			app.bLoginFinished = false;

			app.setLoadAppAsyncTask( null );

			AppForegroundService.stop();

			// The serial port opened in doOnCreate for one specific manufacturer and model is
			// closed here for the same device match.
			if ( ( android.os.Build.MANUFACTURER.equals( "SNOPOW" ) )
					&& ( android.os.Build.MODEL.equals( "M9_LTE" ) ) )
				HardwareBarcodeScannerReceiver.closeSnopowComPort();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			// Set in finally so isDestroyedCompat reports destruction on older API levels even if
			// cleanup threw.
			bDestroyed = true;
		}
	}

	@Override
	public void resetOnOneOffClickListener()
	{
		// Walks the wizard view tree and resets every list view whose item click listener is an
		// OnOneOffItemClickListener; other listeners are left alone.
		final VerticalWizardView wizardView = findViewById( R.id.appwizard_view );
		if ( wizardView == null )
			return;

		final ArrayList<VerticalListView> lstVerticalListViews = findAllVerticalListViews( wizardView );

		for ( VerticalListView listView : lstVerticalListViews )
		{
			final AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
			if ( !( listener instanceof OnOneOffItemClickListener ) )
				continue;

			( (OnOneOffItemClickListener)listener ).reset();
		}
	}

	@Override
	public void quitApp()
	{
		quitApp( false, RESULT_OK, null );
	}

	@Override
	public void quitApp( boolean skipLogoff )
	{
		quitApp( skipLogoff, RESULT_OK, null );
	}

	@Override
	public void quitApp( int resultCode, Intent data )
	{
		quitApp( false, resultCode, data );
	}

	/**
	 * Every quitApp overload ends here. Unless logoff is skipped, a true return from
	 * doLogoffCollection means a logoff activity or logoff script thread took over finishing, so
	 * this call returns early. If logoff throws, the error is shown and the app still finishes.
	 */
	@Override
	public void quitApp( boolean skipLogoff, int resultCode, Intent data )
	{
		if ( !skipLogoff )
			try
			{
				if ( doLogoffCollection() )
					return;
			}
			catch ( Exception e )
			{
				handleError( e );
			}

		finishApp( resultCode, data );
	}

	@Override
	public void finish( String reason )
	{
		logActivityEvent( "finish", reason );

		finish();
	}

	@Override
	public void handleError( final Throwable t )
	{
		handleError( t, new OnSendLogPositiveButtonClicked( this ) );
	}

	@Override
	public void handleError( final Throwable t, final OnClickListener onClickListener )
	{
		// Can be called from any thread: on the UI thread the dialog is built and shown at once,
		// otherwise the same steps are posted with runOnUiThread.
		t.printStackTrace();

		if ( Utils.isUiThread() )
		{
			AlertDialog errorDialog = getErrorDialog( t, onClickListener );

			errorDialog.show();

			// The message view is looked up after show(), when the dialog's content exists, so the
			// default font can be applied to it.
			TextView tvMessage = (TextView) errorDialog.findViewById( android.R.id.message );
			if ( tvMessage != null )
				tvMessage.setTypeface( getDefaultTypeface() );
		}
		else
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog errorDialog = getErrorDialog( t, onClickListener );

					errorDialog.show();

					TextView tvMessage = (TextView) errorDialog.findViewById( android.R.id.message );
					if ( tvMessage != null )
						tvMessage.setTypeface( getDefaultTypeface() );
				} 
			} );
	}

	@Override
	public void handleError( CharSequence sMessage )
	{
		handleError( sMessage, null );
	}

	@Override
	public void handleError( final CharSequence sMessage, final OnClickListener onClickListener )
	{
		// Protection against multiple simultaneous alert dialogs
		Utils.SafeDismissDialog( vErrorDialog );

		if ( Utils.isUiThread() )
		{
			vErrorDialog = getErrorDialog( sMessage, onClickListener );
			vErrorDialog.show();
		}
		else
			runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					vErrorDialog = getErrorDialog( sMessage, onClickListener );
					vErrorDialog.show();
				}
			} );
	}

	@Override
	public void setNoAppInstalledDialog( AlertDialog dialog )
	{
		vNoAppInstalledDialog = dialog;
	}

	@Override
	public AlertDialog getNoAppInstalledDialog()
	{
		return vNoAppInstalledDialog;
	}

	@Override
	public Typeface getDefaultTypeface()
	{
		// Loads the bundled font resource used for the message text of every dialog this class
		// shows.
		return ResourcesCompat.getFont( getApplicationContext(), R.font.quicksand_book );
	}

	@Override
	public void startActivityForResult( Intent intent, int nRequestCode )
	{
		// Every intent started for a result carries its own request code as the "requestCode"
		// extra, so the started activity can read which flow launched it.
		intent.putExtra( "requestCode", nRequestCode );

		super.startActivityForResult( intent, nRequestCode );
	}

	@Override
	public boolean isDestroyedCompat()
	{
		// On API 17 and above the platform state is used; below that, the bDestroyed flag set in
		// onDestroy stands in.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
			return isDestroyed();

		return bDestroyed;
	}

	@Override
	public void showNoAppInstalled()
	{
		// Developer builds open the hotswap setup activity and finish instead of showing the
		// no-app message.
		if ( Utils.isPlayStoreDeveloperVersion() )
		{
			launchHotswapActivity();
			finish( "mainEntry.showNoAppInstalled(): Developer framework, launching hotswap activity" );

			return;
		}

		String sMsg = null;
		StringBuilder sb = new StringBuilder();
		Intent intentExtras = getIntent();
		if ( intentExtras != null )
			sMsg = intentExtras.getStringExtra( "appname" );

		// The message names the app when the launching intent carries a non-empty "appname" extra;
		// otherwise the generic text is used.
		if ( TextUtils.isEmpty( sMsg ) )
			sb.append( getString( R.string.noappinstalled ) );
		else
			sb.append( String.format( getString( R.string.noappinstalledappname ), sMsg ) );

		final Context context = getApplicationContext(); 
		// The device id is appended when no runtime permission check is needed, when
		// READ_PHONE_STATE is granted, or when both the device and the target SDK are at Q or
		// higher.
		if ( !PermissionManager.isRuntimePermissionCheckNeeded( context ) )
		{
			appendDeviceId( sb );
		}
		else if ( PermissionManager.isPermissionGranted( context, Manifest.permission.READ_PHONE_STATE )
				|| ( ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q )
						&& ( Utils.getTargetSdkVersion( this ) >= android.os.Build.VERSION_CODES.Q ) ) )
			appendDeviceId( sb );

		if ( Utils.isUiThread() )
		{
			AlertDialog.Builder builderNoApp = UiUtils.getNewThemedAlertDialogBuilder( this, xoneApp.get().getAppTheme() );
			builderNoApp.setMessage( ( sb ) );
			builderNoApp.setCancelable( false );

			builderNoApp.setPositiveButton( R.string.aceptar, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					finish( "mainEntry.showNoAppInstalled(): Button onClick()" );
				}
			} );

			// Any earlier no-app dialog is dismissed before the new one replaces it; its only
			// button finishes the activity.
			Utils.SafeDismissDialog( vNoAppInstalledDialog );

			vNoAppInstalledDialog = builderNoApp.create();
			vNoAppInstalledDialog.show();

			TextView tvMessage = (TextView) vNoAppInstalledDialog.findViewById( android.R.id.message );
			if ( tvMessage != null )
				tvMessage.setTypeface( getDefaultTypeface() );
		}
		else
			runOnUiThread( new ShowNoAppInstalledRunnable( this, sb ) );
	}

	@Override
	public void requestNeededPermissions( final PermissionsRequestTask task ) throws Exception
	{
		// When nothing is missing, the grant callback runs at once with the full requested list.
		// Permissions the user denied with "never ask again" are collected separately.
		ArrayList<PermissionStatus> lstPermissionsStatus = PermissionManager.getAllNotGrantedNonSystemPermissions( this, task );

		if ( lstPermissionsStatus.size() <= 0 )
		{
			task.onPermissionsGranted( Arrays.asList( task.getRequestedPermissions() ) );

			return;
		}

		ArrayList<String> lstPermissions = new ArrayList<String>();
		for ( PermissionStatus status : lstPermissionsStatus )
		{
			String sPermission = status.getPermissionName();
			if ( TextUtils.isEmpty( sPermission ) )
				sPermission = "";

			Utils.DebugLog( "XOneAndroidFramework", "Permission denied: " + sPermission );

			if ( status.userHasDeniedPermissionPermanently() )
				lstPermissions.add( status.getPermissionName() );
		}

		/*
		 * User has checked "never ask again" and denied permission
		 */
		if ( lstPermissions.size() > 0 )
		{
			// Permanently denied permissions cannot be requested again, so the dialog's OK opens
			// this app's system settings page and finishes the activity.
			handleError( new PermissionsException( task.getRequestMessage() ), new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					try
					{
						Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
						Uri uri = Uri.fromParts( "package", getPackageName(), null );
						intent.setData( uri );

						startActivity( intent );

						finish( "mainEntry.requestNeededPermissions(): Permissions denied permanently" );
					}
					catch ( Exception e )
					{
						handleError( e );
					}
				}
			} );

			task.onPermissionsDenied( lstPermissions );

			return;
		}

		// Registering the task before asking is required: onRequestPermissionsResult finds it by
		// request code when the system answers.
		addOnPermissionsGrantedListener( task );

		PermissionManager.askPermissions( this, task );
	}

	private void doOnCreate() throws Exception
	{
		// A secure-provisioning lock stored in preferences blocks all startup work; only the lock
		// dialog is shown.
		if ( isFrameworkLockedBySecureProvisioning() )
		{
			showFrameworkLockedBySecureProvisioning();

			return;
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		ComponentName componentName = intent.getComponent();
		// Launching through the message activity alias forces executeOnMessage to true and
		// executeOnRecovery to false in the extras read further down.
		if ( ( componentName != null )
				&& ( componentName.getClassName().compareTo( "com.pelvera.android.framework.MainEntryMessageAlias" ) == 0 ) )
		{
			BundleUtils.SafePutBoolean( extras, "executeOnRecovery", false );
			BundleUtils.SafePutBoolean( extras, "executeOnMessage", true );
		}

		// App name resolution order: the "appname" extra, then the last executed app, then the
		// first data folder with a license file. For example, folder "app_demo" yields "demo".
		String sAppName =  BundleUtils.SafeGetString(extras, "appname");
		if ( TextUtils.isEmpty( sAppName ) )
			sAppName = Utils.getLastAppExecutedField( getApplicationContext(), "appname", null );

		if ( TextUtils.isEmpty( sAppName ) )
			sAppName = getFirstAppNameFromFolder();

		if ( !TextUtils.isEmpty( sAppName ) )
		{
			SharedPreferences preferences = getApplicationContext().getSharedPreferences( sAppName, MODE_PRIVATE );
			String sLanguage = preferences.getString( "XOneAppLanguage", "" );
			// A stored per-app language overrides the default locale and the application resources
			// configuration before any UI text is loaded.
			if ( sLanguage.compareTo( "" ) != 0 )
			{
				Locale locale = new Locale( sLanguage );

				Locale.setDefault( locale );

				Configuration config = getApplicationContext().getResources().getConfiguration();

				config.locale = locale;

				getApplicationContext().getResources().updateConfiguration( config, null );
			}	
		}

		setAssetDialog( null );

		// The handler and this activity are registered on xoneApp before initAllApp, and
		// setGlobalVariables runs after it because it reads appData.
		xoneApp.get().setMainEntryHandler( handler );
		xoneApp.get().setMainEntry( this );
		xoneApp.get().initAllApp();

		setGlobalVariables();

		setIsInLoginProccess( false );

		if ( ( android.os.Build.MANUFACTURER.equals( "SNOPOW" ) ) 
				&& ( android.os.Build.MODEL.equals( "M9_LTE" ) ) )
			HardwareBarcodeScannerReceiver.openSnopowComPort();

		boolean executeOnRecovery = BundleUtils.SafeGetBoolean(extras, "executeOnRecovery", false);
		boolean executeOnMessage = BundleUtils.SafeGetBoolean(extras, "executeOnMessage", false);
		Parcelable nfcTag =  BundleUtils.SafeGetParcelable(extras, "nfcTag", null);
		Bundle intentBundle = BundleUtils.SafeGetBundle(extras, "intentBundle", null);

		if ( !TextUtils.isEmpty( sAppName ) || Utils.isPlayStoreDeveloperVersion() )
		{
			// Without bundled mappings the app launches from the installed copy; if it is not
			// fully installed, startXOneLive is tried first, and when it returns true this
			// activity finishes.
			InputStream inputStream = getAssetMappings( sAppName );
			if ( inputStream == null )
			{
				/*
				 *	No asset mappings
				 */
				if ( !isAppFullyInstalled( sAppName ) )
				{
					if ( xoneApp.get().startXOneLive( 0 ) )
					{
						finish( "mainEntry.doOnCreate(): App not fully installed, starting XOneLive" );
					}
					else
					{
						launchXOneApplication( sAppName, executeOnRecovery, executeOnMessage, nfcTag, intentBundle );
					}
				}
				else
				{
					launchXOneApplication( sAppName, executeOnRecovery, executeOnMessage, nfcTag, intentBundle );
				}
			}
			else if ( !Utils.isPlayStoreDeveloperVersion() )
			{
				/*
				 *	With assets mappings
				 */
				try
				{
					// Compares the bundled mappings checksum with the installed file's. A missing
					// installed file counts as 0, so any nonzero bundled checksum triggers
					// installation from assets; equal values launch directly. The stream is closed
					// in finally on every path.
					String sInstalledChecksum = Utils.getInputStreamChecksum( inputStream );

					File fileMappings = getInstalledMappings( sAppName );

					long lInstalledChecksum = fileMappings != null && fileMappings.exists() ?
							Long.parseLong( Utils.getFileChecksum( fileMappings ) ) : 0;

					if ( Long.parseLong( sInstalledChecksum ) != lInstalledChecksum )
						installAppFromAssetsIfNeeded();
					else
						launchXOneApplication( sAppName, executeOnRecovery, executeOnMessage, nfcTag, intentBundle );
				}
				finally
				{
					Utils.closeSafely( inputStream );
				}
			}
		}
		else
		{
			// With no app name, installing from assets may first need storage permission, which
			// needsExternalStoragePermission decides.
			if ( needsExternalStoragePermission() )
				requestExternalStoragePermission();
			else
				installAppFromAssetsIfNeeded();
		}
	}

	private void addOnPermissionsGrantedListener( PermissionsRequestTask task )
	{
		// The contains check keeps a task from being registered twice when it is retried from the
		// error dialog.
		if ( lstPermissionsRequestTasks.contains( task ) )
			return;

		lstPermissionsRequestTasks.add( task );
	}

	private ProgressDialog newInstallingFromAssetsDialog()
	{
		vInstallingFromAssetsDialog = UiUtils.getNewThemedProgressDialog( this );

		vInstallingFromAssetsDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		vInstallingFromAssetsDialog.setCancelable( false );
		// The installing dialog is a horizontal bar with a fixed maximum of 5; whoever drives the
		// install sets the progress against that maximum.
		vInstallingFromAssetsDialog.setMax( 5 );
		vInstallingFromAssetsDialog.setMessage( getString( R.string.installing_from_assets ) );

		return vInstallingFromAssetsDialog;
	}

	public void setAssetDialog( ProgressDialog dialog )
	{
		vInstallingFromAssetsDialog = dialog;
	}

	public ProgressDialog getAssetDialog()
	{
		return vInstallingFromAssetsDialog;
	}

	public MainEntryHandler getHandler()
	{
		return handler;
	}

	/**
	 * Mode 0 opens the collection as a list or calendar view with request 510. Any other mode
	 * opens the edit view for a new object with request 503, whose result 10 starts the replicator
	 * in onActivityResult. Returns false when the collection is missing, and quits with logoff
	 * skipped when no app data is loaded.
	 */
	public boolean doAppWizardItemClick( String sCollName, int nMode, int nMask ) throws Exception
	{
		final IXoneApp appData = xoneApp.getAppData(); 
		if ( appData == null )
		{
			quitApp( true );

			return false;
		}

		if ( nMode == 0 )
		{
			IXoneCollection coll = appData.GetCollection( sCollName );
			if ( coll == null )
				return false;

			Intent intentMain;

			if ( TextUtils.equals( coll.CollPropertyValue( "viewmode" ), "calendar" ) )
				intentMain = new Intent( this, MainCalendarViewActivity.class );
			else
				intentMain = XoneBaseActivity.getTargetMainListCollection( coll );

			intentMain.setAction( Intent.ACTION_MAIN );
			intentMain.putExtra( "collname", sCollName );
			intentMain.putExtra( "mode", nMode );
			intentMain.putExtra( "mask", nMask );

			startActivityForResult( intentMain, 510 );

			return true;
		}

		IXoneCollection coll = appData.GetCollection( sCollName );
		if ( coll == null )
			return false;

		Intent intentEdit = XoneBaseActivity.getTargetEditView( coll );
		intentEdit.setAction( Intent.ACTION_MAIN );
		intentEdit.putExtra( "collname", sCollName );
		intentEdit.putExtra( "newobject", true );
		intentEdit.putExtra( "mode", nMode );
		intentEdit.putExtra( "mask", nMask );

		startActivityForResult( intentEdit, 503 );

		return true;
	}

	@SuppressWarnings("deprecation")
	private void setGlobalVariables()
	{
		IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			return;

		DisplayMetrics dMetrics = getResources().getDisplayMetrics();

		// On API 17 and above getRealMetrics reports the full display size, including areas taken
		// by system bars; older levels fall back to the window's display metrics.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
		{
			DisplayMetrics displayMetrics = new DisplayMetrics();

			getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

			appData.setGlobalMacro( "##SCREEN_RESOLUTION_WIDTH##", String.valueOf( displayMetrics.widthPixels ) );
			appData.setGlobalMacro( "##SCREEN_RESOLUTION_HEIGHT##", String.valueOf( displayMetrics.heightPixels ) );
		}
		else
		{
			appData.setGlobalMacro( "##SCREEN_RESOLUTION_WIDTH##", String.valueOf( dMetrics.widthPixels ) );
			appData.setGlobalMacro( "##SCREEN_RESOLUTION_HEIGHT##", String.valueOf( dMetrics.heightPixels ) );
		}

		appData.setGlobalMacro( "##CURRENT_LANGUAGE##", LocalizationUtils.getLanguage( this ) );
		appData.setGlobalMacro( "##CURRENT_COUNTRY_CODE##", Locale.getDefault().getCountry() );

		String sDensity;

		// Unlisted densities, including medium, map to "mdpi".
		switch ( dMetrics.densityDpi )
		{
			case DisplayMetrics.DENSITY_LOW : sDensity = "ldpi"; break;
			case DisplayMetrics.DENSITY_HIGH : sDensity = "hdpi"; break;
			case DisplayMetrics.DENSITY_XHIGH : sDensity = "xhdpi"; break;
			case DisplayMetrics.DENSITY_XXHIGH : sDensity = "xxhdpi"; break;
			case DisplayMetrics.DENSITY_XXXHIGH : sDensity = "xxxhdpi"; break;
			case DisplayMetrics.DENSITY_MEDIUM : 
			default : sDensity = "mdpi"; break;
		}

		appData.setGlobalMacro( "##CURRENT_DENSITY##", sDensity );

		// The raw density is scaled back to dpi. For example, density 2.0 gives "320.0".
		appData.setGlobalMacro("##CURRENT_DENSITY_VALUE##", String.valueOf(dMetrics.density * 160.0f ) );

		appData.setGlobalMacro("##DEVICE_OS##","android");
		appData.setGlobalMacro( "##DEVICE_OSVERSION##", Build.VERSION.RELEASE );
		appData.setGlobalMacro( "##DEVICE_OSSDKCODE##", Integer.toString( Build.VERSION.SDK_INT ) );
		appData.setGlobalMacro( "##DEVICE_OSSDK##", Build.VERSION.SDK );
		appData.setGlobalMacro( "##DEVICE_MODEL##", Build.MODEL );
		appData.setGlobalMacro( "##DEVICE_MANUFACTURER##", Build.MANUFACTURER);

		// Exactly one device-type condition and macro is set, checked in this order: watch (round
		// or square), tablet, mini, high phone, and phone as the fallback.
		if ( Utils.isWatchDevice( this ) )
		{
			if ( Utils.isRoundScreen( this ) )
			{
				appData.SetVisualConditions( "android:watchround", true );
				appData.setGlobalMacro( "##DEVICE_TYPE##", "watchround" );
			}
			else
			{
				appData.SetVisualConditions( "android:watchsquare", true );
				appData.setGlobalMacro( "##DEVICE_TYPE##", "watchsquare" );
			}
		}
		else if (Utils.isTablet(this))
		{
		    appData.SetVisualConditions("android:tablet", true);
			appData.setGlobalMacro( "##DEVICE_TYPE##", "tablet" );
		}
		else if (Utils.isMini(this))
		{
		    appData.SetVisualConditions("android:mini", true);
			appData.setGlobalMacro( "##DEVICE_TYPE##", "mini" );
		}
		else if (Utils.isHighPhone(this))
		{
		    appData.SetVisualConditions("android:hiphone", true);
			appData.setGlobalMacro( "##DEVICE_TYPE##", "hiphone" );
		}
		else // Defaults to phone
		{
		    appData.SetVisualConditions("android:phone", true);
			appData.setGlobalMacro( "##DEVICE_TYPE##", "phone" );
		}

		// Get current orientation
		int nOrientation = this.getResources().getConfiguration().orientation;
		if ( nOrientation == Configuration.ORIENTATION_PORTRAIT )
		{
			appData.SetVisualConditions( "vertical", false );
			appData.setGlobalMacro( "##CURRENT_ORIENTATION##", "vertical" );
		}
		else
		{
			appData.SetVisualConditions( "horizontal", false );
			appData.setGlobalMacro( "##CURRENT_ORIENTATION##", "horizontal" );
		}
		
		// Get package info for current framework.
		PackageInfo frameInfo = SafeGetPackageInfo( getPackageName() );
		if ( frameInfo != null )
		{
			appData.setGlobalMacro( "##FRAME_VERSION##", frameInfo.versionName );
			appData.setGlobalMacro( "##FRAME_VERSION_CODE##", String.valueOf( frameInfo.versionCode ) );
		}
		
		// Get package info for current liveupdate
		PackageInfo vLiveInfo;
		// When the live services classes are embedded, the framework's own package info also
		// serves as the live update version; otherwise the separate package is queried and its
		// macros are skipped if it is not installed.
		if ( isXOneLiveEmbedded() )
			vLiveInfo = frameInfo;
		else
			vLiveInfo = SafeGetPackageInfo( "com.pelvera.live.services" );
		
		if ( vLiveInfo != null )
		{
			appData.setGlobalMacro( "##LIVEUPDATE_VERSION##", vLiveInfo.versionName );
			appData.setGlobalMacro( "##LIVEUPDATE_VERSION_CODE##", String.valueOf( vLiveInfo.versionCode ) );
		}
	}

	/**
	 * Returns null instead of throwing when the package is not installed.
	 */
	public PackageInfo SafeGetPackageInfo( String _packageName )
	{
		PackageManager packageManager = getPackageManager();
		
		try
		{
			return packageManager.getPackageInfo( _packageName, 0 );
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	public static boolean isXOneLiveEmbedded() {
		// Embedding is detected by whether the live services application class can be loaded by
		// reflection.
		return WrapReflection.SafeGetClass( "com.pelvera.live.services.XOneLiveServicesApplication" ) != null;
	}

	/**
	 * Applies only when another instance is already registered as the main entry and this intent
	 * has the brought-to-front flag. The new instance finishes at once, and bShortcutBug makes
	 * onDestroy skip shared cleanup.
	 */
	private boolean hasShortcutBug()
	{
		if ( xoneApp.get().getMainEntry() == null )
			return false;

		Intent intent = getIntent();
		if ( intent == null )
			return false;

		if ( !IntentUtils.hasFlag( intent, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT ) )
			return false;

		bShortcutBug = true;

		Utils.DebugLog( "XOneAndroidFramework", "Applying shortcut bug workaround to main entry activity" );

		finish( "mainEntry.hasShortcutBug(): Finishing activity" );

		return true;
	}

	private boolean isFrameworkLockedBySecureProvisioning()
	{
		final String TAG_LOCKED = "locked";

		SharedPreferences preferences = getApplicationContext().getSharedPreferences( "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", MODE_PRIVATE );

		return preferences.getBoolean( TAG_LOCKED, false );
	}

	private void showFrameworkLockedBySecureProvisioning()
	{
		// The embedded live update service is started, when present, before the blocking dialog is
		// shown; the dialog's OK dismisses it and finishes the activity.
		launchEmbeddedXOneLive( "MainEntry.showFrameworkLockedBySecureProvisioning()" );

		AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder( this );
		builder.setIcon( android.R.drawable.ic_dialog_alert );
		builder.setTitle( R.string.message );
		builder.setMessage( R.string.secure_provisioning_in_progress_please_wait );
		builder.setPositiveButton( R.string.aceptar, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.dismiss();

				finish( "mainEntry.showFrameworkLockedBySecureProvisioning(): Button onClick()" );
			}
		} );

		Utils.SafeDismissDialog( vFrameworkLockedDialog );

		vFrameworkLockedDialog = builder.create();
		vFrameworkLockedDialog.setOwnerActivity( this );
		vFrameworkLockedDialog.show();

		TextView tvMessage = (TextView) vFrameworkLockedDialog.findViewById( android.R.id.message );
		if ( tvMessage != null )
			tvMessage.setTypeface( getDefaultTypeface() );
	}

	private void launchEmbeddedXOneLive( String reason )
	{
		if ( !isXOneLiveEmbedded() )
			return;

		String className = "com.pelvera.live.services.LiveUpdateService";

		Class<?> target = WrapReflection.SafeGetClass( className );
		if ( target == null )
			return;

		Utils.runLiveService( getApplicationContext(), target, false, reason );
	}

	/**
	 * Logs only in debuggable builds. For example, ("finish", null) logs "mainEntry finish event
	 * fired. No reason specified."
	 */
	private void logActivityEvent( String event, String reason )
	{
		// Only log in debuggable builds
		if ( !Utils.isDebuggable( getApp() ) )
			return;

		StringBuilder sb = new StringBuilder();

		sb.append( "mainEntry" );

		if ( TextUtils.isEmpty( event ) )
			sb.append(" unknown event fired." );
		else
			sb.append( ' ' ).append( event ).append( " event fired." );

		if ( TextUtils.isEmpty( reason ) )
			sb.append( " No reason specified." );
		else
			sb.append( " Reason: " ).append( reason );

		Utils.DebugLog( "XOneAndroidFramework", sb );
	}

	private static xoneApp getApp()
	{
		return xoneApp.get();
	}

	/**
	 * Tries the exact name first, then any top-level asset folder whose lowercase name ends with
	 * the lowercase app name. For example, app "Demo" with asset folder "demo" reads
	 * "demo/mappings…"; a folder like "mydemo" would also match.
	 */
	private InputStream getAssetMappings( String _sAppName ) throws IOException {
		if ( TextUtils.isEmpty( _sAppName ) )
			return null;

		InputStream inputStream = findAssetMappings( _sAppName );
		if ( inputStream != null )
			return inputStream;

		String[] assetsAppNames = getAssets().list( "" );
		if ( ( assetsAppNames != null ) && ( assetsAppNames.length > 0 ) )
		{
			for ( String assetsAppName : assetsAppNames )
			{
				if ( TextUtils.isEmpty( assetsAppName ) )
					continue;

				final String sFixedCaseAssetsAppName = assetsAppName.toLowerCase( Locale.US );
				final String sFixedCaseAppName = _sAppName.toLowerCase( Locale.US );

				if ( sFixedCaseAssetsAppName.endsWith( sFixedCaseAppName ) )
				{
					Utils.DebugLog( "XOneAndroidFramework", "Embedded app name directory differs from the installed app name directory. Always use lowercase paths while embedding an app." );

					return findAssetMappings( new File( assetsAppName ).getName() );
				}
			}
		}

		return null;
	}

	private InputStream findAssetMappings( String _sAppName )
	{
		// The encrypted ".sec" mappings file takes precedence over the plain one.
		InputStream inputStream = SafeGetAssetFile( getAssetCryptoMappingsPath( _sAppName ) );
		if ( inputStream != null )
			return inputStream;

		return SafeGetAssetFile( getAssetMappingsPath( _sAppName ) );
	}

	private String getAssetCryptoMappingsPath( String appName ) {
		return appName + "/mappings.xml.sec";
	}

	private String getAssetMappingsPath( String appName ) {
		return appName + "/mappings.xml";
	}

	/**
	 * Returns null when the asset cannot be opened, so callers treat a missing file and a read
	 * failure alike.
	 */
	public InputStream SafeGetAssetFile( String _sAssetPath )
	{
		AssetManager assets = getAssets();

		try
		{
			return assets.open( _sAssetPath );
		}
		catch ( IOException e )
		{
			return null;
		}
	}

	private File getInstalledMappings( String appName ) {
		if ( TextUtils.isEmpty( appName ) )
			return null;

		// Checks the crypto-format name built with true first and falls back to the one built with
		// false; returns null when neither is an existing file.
		File file = new File( LocalizationUtils.getCryptoFormatFile( getFilesDir().getParent() + "/app_" + appName
				+ "/mappings.xml", true ) );

		if ( !file.exists() || !file.isFile() )
			file = new File( LocalizationUtils.getCryptoFormatFile( getFilesDir().getParent() + "/app_" + appName
					+ "/mappings.xml", false ) );

		if ( file.exists() && file.isFile() )
			return file;

		return null;
	}

	/**
	 * Defers the launch to the handler's queue as message 2025, with a Bundle using the same keys
	 * doOnCreate read from the intent extras.
	 */
	private void launchXOneApplication( String appName, boolean executeOnRecovery, boolean executeOnMessage, Parcelable nfcTag, Bundle intentBundle ) {
		Message msg = handler.obtainMessage();
		msg.what = 2025;

		Bundle data = new Bundle();
		data.putString( "appname", appName );
		data.putBoolean( "executeOnRecovery", executeOnRecovery );
		data.putBoolean( "executeOnMessage", executeOnMessage );
		data.putParcelable( "nfcTag", nfcTag );
		data.putBundle( "intentBundle", intentBundle );

		msg.setData( data );

		handler.sendMessage( msg );
	}

	public void continueOnCreate( String _sAppName, boolean _executeOnRecovery, boolean _executeOnMessage, Parcelable _nfcTag, Bundle _intentBundle ) throws Exception
	{
		StringBuilder builder = new StringBuilder();

		builder.append( getApplicationContext().getFilesDir().getParent() );
		builder.append( '/' );
		builder.append( "app_" );
		builder.append( _sAppName );

		File fileAppDir = new File( builder.toString() );
		// A missing app data folder shows the no-app dialog and stops before any app state is
		// touched.
		if ( !fileAppDir.exists() || !fileAppDir.isDirectory() )
		{
			showNoAppInstalled();

			return;
		}

		String sLastApp = Utils.getLastAppExecutedField( getApplicationContext(),
				"appname", null );
		if ( !StringUtils.StringsAreEqual( _sAppName, sLastApp ) )
			Utils.setLastAppExecutedField( getApplicationContext(), _sAppName, "appname" );

		sAppName = _sAppName;

		xoneApp app = xoneApp.get();
		IXoneApp appData = xoneApp.getAppData();

		if ( appData == null )
			throw new NullPointerException( "AppData is not loaded yet" );

		nMenusMode = getAppWizardMenuMode( sAppName );

		appData.setUserInterface( new XoneGlobalUI() );

		try
		{
			app.setAppName( sAppName );

			// UseTranslation is read from app.ini and defaults to true; a failure shows an error
			// dialog whose OK goes on to the login process.
			app.setUseTranslation( StringUtils.ParseBoolValue( Utils.getFieldFromFile( app.getExecutionPath(), "app.ini", "UseTranslation" ), true ) );
		}
		catch ( Exception e )
		{
			showCustomUserError( e );
		}

		/*
		 *	We did not yet load the app or it's currently loading
		 */
		if ( ( app.getLoadAppAsyncTask() == null && app.bLoadAppFinished == false )
				|| appData.getConfigFile() == null )
		{
			/*
			 *	Since we're using an Activity as a loading screen to load apps, we will do a silent load when
			 *	the App is Trying to attempt a recovery or when a message is being handled, using a NON-modal
			 *	screen will be most likely to interfere with their usability.
			 */
			if ( _executeOnRecovery || _executeOnMessage || _nfcTag != null )
			{
				app.bLoginFinished = false;
				app.bLoadAppFinished = false;

				LoadAppAsyncTask task = new SilentLoadAppAsyncTask( _executeOnRecovery, _executeOnMessage, _nfcTag, _intentBundle );

				task.execute();
			}
			else
			{
				app.bLoginFinished = false;
				app.bLoadAppFinished = false;

				Context context = getApplicationContext(); 

				Intent intentLoadApp = LoadAppActivity.getTargetLoadApp();

				// With a managed profile on a locked device, the load activity is not started now;
				// onResume starts the saved intent.
				if ( XOne.isMdmManagedProfileActive( context ) && Utils.isDeviceLocked( context ) )
					loadAppIntent = intentLoadApp;
				else
					startActivityForResult( intentLoadApp, 500 );
			}
		}
		else
		{
			/*
			 *	App was loaded previously and successfully
			 */
			if ( app.bLoadAppFinished && !app.bLoginFinished )
			{
				/*
				 *	If login dialog already exists, remove it
				 */
				if ( vLoginDialog != null )
					try
					{
						dismissDialog( LOGIN_DIALOG );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}

				doLoginProcess();
			}
			else if ( app.bLoadAppFinished )
			{
				/*
				 *	The app is loaded and the login is done, show the entry point or the app wizard
				 */
				if ( doInitMainMenu() )
					doShowEntryPoint();
				else
					doShowAppWizard();
			}
		}

		// Registered again at the end because onDestroy of another instance may have cleared it on
		// xoneApp.
		app.setMainEntryHandler( handler );
	}

	public boolean doInitMainMenu()
	{
		xoneApp app = xoneApp.get();
		IXoneApp appData = xoneApp.getAppData();

		if ( appData == null )
			throw new NullPointerException( "appData is not loaded yet" );

		// The inactivity timeout comes from the company variable ##INACTIVITY_TIME##; inactivity
		// tracking is turned off first and turned back on only when the value is present. A
		// non-numeric value throws from parseInt.
		if ( appData.getCurrentCompany() != null )
		{
			app.setHasInactivity( false );

			String sInactivityTime = StringUtils.SafeToString( appData.getCurrentCompany().getVariables( "##INACTIVITY_TIME##" ) );
			if ( !TextUtils.isEmpty( sInactivityTime ) )
			{
				app.setInactivity( Integer.parseInt( sInactivityTime ) );

				app.setHasInactivity( true );
			}
		}

		if ( app.getHasInactivity() )
			app.startTimer();

		// True when an entry-point collection is configured for the current visual conditions;
		// callers then show the entry point instead of the wizard.
		return !TextUtils.isEmpty( appData.getEntryPointCollection( appData.GetCurrentVisualConditions() ) );
	}

	public void doShowEntryPoint()
	{
		IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			throw new NullPointerException( "appData is not loaded yet" );

		String sCollection = appData.getEntryPointCollection( appData.GetCurrentVisualConditions() );
		// Only sends INIT_ENTRY_POINT to the handler; the permission checks and launch are in
		// initEntryPoint.
		if ( !TextUtils.isEmpty( sCollection ) )
		{
			Message msg = getHandler().obtainMessage();
			msg.what = INIT_ENTRY_POINT;

			getHandler().sendMessage( msg );
		}
	}

	public void doShowAppWizard() throws Exception
	{
		xoneApp.get().setLastEditView( null );

		// The wizard is rebuilt with the first item selected, and then the company's maintenance
		// actions are gathered and scheduled.
		createMenuView( 0 );

		initAllMaintenanceData();

		runMaintenanceTasks();
	}

	/**
	 * A folder counts as an installed app only if it holds a regular file whose name comes from
	 * the license_file string resource.
	 */
	private boolean isApplicationFolder( File file )
	{
		if ( !file.isDirectory() )
			return false;

		File licenseFile = new File( file, getString( R.string.license_file ) );
		if ( !licenseFile.exists() )
			return false;

		return licenseFile.isFile();
	}

	private String getAppNameFromFolder(String folderName) {
		if (folderName.startsWith("app_")) {
			return folderName.substring("app_".length());
		}
		else
			return folderName;
	}

	private String getFirstAppNameFromFolder()
	{
		File filesDir = getApplicationContext().getFilesDir();
		File parentFile = filesDir.getParentFile();

		if ( ( parentFile == null ) || !parentFile.exists() )
			return null;

		// Returns the first qualifying folder in listFiles order, which the file system does not
		// guarantee to be stable.
		File[] listFiles = parentFile.listFiles();
		if ( listFiles == null )
			return null;

		for ( File file : listFiles )
		{
			if ( !isApplicationFolder( file ) )
				continue;

			return getAppNameFromFolder( file.getName() );
		}

		return null;
	}

	/**
	 * Returns the text after the first comma: "x,secret" gives "secret", a value with no comma
	 * gives "", and null stays null.
	 */
	private static String getUserNameOrPasswordParameter( String value )
	{
		if ( value == null )
			return null;

		final int nCommaIndex = value.indexOf( ',' );
		if ( nCommaIndex == -1 )
			return "";

		return value.substring( nCommaIndex + 1 );
	}

	public void showCustomUserError( Exception e )
	{
		e.printStackTrace();

		// Builds a message from the exception's simple class name and, when present, its message
		// on a second line.
		String sMessage = "A " + e.getClass().getSimpleName() + " has ocurred, check stack trace for details";
		if ( !TextUtils.isEmpty( e.getMessage() ) )
			sMessage += "\n" + e.getMessage();

		showCustomUserError( sMessage );
	}

	public void showCustomUserError( String sMessage )
	{
		xoneApp app = xoneApp.get();

		AlertDialog.Builder builderNoApp = UiUtils.getNewThemedAlertDialogBuilder( this, app.getAppTheme() );
		builderNoApp.setTitle( R.string.error );
		builderNoApp.setMessage( sMessage );

		// The OK button continues into the login process instead of only closing the error.
		builderNoApp.setPositiveButton( R.string.aceptar, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				doLoginProcess();
			}
		} );

		vCustomUserErrorDialog = builderNoApp.create();
		vCustomUserErrorDialog.show();

		TextView tvMessage = (TextView) vCustomUserErrorDialog.findViewById( android.R.id.message );
		if ( tvMessage != null )
			tvMessage.setTypeface( getDefaultTypeface() );
	}

	public void showCheckingLiveServer()
	{
		// Shows a 5-second toast and finishes this activity right away.
		Utils.showToastWithDuration( getApplicationContext(), R.string.checkingliveservices, 5000L );

		finish( "mainEntry.showCheckingLiveServer(): Toast shown" );
	}

	private void appendDeviceId( StringBuilder sb )
	{
		Context context = getApplicationContext();

		// Two line separators set the device id apart from the message above it.
		String lineSeparator = System.getProperty( "line.separator" );

		sb.append( lineSeparator );
		sb.append( lineSeparator );
		sb.append( getString( R.string.device_pin ) );

		sb.append( " " );
		sb.append( Utils.getDeviceId( context ) );
	}

	private void doCustomLogin( int resultCode, Intent data )
	{
		// Any result other than 10 quits with logoff skipped; a missing intent or missing extras
		// only logs and leaves the activity as it is.
		if ( resultCode != 10 )
		{
			quitApp( true );

			return;
		}

		if ( data == null )
		{
			Utils.DebugLog( "XOneAndroidFramework", "doCustomLogin(): Cannot retrieve intent from activity result!" );

			return;
		}

		Bundle extras = data.getExtras();
		if ( extras == null )
		{
			Utils.DebugLog( "XOneAndroidFramework", "doCustomLogin(): Cannot retrieve intent extras from activity result!" );

			return;
		}

		String newuser = BundleUtils.SafeGetString( extras, "##LOGIN_NEWUSER##", null );
		String newpass = BundleUtils.SafeGetString( extras, "##LOGIN_NEWPASS##", null );
		int collObjectIndex = BundleUtils.SafeGetInteger( extras, "##LOGIN_COLL_OBJECT_INDEX##", -1 );

		// Login values arrive as "prefix,value" strings and only the part after the comma is
		// passed to xoneApp.doCustomLogin, together with the object index or -1.
		String user = getUserNameOrPasswordParameter( newuser );
		String password = getUserNameOrPasswordParameter( newpass );

		xoneApp.get().doCustomLogin( user, password, collObjectIndex );
	}

	public void showLocalLoginDialog()
	{
		Message msg = handler.obtainMessage();
		// Message 2016 asks the handler to show the local login dialog.
		msg.what = 2016;
		handler.sendMessage( msg );
	}

	private void doAutoLoginProccess() throws Exception
	{
		IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			return;

		IXmlNode appNode = appData.getAppNode();

		String sUser = appNode.getAttrValue( "autologon-username" );
		String sPassword = appNode.getAttrValue( "autologon-password" );

		// An empty auto-logon username falls back to "admin" and an empty password to "".
		if ( TextUtils.isEmpty( sUser ) )
			sUser = "admin";

		if ( TextUtils.isEmpty( sPassword ) )
			sPassword = "";

		String sErrorMsg = getString( R.string.usererror );
		// LogonUser returns null on failure; the error dialog's OK then falls back to the local
		// login dialog.
		IXoneObject sDummyUser = appData.LogonUser( sUser, sPassword, sErrorMsg );
		if ( sDummyUser == null )
		{
			AlertDialog.Builder builderNoApp = UiUtils.getNewThemedAlertDialogBuilder( this, xoneApp.get().getAppTheme() );
			builderNoApp.setTitle( R.string.usererror_title );
			builderNoApp.setMessage( R.string.usererror );
			builderNoApp.setCancelable( false );

			builderNoApp.setPositiveButton( R.string.aceptar, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int whichButton )
				{
					showLocalLoginDialog();
				}
			} );

			Utils.SafeDismissDialog( vLoginErrorDialog );

			vLoginErrorDialog = builderNoApp.create();
			vLoginErrorDialog.show();
		}
		else
		{
			// On success the user is remembered under "<appname>##user" and the login is marked
			// finished before the main menu starts.
			Utils.setLastAppExecutedField( getApplicationContext(), sUser, sAppName + "##user" );

			xoneApp.get().bLoginFinished = true;

			if ( doInitMainMenu() )
				doShowEntryPoint();
			else
				doShowAppWizard();
		}
	}

	public void doLoginProcess()
	{
		try
		{
			xoneApp app = xoneApp.get();
			IXoneApp appData = app.appData();
			if ( appData == null )
				return;

			if ( app.isAutologon() )
			{
				doAutoLoginProccess();

				return;
			}

			// The login collection is chosen by the current visual conditions. Without one, or
			// without its properties, the built-in login dialog is used.
			String sLoginCollection = appData.getLoginCollectionName( appData.GetCurrentVisualConditions() );

			IXmlNode collProperties = null;
			IXoneCollection loginDataCollection = null;

			if ( !TextUtils.isEmpty( sLoginCollection ) )
			{
				loginDataCollection = appData.GetCollection( sLoginCollection );

				collProperties = loginDataCollection.getProperties();
			}

			if ( collProperties == null )
			{
				showLocalLoginDialog();

				return;
			}

			// The login collection opens at once when runtime permissions are not checked on this
			// device or the collection declares none; otherwise its declared permissions must be
			// granted first.
			if ( !PermissionManager.isRuntimePermissionCheckNeeded( getApplicationContext() ) )
			{
				doLaunchLoginCollection( loginDataCollection );

				return;
			}

			IXmlNode permissionsNode = loginDataCollection.GetNode( "permissions" );
			if ( permissionsNode == null )
			{
				doLaunchLoginCollection( loginDataCollection );

				return;
			}

			IXmlNodeList permissionNodeList = permissionsNode.getChildNodes();
			if ( ( permissionNodeList == null ) || ( permissionNodeList.count() <= 0 ) )
			{
				doLaunchLoginCollection( loginDataCollection );

				return;
			}

			// Permission groups are resolved to single permissions in a LinkedHashSet, which
			// removes duplicates and keeps declaration order.
			LinkedHashSet<String> lstPermissions = new LinkedHashSet<>();

			for ( IXmlNode permissionNode : permissionNodeList )
			{
				if ( permissionNode == null )
					throw new IllegalArgumentException( "Null permission node" );

				List<String> resolvedPermissions = PermissionManager.resolvePermissionGroup( permissionNode.getAttrValue( "name" ) );

				lstPermissions.addAll( resolvedPermissions );
			}

			final IXoneCollection loginCollection = loginDataCollection;

			// A mandatory task: grant opens the login collection, while denial is handled by the
			// retry dialog in onRequestPermissionsResult.
			PermissionsRequestTask task = new PermissionsRequestTask( true, REQUEST_CODE_PERMISSIONS, getString( R.string.you_must_enable_permissions_to_use_this_app ), lstPermissions )
			{
				@Override
				public void onPermissionsGranted( List<String> permissions )
				{
					try
					{
						doLaunchLoginCollection( loginCollection );
					}
					catch ( Exception e )
					{
						handleError( e, new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int which )
							{
								finish( "mainEntry.doLoginProcess() onPermissionsGranted catch handler" );
							}
						});
					}
				}

				@Override
				public void onPermissionsDenied( List<String> permissions )
				{
				}
			};
			requestNeededPermissions( task );
		}
		catch ( Exception e )
		{
			// Any failure here, including reading a login collection that does not exist, shows an
			// error whose OK finishes the activity.
			handleError( e, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					finish( "mainEntry.doLoginProcess() catch handler" );
				}
			} );
		}
	}

	void doLaunchLoginCollection(IXoneCollection loginDataCollection) throws IOException {
		xoneApp app = xoneApp.get();
		IXoneApp appData = xoneApp.getAppData();

		// Seeds the login collection with the last user, a null password, "0" for the no-user flag
		// and the error text before the edit view opens.
		loginDataCollection.setVariables( "##LOGIN_LASTUSER##",
				Utils.getLastAppExecutedField( app, sAppName + "##user", "" ) );
		loginDataCollection.setVariables( "##LOGIN_LASTPASS##", null );
		loginDataCollection.setVariables( "##LOGIN_LASTNOUSERIN##", "0" );
		loginDataCollection.setVariables( "##LOGIN_ERRORDESCRIPTION##",
				getString( R.string.usererror ) );

		// The device and Android id values are set only when READ_PHONE_STATE passes the full
		// check.
		if ( PermissionManager.isPermissionGrantedFullCheck( app, Manifest.permission.READ_PHONE_STATE ) )
		{
			String deviceId = Utils.getDeviceId( app );

			loginDataCollection.setVariables( "DEVICEID", deviceId );

			if ( appData != null )
			{
				appData.setGlobalMacro( "##DEVICEID##", deviceId );
				appData.setGlobalMacro( "##ANDROIDID##", Utils.getAndroidId( app ) );
			}
		}

		Intent intentLogin = XoneBaseActivity.getTargetEditView( loginDataCollection );

		intentLogin.setAction( Intent.ACTION_MAIN );
		intentLogin.putExtra( "collname", loginDataCollection.getName() );
		intentLogin.putExtra( "mask", 0 );
		intentLogin.putExtra( "newobject", true );

		// The result comes back under 502 and goes to doCustomLogin.
		startActivityForResult( intentLogin, 502 );
	}

	public void editCustomObject( IXoneObject vObject )
	{
		if ( vObject == null )
			return;

		IXoneCollection ownerCollection = vObject.getOwnerCollection();

		Intent intentMain = XoneBaseActivity.getTargetEditView( ownerCollection );

		intentMain.setAction( Intent.ACTION_MAIN );
		intentMain.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intentMain.putExtra( "collname", ownerCollection.getName() );
		intentMain.putExtra( "saveandquit", true );
		intentMain.putExtra( "index", ownerCollection.ObjectIndex( vObject ) );

		// For objects nested under an owner object, the object is pushed on xoneApp under a random
		// integer id, which is also passed as "parentID" so the edit view can find it.
		if ( ownerCollection.getOwnerObject() != null )
		{
			intentMain.putExtra( "pushobject", true );

			Integer iGuid = xoneApp.get().getRandomNumberGenerator().nextInt();

			intentMain.putExtra( "parentID", iGuid );
			xoneApp.get().pushObject( vObject, iGuid );
		}

		// Add translate animations to edit view (create new activity).
		XoneBaseActivity.addAnimations( intentMain, ownerCollection );

		// Check is fullscreen property setup in collection.
		intentMain.putExtra( "fullscreen", NumberUtils.SafeToBool( XoneBaseActivity.SafeCollPropertyValue( ownerCollection, "fullscreen" ) ) );

		startActivity( intentMain );
	}

	private boolean doLogoffCollection() throws Exception
	{
		IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			return false;

		IXmlNode app = appData.getConfigFile();
		if ( app == null )
			return false;

		// Looks for a collection marked logoff-coll="true". Without one, the company's onlogoff
		// script is tried; with one, its edit view is started under 509 and true is returned so
		// quitApp does not finish yet.
		IXmlNode collpropsNode = app.SelectSingleNode( "collprops" );

		IXmlNode collNode = collpropsNode.SelectSingleNode( "coll", "logoff-coll", "true" );
		if ( collNode == null )
			return executeLogoffNode();

		String sCollName = collNode.getAttrValue( "name" );

		IXoneCollection coll = appData.GetCollection( sCollName );
		if ( coll == null )
			return false;

		Intent intentEdit = XoneBaseActivity.getTargetEditView( coll );

		intentEdit.setAction( Intent.ACTION_MAIN );
		intentEdit.putExtra( "collname", sCollName );
		intentEdit.putExtra( "mask", 0 );
		intentEdit.putExtra( "newobject", true );

		startActivityForResult( intentEdit, 509 );

		return true;
	}

	private boolean executeLogoffNode()
	{
		final IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			return false;

		// Returns false when there is no company or no onlogoff node, so quitApp finishes at once;
		// otherwise a background thread runs the script and finishes the app.
		final IXoneObject company = appData.getCompany();
		if ( company == null )
			return false;

		IXoneCollection companyColl = company.getOwnerCollection();

		IXmlNode collsNode = companyColl.getProperties();

		IXmlNode logoffNode = collsNode.SelectSingleNode( "onlogoff" );
		if ( logoffNode == null )
			return false;

		new Thread(new Runnable()
		{
			@Override
		   public void run()
		   {
				try
				{
					if ( xoneApp.getAppData() == null )
						finishApp();

					// Polls every 50 ms until no script is running, so onlogoff does not start
					// while another script is still executing.
					while ( appData.IsScriptExecute() )
						Thread.sleep( 50 );

					IXoneObject company = appData.getCompany();

					IXoneCollection ownerCollection = company.getOwnerCollection();

					ownerCollection.ExecuteCollAction( "onlogoff" );

					finishApp();
				}
				catch (InterruptedException e)
				{
					// User quited app while our app is executing logoff script
				}
				catch (Exception e)
				{
					IXoneError vError = appData.getError();
					if ( vError != null )
					{
						int nCode = vError.getNumber();
						// Error -8100 with an empty description ends quietly, the same rule
						// HandleErrors applies. Other script errors go to the handler as message
						// 701 with code, title and description.
						if ( ( nCode == -8100 ) && TextUtils.isEmpty( vError.getDescription() ) )
							return;

						Message msg = handler.obtainMessage();
						msg.what = 701;

						Bundle data = new Bundle();
						data.putInt( "code", nCode );
						data.putString( "title", "Logoff error" );
						data.putString( "message", vError.getDescription() );
						msg.setData( data );

						handler.sendMessage( msg );
					}
					else
						handleError( e );
				}
		   }
		}).start();

		return true;
	}

	void finishApp()
	{
		finishApp( RESULT_OK, null );
	}

	private void finishApp( int resultCode, Intent data )
	{
		xoneApp app = xoneApp.get();

		final IXoneApp appData = xoneApp.getAppData();

		try
		{
			Utils.hideNotification( this );

			if ( appData != null )
			{
				// Waits up to 600 loops of 100 ms, about 60 seconds, for running scripts before
				// the activities are closed.
				int nWaitLoops = 0;
				// Delay the destroy until all JavaScript has finished, with a
				// timeout
				while ( ( nWaitLoops++ < 600 ) && ( appData.IsScriptExecute() ) )
				{
					try
					{
						Thread.sleep( 100 );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
			}

			XOneExecutor.disposeExecuteActionAfterDelayExecutor();

			xoneApp.closeAllActivities();

			AppForegroundService.stop();

			WatchDogService.stopWatchdog();

			LoadAppAsyncTask task = app.getLoadAppAsyncTask();

			// Only a NormalLoadAppAsyncTask is cancelled, and its LoadAppActivity is finished on
			// the UI thread.
			if ( task instanceof NormalLoadAppAsyncTask )
			{
				task.cancel( true );

				LoadAppActivity activity = ( (NormalLoadAppAsyncTask)task ).getLoadAppActivity();
				if ( activity != null )
					runOnUiThread( new MainEntryFinishActivityRunnable( activity ) );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			// The result is set only when a data intent is given. Finishing is posted to the UI
			// thread because this also runs from the logoff background thread.
			if ( data != null )
				setResult( resultCode, data );

			runOnUiThread( new MainEntryFinishActivityRunnable( this ) );
		}
	}

	private void deleteCacheOnExit()
	{
		StringBuilder sb = new StringBuilder();
		if ( !TextUtils.isEmpty( "cache/media" ) )
			sb.append( '/' ).append( "cache/media" );

		// Resolves "cache/media" against the app's execution path and deletes the folder if it
		// exists.
		String sFilePath = Utils.getAbsolutePath( xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), StringUtils.TrimFirstString( sb.toString(), "/" ), false );
		if ( TextUtils.isEmpty( sFilePath ) )
			return;

		File cacheDir = new File( sFilePath );
		if ( cacheDir.exists() )
			Utils.deleteFolder( cacheDir );
	}

	public void showReplicaConsole()
	{
		Intent intent = new Intent( this, ReplicaConsoleActivity.class );

		intent.setAction( Intent.ACTION_MAIN );
		// The new-task flag starts the console outside this activity's result flow; it receives
		// the current app name.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		intent.putExtra( "appname", sAppName );

		startActivity( intent );
	}

	private void initAllMaintenanceData() throws Exception
	{
		IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			return;

		IXoneObject currentCompany = appData.getCurrentCompany();

		IXoneCollection collCompanies;

		// The maintenance settings come from the current company's collection, or from the
		// "Empresas" collection when no company is selected.
		if ( currentCompany != null )
			collCompanies = currentCompany.getOwnerCollection();
		else
			collCompanies = appData.GetCollection( "Empresas" );

		IXmlNode collPropertiesNode = collCompanies.getProperties();
		if ( collPropertiesNode == null )
			return;

		IXmlNode maintenanceNode = collPropertiesNode.SelectSingleNode( "maintenance" );
		if ( maintenanceNode == null )
			return;

		IXmlNodeList actionNodes = maintenanceNode.getChildNodes();

		for ( int i = 0; i < actionNodes.count(); i++ )
		{
			IXmlNode actionNode = actionNodes.get( i );

			// Only child nodes named "action" are used, and an action named "replica" is skipped.
			if ( !TextUtils.equals( "action", actionNode.getName() ) )
				continue;

			if ( TextUtils.equals( "replica", XmlUtils.GetNodeAttr( actionNode, "name" ) ) )
				continue;

			MaintenanceData maintenanceData = xoneApp.get().getMaintenanceData( actionNode, collCompanies );
			if ( maintenanceData == null )
				continue;

			lstMaintenanceData.add( maintenanceData );
		}
	}

	private void runMaintenanceTasks()
	{
		// Each gathered entry is handed to MaintenanceJob.scheduleNew.
		for ( MaintenanceData data : lstMaintenanceData )
			MaintenanceJob.scheduleNew( data );
	}

	public void setIsInLoginProccess( boolean value )
	{
		bIsLoginProccess = value;
	}

	public boolean isNotInLoginProcess()
	{
		return !bIsLoginProccess;
	}

	void clickLogin( DialogInterface dialog )
	{
		IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			return;

		try
		{
			// The dialog is cast to read its username and password fields; a null Editable becomes
			// a null string.
			Dialog dlg = (Dialog) dialog;

			EditText etUsername = (EditText) dlg.findViewById( R.id.username_edit );
			EditText etPassword = (EditText) dlg.findViewById( R.id.password_edit );

			String sUsername = etUsername.getText() == null ? null : etUsername.getText().toString();
			String sPassword = etPassword.getText() == null ? null : etPassword.getText().toString();
			String sErrorMsg = getString( R.string.usererror );

			IXoneObject sDemoUsuario = appData.LogonUser( sUsername, sPassword, sErrorMsg );
			// A failed logon shows the user error and closes the login dialog; that error's OK
			// goes to LocalLoginOnClickListener.
			if ( sDemoUsuario == null )
			{
				showUserError();

				dialog.dismiss();
			}
			else
			{
				Utils.setLastAppExecutedField( getApplicationContext(), sUsername, sAppName + "##user" );
				xoneApp.get().bLoginFinished = true;

				// removeDialog discards the cached login dialog, so onCreateDialog builds a fresh
				// one with updated state next time.
				removeDialog( mainEntry.LOGIN_DIALOG );

				if ( doInitMainMenu() )
					doShowEntryPoint();
				else
					doShowAppWizard();
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();

			String sMessage = e.getMessage();
			if ( TextUtils.isEmpty( sMessage ) )
				sMessage = e.getClass().getSimpleName();

			// Exceptions show their message, or the exception's simple class name when the message
			// is empty.
			showUserError( sMessage );
		}
	}

	private void showUserError()
	{
		AlertDialog.Builder builderNoApp = UiUtils.getNewThemedAlertDialogBuilder( this, xoneApp.get().getAppTheme() );
		builderNoApp.setTitle( R.string.usererror_title );
		builderNoApp.setMessage( R.string.usererror );
		builderNoApp.setCancelable( false );

		builderNoApp.setPositiveButton( R.string.aceptar, new LocalLoginOnClickListener( this ) );

		builderNoApp.create().show();
	}

	private void showUserError( CharSequence sMessage )
	{
		AlertDialog.Builder builderNoApp = UiUtils.getNewThemedAlertDialogBuilder( this, xoneApp.get().getAppTheme() );
		builderNoApp.setTitle( R.string.usererror_title );
		builderNoApp.setMessage( sMessage );
		builderNoApp.setCancelable( false );

		builderNoApp.setPositiveButton( R.string.aceptar, new LocalLoginOnClickListener( this ) );

		builderNoApp.create().show();
	}

	private void createMenuView( int nSelectItem ) throws Exception
	{
		RelativeLayout vRelLayout = (RelativeLayout)findViewById( R.id.mainview );
		// Before rebuilding, the panel tab host is cleared and dropped along with all previous
		// children of the main view.
		if ( vRelLayout.getChildCount() > 0 )
		{
			if ( panelTabHost != null )
			{
				panelTabHost.setup();
				panelTabHost.clearAllTabs();
				panelTabHost.removeAllViews();

				panelTabHost = null;
			}

			vRelLayout.removeAllViews();
		}

		IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			return;

		MenuParentItem currentMenu = xoneApp.get().getMenusItem( appData.getUser() );

		VerticalWizardView appView = new VerticalWizardView( this );
		// The wizard receives the current user's menu, the saved mode, the item to select and the
		// container's measured width.
		appView.setData( currentMenu, nMenusMode, nSelectItem, vRelLayout.getMeasuredWidth() );
		vRelLayout.addView( appView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

		doPanelCheck( currentMenu, vRelLayout );
	}

	/**
	 * Recursive depth-first search that collects list views in child order and does not look
	 * inside a VerticalListView once found; a null parent returns an empty list.
	 */
	private ArrayList<VerticalListView> findAllVerticalListViews( ViewGroup parent )
	{
		final ArrayList<VerticalListView> lstVerticalListViews = new ArrayList<>();

		if ( parent == null )
			return lstVerticalListViews;

		int nChildCount = parent.getChildCount();

		for ( int i = 0; i < nChildCount; i++ )
		{
			View child = parent.getChildAt( i );

			if ( child instanceof VerticalListView )
				lstVerticalListViews.add( (VerticalListView) child );
			else if ( child instanceof ViewGroup )
				lstVerticalListViews.addAll( findAllVerticalListViews( (ViewGroup) child ) );
		}

		return lstVerticalListViews;
	}

	private void loadFromSavedInstance( Bundle bundle ) throws IOException
	{
		String sAppName = bundle.getString( "appname" );

		// The restored app must still have its data folder; otherwise the no-app dialog is shown.
		File fileAppDir = new File( getApplicationContext().getFilesDir().getParent() + "/app_" + sAppName
				+ "/" );

		if ( !fileAppDir.exists() || !fileAppDir.isDirectory() )
		{
			showNoAppInstalled();

			return;
		}

		String lastAppExecuted = Utils.getLastAppExecutedField( getApplicationContext(), "appname", null );
		if ( !StringUtils.StringsAreEqual( sAppName, lastAppExecuted ) )
			Utils.setLastAppExecutedField( getApplicationContext(), sAppName, "appname" );

		this.sAppName = sAppName;

		nMenusMode = getAppWizardMenuMode(this.sAppName);

		final IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			return;

		// An empty restored name stops before the user interface is set.
		if ( TextUtils.isEmpty( sAppName ) )
			return;

		appData.setUserInterface( new XoneGlobalUI() );

		try
		{
			xoneApp.get().setAppName( sAppName );

			xoneApp.get().setUseTranslation( StringUtils.ParseBoolValue( Utils.getFieldFromFile( xoneApp.get().getExecutionPath(), "app.ini", "UseTranslation" ), true ) );
		}
		catch ( Exception e )
		{
			showCustomUserError( e );
		}
	}

	AlertDialog getErrorDialog( final Throwable t, OnClickListener onClickListener )
	{
		return getErrorDialog( this, t, null, onClickListener );
	}

	AlertDialog getErrorDialog( CharSequence msg, OnClickListener onClickListener )
	{
		return getErrorDialog( this, null, msg, onClickListener );
	}

	private AlertDialog getErrorDialog( Activity activity, final Throwable t, CharSequence messageObject, OnClickListener onClickListener )
	{
		AlertDialog.Builder builderNoApp = UiUtils.getNewThemedAlertDialogBuilder( activity );

		String sStackTrace = "";

		// If we have a permissions exception, then there's not chance to send a useful stack trace
		boolean bHasBugReportCapability = true;

		/*
		 * Don't send this to the bug report form
		 */
		if ( t instanceof PermissionsException )
		{
			messageObject = t.getMessage();

			bHasBugReportCapability = false;

			builderNoApp.setCancelable( false );
		}
		else if ( t instanceof JavaScriptException )
		{
			messageObject = t.getMessage();

			bHasBugReportCapability = false;
		}
		else if ( t != null )
		{
			messageObject = Utils.getThrowableMessage( t );

			sStackTrace = Utils.getThrowableStackTrace( t );
		}

		builderNoApp.setIcon( android.R.drawable.ic_dialog_alert );
		builderNoApp.setTitle( R.string.error );
		builderNoApp.setMessage( messageObject );

		// Without a listener, OK only dismisses the dialog.
		if ( onClickListener == null )
			onClickListener = new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					dialog.dismiss();
				}
			};

		builderNoApp.setPositiveButton( R.string.aceptar, onClickListener );

		if ( bHasBugReportCapability )
			builderNoApp.setNeutralButton( R.string.send_bug_report, new SendBugReportListener( activity, messageObject, sStackTrace ) );

		Utils.SafeDismissDialog( vErrorDialog );

		vErrorDialog = builderNoApp.create();

		// The dialog is returned unshown; callers show it and then apply the font.
		vErrorDialog.setOwnerActivity( activity );

		return vErrorDialog;
	}

	public void showMessageBox( int nMode, String sTitle, String sText, SoundManagerSettings settings )
	{
		if ( Utils.isUiThread() )
		{
			// getNewMessageBoxDialog dismisses the previous message box, so one at a time is
			// tracked; off the UI thread a runnable with the same arguments is posted.
			MessageBoxDialog dialog = getNewMessageBoxDialog();

			dialog.refresh( nMode, false, settings, sTitle, sText );
			dialog.show();
		}
		else
			runOnUiThread( new MainEntryShowMessageBoxRunnable( this, nMode, sTitle, sText, settings ) );
	}

	public MessageBoxDialog getNewMessageBoxDialog()
	{
		Utils.SafeDismissDialog( vMessageBoxDialog );

		vMessageBoxDialog = new MessageBoxDialog( this );

		return vMessageBoxDialog;
	}

	public void sendQuitAppMessage( boolean bExitApp )
	{
		Message msg = handler.obtainMessage( 704 );
		msg.what = 704;
		// Message 704 carries the exit flag in arg2 as 1 or 0.
		msg.arg2 = ( bExitApp ? 1 : 0 );

		handler.sendMessage( msg );
	}

	public void initEntryPoint() throws Exception
	{
		IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			return;

		// Mirrors the login permission flow: without a configured entry point nothing happens.
		// Otherwise the collection launches directly or after its declared permissions are
		// granted.
		String hEntryPoint = appData.getEntryPointCollection( appData.GetCurrentVisualConditions() );
		if ( TextUtils.isEmpty( hEntryPoint ) )
			return;

		final IXoneCollection dataCollectionEntryPoint = appData.GetCollection( hEntryPoint );

		if ( !PermissionManager.isRuntimePermissionCheckNeeded( getApplicationContext() ) )
		{
			doLaunchEntryPoint( dataCollectionEntryPoint );

			return;
		}

		IXmlNode permissionsNode = dataCollectionEntryPoint.GetNode( "permissions" );
		if ( permissionsNode == null )
		{
			doLaunchEntryPoint( dataCollectionEntryPoint );

			return;
		}

		final IXmlNodeList permissionNodeList = permissionsNode.getChildNodes();
		if ( ( permissionNodeList != null ) && ( permissionNodeList.count() > 0 ) )
		{
			LinkedHashSet<String> lstPermissions = new LinkedHashSet<>();

			for ( IXmlNode permissionNode : permissionNodeList )
			{
				if ( permissionNode == null )
					throw new IllegalArgumentException( "Null permission node" );

				List<String> resolvedPermissions = PermissionManager.resolvePermissionGroup( permissionNode.getAttrValue( "name" ) );

				lstPermissions.addAll( resolvedPermissions );
			}

			PermissionsRequestTask task = new PermissionsRequestTask( true, REQUEST_CODE_PERMISSIONS, getString( R.string.you_must_enable_permissions_to_use_this_app ), lstPermissions )
			{
				@Override
				public void onPermissionsGranted( List<String> permissions )
				{
					try
					{
						doLaunchEntryPoint( dataCollectionEntryPoint );
					}
					catch ( Exception e )
					{
						handleError( e );
					}
				}

				@Override
				public void onPermissionsDenied( List<String> permissions )
				{
				}
			};
			requestNeededPermissions( task );

			return;
		}

		doLaunchEntryPoint( dataCollectionEntryPoint );
	}

	public void doLaunchEntryPoint( IXoneCollection dataCollectionEntryPoint ) throws Exception
	{
		// Maintenance is scheduled before the entry point opens.
		initAllMaintenanceData();
		runMaintenanceTasks();

		Intent intentMain;

		String sMode = xoneApp.get().getEntryPointMode();

		// Picks the activity by entry-point mode, case-insensitively: empty or "edit" opens the
		// edit view, "calendar" and "grid" open their views, and unknown modes log and fall back
		// to the edit view. The result comes back under 511.
		if ( TextUtils.isEmpty( sMode ) )
			intentMain = XoneBaseActivity.getTargetEditView( dataCollectionEntryPoint );
		else if ( sMode.compareToIgnoreCase( "calendar" ) == 0 )
			intentMain = new Intent( this, MainCalendarViewActivity.class );
		else if ( sMode.compareToIgnoreCase( "grid" ) == 0 )
			intentMain = new Intent( this, MainListCollectionActivity.class );
		else if ( sMode.compareToIgnoreCase( "edit" ) == 0 )
			intentMain = XoneBaseActivity.getTargetEditView( dataCollectionEntryPoint );
		else
		{
			Utils.DebugLog( "XOneAndroidFramework", "Loading entry point error, unknown collection mode " + sMode );

			intentMain = XoneBaseActivity.getTargetEditView( dataCollectionEntryPoint );
		}

		intentMain.putExtra( "collname", dataCollectionEntryPoint.getName() );
		intentMain.putExtra( "mask", 0 );
		intentMain.putExtra( "newobject", true );

		startActivityForResult( intentMain, 511 );
	}

	public void HandleErrors( int nResponseCode, String sTitle, String sMessage )
	{
		if ( ErrorsJobs.isKnownErrorCode( nResponseCode ) )
		{
			// Actions codes that frameworks know
			// Error codes that must do nothing.
			if ( ( nResponseCode == -666 ) || ( ( nResponseCode == -8100 ) && TextUtils.isEmpty( sMessage ) ) )
				return;

			if ( !StringUtils.IsEmptyString( sMessage ) )
			{
				if ( "##EXIT##".equals( sMessage ) )
					finish( "mainEntry.HandleErrors(): ##EXIT## macro" );
				else if ( "##EXITAPP##".equals( sMessage ) )
					finish( "mainEntry.HandleErrors(): ##EXITAPP## macro" );
				else
				{
					showInfoMessageDialog( nResponseCode, sTitle, sMessage );
				}
			}
			else
				showInfoMessageDialog( nResponseCode, sTitle, "NO DESCRIPTION" );
		}
		else
			showInfoMessageDialog( nResponseCode, sTitle, sMessage );
	}

	private void showInfoMessageDialog( int nResponseCode, CharSequence sTitle, CharSequence sMessage )
	{
		AlertDialog dialog = getInfoMessageDialog( nResponseCode, sTitle, sMessage );

		dialog.show();

		TextView tvMessage = (TextView) dialog.findViewById( android.R.id.message );
		if ( tvMessage != null )
			tvMessage.setTypeface( getDefaultTypeface() );
	}

	private AlertDialog getInfoMessageDialog( int nResponseCode, CharSequence sTitle, CharSequence sMessage )
	{
		AlertDialog.Builder builderInfoMsg = UiUtils.getNewThemedAlertDialogBuilder( this, xoneApp.get().getAppTheme() );

		// Response code 0 gets the info icon; every other code gets the alert icon. Empty titles
		// and messages are left unset.
		if ( nResponseCode == 0 )
			builderInfoMsg.setIcon( android.R.drawable.ic_dialog_info );
		else
			builderInfoMsg.setIcon( android.R.drawable.ic_dialog_alert );

		if ( !TextUtils.isEmpty( sTitle ) )
			builderInfoMsg.setTitle( sTitle );

		if ( !TextUtils.isEmpty( sMessage ) )
			builderInfoMsg.setMessage( sMessage );

		builderInfoMsg.setPositiveButton( R.string.aceptar, new MainEntryShowInfoMessageOnClick(this) );

		AlertDialog dialog = builderInfoMsg.create();

		dialog.setOwnerActivity( this );

		return dialog;
	}

	/**
	 * Depth-first search: the item's own panel wins, then each child subtree in order. It returns
	 * null when the item has no parent menu, without looking at the children.
	 */
	private String getPanelColl( MenuParentItem parentItem )
	{
		if ( parentItem == null )
			return null;

		MenuItemData menu = parentItem.getParentMenu();
		if ( menu == null )
			return null;

		String panel = menu.getPanel();
		if ( !TextUtils.isEmpty( panel ) )
			return panel;

		ArrayList<MenuParentItem> lstMenuList = parentItem.getMenuList();
		if ( ( lstMenuList != null ) && ( lstMenuList.size() > 0 ) )
		{
			for ( int i = 0; i < lstMenuList.size(); i++ )
			{
				panel = getPanelColl( lstMenuList.get( i ) );
				if ( !TextUtils.isEmpty( panel ) )
					return panel;
			}
		}

		return null;
	}

	private void doPanelCheck( MenuParentItem parentItem, RelativeLayout vRelLayout ) throws Exception
	{
		if ( parentItem == null )
			return;

		IXoneApp appData = xoneApp.getAppData();
		if ( appData == null )
			return;

		String panelColl = getPanelColl( parentItem );
		if ( TextUtils.isEmpty( panelColl ) )
			return;

		IXoneCollection viewColl = appData.GetCollection( panelColl );
		if ( viewColl == null )
			return;

		// Panel width and height are parsed from the collection's "width" and "height" properties
		// against the app's base size and the container size.
		int nTabWidth = Utils.getDimensionFromString( getResources(), viewColl.CollPropertyValue( "width" ), getApp().getBaseWidth(), vRelLayout.getWidth(), vRelLayout.getWidth(), -1 );
		int nTabHeight = Utils.getDimensionFromString( getResources(), viewColl.CollPropertyValue( "height" ), getApp().getBaseHeight(), vRelLayout.getHeight(), vRelLayout.getHeight(), -1 );

		panelTabHost = (TabHost)TabHost.inflate( this, R.layout.panel, null );
		// Setting up with the local activity manager lets the tab content run the panel's edit
		// activity inside this ActivityGroup.
		panelTabHost.setup( getLocalActivityManager() );
		panelTabHost.setClickable( true );
		panelTabHost.clearAllTabs();

		View tab = panelTabHost.findViewById( android.R.id.tabcontent );
		if ( tab != null )
		{
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( nTabWidth, nTabHeight );

			tab.setLayoutParams( layoutParams );
		}

		TabHost.TabSpec dailyTabSpec = panelTabHost.newTabSpec( "panel" );
		dailyTabSpec.setIndicator( "panel" );
		dailyTabSpec.setContent( getPanelIntent( viewColl ) );
		panelTabHost.addTab( dailyTabSpec );

		// The panel is placed at the bottom-left of the main view, on top of the wizard added
		// before it.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( nTabWidth, nTabHeight );
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );

		vRelLayout.addView( panelTabHost, layoutParams );
	}

	private Intent getPanelIntent( IXoneCollection viewColl )
	{
		Intent intentMain = XoneBaseActivity.getTargetEditView( viewColl );

		intentMain.setAction( Intent.ACTION_MAIN );
		intentMain.putExtra( "collname", viewColl.getName() );
		intentMain.putExtra( "newobject", true );
		// The "ispanel" extra marks the edit view as embedded in the panel tab.
		intentMain.putExtra( "ispanel", true );

		return intentMain;
	}

	private void saveAppWizardMenuMode( String appName, int mode )
	{
		android.content.SharedPreferences preferences = getApplicationContext().getSharedPreferences( appName, Context.MODE_PRIVATE );

		android.content.SharedPreferences.Editor prefEditor = preferences.edit();

		prefEditor.putInt( "menu_mode", mode );

		// apply() writes asynchronously from API 9 on; older levels fall back to the blocking
		// commit().
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
			prefEditor.apply();
		else
			prefEditor.commit();
	}

	private int getAppWizardMenuMode( String appName )
	{
		if ( TextUtils.isEmpty( appName ) )
			return 1;

		android.content.SharedPreferences preferences = getApplicationContext().getSharedPreferences( appName, Context.MODE_PRIVATE );

		return preferences.getInt( "menu_mode", 1 );
	}

	private void launchHotswapActivity()
	{
		// The hotswap setup activity is found by reflection; when it is absent nothing is started.
		Class<?> clHotswapActivity = WrapReflection.SafeGetClass( "com.pelvera.android.hotswap.activities.SetupActivity" );
		if ( clHotswapActivity == null )
			return;

		Intent intent = new Intent( getApplicationContext(), clHotswapActivity );

		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		startActivity( intent );
	}

	void installAppFromAssetsIfNeeded()
	{
		// Starts the async install task with this activity and the handler.
		new CreateAppFromAssetsAsyncTask( this, handler ).execute();
	}

	private void requestExternalStoragePermission() throws Exception
	{
		String externalStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
		String saveData        = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		// A mandatory task for both storage permissions under REQUEST_CODE_PERMISSIONS_ASSETS_APP;
		// grant starts the install, and denial is left to the retry dialog in
		// onRequestPermissionsResult.
		PermissionsRequestTask task = new PermissionsRequestTask( true, REQUEST_CODE_PERMISSIONS_ASSETS_APP, getString( R.string.you_must_enable_permissions_to_use_this_app ),
				externalStorage, saveData )
		{
			@Override
			public void onPermissionsGranted( List<String> permissions )
			{
				installAppFromAssetsIfNeeded();
			}

			@Override
			public void onPermissionsDenied( List<String> permissions )
			{
			}
		};

		requestNeededPermissions( task );
	}

	private boolean needsExternalStoragePermission() throws IOException
	{
		String[] assingedAssets = xoneApp.getContext().getAssets().list( "" );
		if ( ( assingedAssets == null ) || assingedAssets.length <= 0 )
			return false;

		ArrayList<String> lstExternalAssets = new ArrayList<>();

		// Storage permission is needed only if some top-level asset folder contains the license
		// file and also an entry named "files", matched case-insensitively.
		for ( String assetFile : assingedAssets )
			if ( isAssetsApplicationFolder( assetFile ) )
				lstExternalAssets.add( assetFile );

		if ( lstExternalAssets.size() <= 0 )
			return false;

		for ( String folderName : lstExternalAssets )
		{
			if ( folderName == null )
				continue;

			String[] names = xoneApp.getContext().getAssets().list( folderName );

			if ( names == null )
				continue;

			for ( String filename : names )
				if ( filename.toLowerCase().equals( "files" ) )
					return true;
		}

		return false;
	}

	/**
	 * An asset folder counts as an application when one of its entries matches the license_file
	 * string resource exactly.
	 */
	private static boolean isAssetsApplicationFolder( String name ) throws IOException
	{
		final String[] list = xoneApp.getContext().getAssets().list( name );
		if ( list != null )
		{
			final CharSequence cLicense = xoneApp.getContext().getText( R.string.license_file );

			for ( String license : list )
				if ( TextUtils.equals( license, cLicense ) )
					return true;
		}

		return false;
	}

	public boolean isAppFullyInstalled(String _sAppName) {
		if (TextUtils.isEmpty(_sAppName))
			return false;

		// Fully installed means mappings.xml, license.ini and bd/gestion.db all exist under the
		// app's data folder; an empty name returns false.
		final String appPath = getApplicationContext().getApplicationInfo().dataDir +
				"/app_" + _sAppName;

		File appDir = new File(appPath);
		if (!appDir.exists())
			return false;

		File mappingsFile = new File(appDir, "mappings.xml");
		File licenseFile = new File(appDir, "license.ini");
		File databaseFile = new File(appDir, "bd/gestion.db");

		return mappingsFile.exists() && licenseFile.exists() && databaseFile.exists();
	}
}
