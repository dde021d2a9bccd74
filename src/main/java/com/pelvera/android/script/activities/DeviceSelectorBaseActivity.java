/*
 * Base activity that gives device selectors toasts, error dialogs and runtime permission helpers.
 * handleError builds an alert with an OK button and a bug report button and shows it on the UI
 * thread. It shows nothing when the activity is destroyed or a previous error dialog is still
 * visible. The static helpers decide whether permissions need a runtime check, test each one, and
 * send a request whose result returns to the subclass's onRequestPermissionsResult.
 */
package com.pelvera.android.script.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;

public abstract class DeviceSelectorBaseActivity extends AppCompatActivity implements DialogInterface.OnClickListener
{
	private static final String _CLASSNAME = "XOneAndroidFramework";

	/**
	 * Holds the last error dialog. It is read to suppress new dialogs while one is visible, so of
	 * several quick errors only the first appears.
	 */
	AlertDialog vErrorDialog;

	/**
	 * isDestroyed exists only from API 17. Older versions always report not destroyed, so errors
	 * are never skipped there for that reason.
	 */
	public boolean isDestroyedCompat()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return isDestroyed();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Toasts are made on the UI thread; when called from another thread, the same toast is posted
	 * through runOnUiThread.
	 */
	public void showToast(final int nId)
	{
		if (Utils.isUiThread())
		{
			Toast.makeText(getApplicationContext(), nId, Toast.LENGTH_LONG).show();
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(DeviceSelectorBaseActivity.this.getApplicationContext(), nId, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	AlertDialog getErrorDialog(final Throwable t)
	{
		// The activity itself is the OK listener, so OK dismisses the dialog through onClick
		// below.
		return getErrorDialog(this, t, this);
	}

	AlertDialog getErrorDialog(final Activity activity, final Throwable t, final DialogInterface.OnClickListener onClickListener)
	{
		// The owner activity is set so the dialog is tied to the activity that shows it.
		AlertDialog dialog = getErrorDialogBuilder(activity, t, onClickListener).create();
		dialog.setOwnerActivity(activity);
		return dialog;
	}

	private AlertDialog.Builder getErrorDialogBuilder(
			final Activity activity,
			final Throwable t,
			final DialogInterface.OnClickListener onClickListener)
	{
		String message = Utils.getThrowableMessage(t);
		String generalMessage = Utils.getThrowableStackTrace(t);
		
		AlertDialog.Builder dialog;

		// Up to API 15 the plain builder is used; later versions get the light device-default
		// theme.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			dialog = new AlertDialog.Builder(this);
		}
		else
		{
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}

		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.error);
		dialog.setMessage(message);
		// With no listener given, OK only dismisses the dialog.
		dialog.setPositiveButton("OK", onClickListener == null ? new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int nWhich)
			{
				dialog.dismiss();
			}
		} : onClickListener);

		// The bug report button carries the full stack trace, while the dialog text shows only the
		// throwable's message.
		dialog.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(activity, null, generalMessage));

		return dialog;
	}

	public void handleError(final Throwable t)
	{
		// The stack trace is printed before any check, so even skipped errors reach the log. The
		// two-argument overload does not print it.
		t.printStackTrace();

		if (isDestroyedCompat())
		{
			Utils.DebugLog(_CLASSNAME, "An exception has happened while the activity was being destroyed");
			return;
		}
		
		// The field is copied to a local so both checks see the same dialog. A visible dialog
		// means this error is dropped, not queued.
		AlertDialog errorDialog = vErrorDialog;
		if (errorDialog != null && errorDialog.isShowing())
		{
			return;
		}

		// Off the UI thread, the dialog is built in a posted runnable.
		if (Utils.isUiThread())
		{
			vErrorDialog = getErrorDialog(t);
			vErrorDialog.show();
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Destruction is checked again because the activity may have been destroyed
					// before the posted runnable runs.
					if (isDestroyedCompat())
					{
						Utils.DebugLog(_CLASSNAME, "An exception has happened while the activity was being destroyed");
						return;
					}
					vErrorDialog = getErrorDialog(t);
					vErrorDialog.show();
				}
			});
		}
	}

	/**
	 * Same flow as the one-argument form, except that OK runs the given listener and no stack
	 * trace is printed.
	 */
	public void handleError(final Throwable t, final DialogInterface.OnClickListener onClickListener)
	{
		if (isDestroyedCompat())
		{
			Utils.DebugLog(_CLASSNAME, "An exception has happened while the activity was being destroyed");
			return;
		}
		
		AlertDialog errorDialog = vErrorDialog;
		if (errorDialog != null && errorDialog.isShowing())
		{
			return;
		}

		if (Utils.isUiThread())
		{
			vErrorDialog = getErrorDialog(this, t, onClickListener);
			vErrorDialog.show();
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (isDestroyedCompat())
					{
						Utils.DebugLog(_CLASSNAME, "An exception has happened while the activity was being destroyed");
						return;
					}
					vErrorDialog = getErrorDialog(DeviceSelectorBaseActivity.this, t, onClickListener);
					vErrorDialog.show();
				}
			});
		}
	}

	/**
	 * Default OK handler for getErrorDialog(Throwable); it dismisses the dialog.
	 */
	@Override
	public void onClick(DialogInterface where, int nWhat)
	{
		if (where != null)
		{
			where.dismiss();
		}
	}
	
	/**
	 * For example, an app targeting SDK 22 running on an Android 8 device returns true, so no
	 * permission gets checked.
	 */
	public static boolean isRuntimePermissionCheckNotNeeded(final Context context)
	{
		// Versões anteriores à 6.0 (API 23) não necessitam de checagem in-runtime
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		
		// A partir do Android 6.0, um app só não necessita da checagem em runtime caso seu targetSdkVersion
		// for menor que 23
		return DeviceSelectorBaseActivity.getTargetSdkVersion(context) < Build.VERSION_CODES.M;
	}
	
	
	// Função utilitária
	// Retorna o Target SDK Version da aplicação
	public static int getTargetSdkVersion(final Context context)
	{
		// A null context, application context or application info gives 7. Since 7 is below 23,
		// isRuntimePermissionCheckNotNeeded then skips all checks.
		if (context == null)
		{
			Utils.DebugLog(_CLASSNAME, "Error in Utils.getTargetSdkVersion(Context context), null context parameter passed. Returning default targetSdkVersion 7 (Android 2.1).");
			return 7;
		}
		
		final Context appContext = context.getApplicationContext();
		
		if (appContext == null)
		{
			Utils.DebugLog(_CLASSNAME, "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application context. Returning default targetSdkVersion 7 (Android 2.1).");
			return 7;
		}
		
		// Recuperar targetSdkVersion (22 Android 5.1, 23 Android M, 24 Android 7.0)
		final ApplicationInfo applicationInfo = appContext.getApplicationInfo();
		if (applicationInfo == null)
		{
			Utils.DebugLog(_CLASSNAME, "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application info. Returning default targetSdkVersion 7 (Android 2.1).");
			return 7;
		}
		return applicationInfo.targetSdkVersion;
	}
	
	public static boolean isPermissionGranted(final Context context, final String strPermission)
	{
		final PackageManager packageManager = context.getPackageManager();
		
		try
		{
			// The lookup only learns whether the device defines the permission. An unknown name
			// counts as granted, so one list can serve all devices.
			packageManager.getPermissionInfo(strPermission, 0);
		}
		catch (final PackageManager.NameNotFoundException PNFE)
		{
			// Permissão não encontrada neste dispositivo, ignorar permissões desnecessárias em cada dispositivos específicos
			Utils.DebugLog(_CLASSNAME, "Permission " + strPermission + " not found on this device, ignoring it");
			return true;
		}
		
		if (ContextCompat.checkSelfPermission(context, strPermission) == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		
		// No Android 6.0 esta permissão é considerada concedida
		if (strPermission.equals(Manifest.permission.CHANGE_NETWORK_STATE) &&
				Build.VERSION.RELEASE.equals("6.0"))
		{
			// The release string must equal "6.0" exactly, so a device reporting "6.0.1" does not
			// match.
			return true;
		}
		
		Utils.DebugLog(_CLASSNAME, "Permission not granted yet: " + strPermission);
		return false;
	}
	

	/**
	 * A null or empty list, or a device without runtime checks, passes at once. Otherwise the
	 * first permission not granted ends the loop with false.
	 */
	public static boolean arePermissionsGrantedFullCheck(final Context context, final String... strPermissions)
	{
		if (strPermissions == null)
		{
			return true;
		}
		
		if (strPermissions.length <= 0)
		{
			return true;
		}
		
		if (isRuntimePermissionCheckNotNeeded(context))
		{
			return true;
		}
		
		// Usual case - check on runtime
		for (final String strPermission: strPermissions)
		{
			if (!isPermissionGranted(context, strPermission))
			{
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * A null task throws a NullPointerException. The result arrives in the activity's
	 * onRequestPermissionsResult with the task's request code.
	 */
	public static void askPermissions(final Activity activity, final PermissionsRequestTask requestTask)
	{
		if (requestTask == null)
		{
			throw new NullPointerException("Empty permissions request");
		}
		
		ActivityCompat.requestPermissions(activity, requestTask.getRequestedPermissions(), requestTask.getRequestCode());
	}
}
