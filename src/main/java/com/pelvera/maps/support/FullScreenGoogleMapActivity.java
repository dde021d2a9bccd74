/*
 * Shows a full-screen map built from data passed in the launching intent, and shows error dialogs
 * for it. onCreate reads address, coordinate and description lists plus property, content and
 * marker-icon strings from the intent, and hands them to an XoneMapsViewEmbed that becomes the
 * whole content view; a failure there shows a toast and finishes the activity. Each handleError
 * overload returns early if the activity is destroyed, moves to the UI thread when needed, and
 * shows a dialog from getErrorDialogBuilder, keeping it in vErrorDialog. getErrorDialogBuilder
 * chooses the message, title, icon and bug-report button from the exception's type.
 */
package com.pelvera.maps.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.maps.R;
import com.pelvera.maps.ui.XoneMapsViewEmbed;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;

import java.util.ArrayList;

import org.mozilla.javascript.JavaScriptException;

import xone.runtime.core.XoneValidationException;
import xone.utils.IntentUtils;

public class FullScreenGoogleMapActivity extends FragmentActivity implements
		IErrorHandler

{

	/**
	 * Keys of the string-list extras read in onCreate, which passes an empty list as the fallback
	 * for each.
	 */
	public static final String EXTRA_INTENT_ADDRESS = "address";
	public static final String EXTRA_INTENT_COORDS = "coords";
	public static final String EXTRA_INTENT_DESCRIPTIONS = "descriptions";

	/**
	 * Keys of single-string extras; onCreate passes null as the fallback, so the map view may
	 * receive null for either.
	 */
	public static final String EXTRA_INTENT_PROP_NAME = "propname";

	public static final String EXTRA_INTENT_CONTENT_NAME = "contentname";

	public static final String GOOGLE_MAPS_API_KEY = "googlemaps-apikey";

	public static final String START_ZOOM = "start-zoom";
	public static final String MARKER_ICON = "marker-icon";

	/**
	 * Most recently created error dialog; only the Throwable-only handleError reads it, to avoid
	 * opening a second dialog over a visible one.
	 */
	private AlertDialog vErrorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			Intent adjustedIntent = getIntent();

			ArrayList<String> addresses = IntentUtils.SafeGetStringArrayList(
					adjustedIntent, EXTRA_INTENT_ADDRESS, new ArrayList<String>());
			ArrayList<String> coords = IntentUtils.SafeGetStringArrayList(
					adjustedIntent, EXTRA_INTENT_COORDS, new ArrayList<String>());
			ArrayList<String> descriptions = IntentUtils
					.SafeGetStringArrayList(adjustedIntent, EXTRA_INTENT_DESCRIPTIONS,
							new ArrayList<String>());

			String propName = IntentUtils.SafeGetString(adjustedIntent,
					EXTRA_INTENT_PROP_NAME, null);
			String contentName = IntentUtils.SafeGetString(adjustedIntent,
					EXTRA_INTENT_CONTENT_NAME, null);

			String markerIcon = IntentUtils.SafeGetString(adjustedIntent,
					MARKER_ICON, null);


			// The view is built and filled before setContentView, so a failure while loading the
			// data reaches the catch below before any view is attached.
			XoneMapsViewEmbed embed = new XoneMapsViewEmbed(this);
			embed.createViewWithPreloadedData(propName, contentName, descriptions, coords,
					addresses, markerIcon);

			setContentView(embed);

		} catch (Exception ex) {

			ex.printStackTrace();
			Utils.showToast(this, Utils.getThrowableMessage(ex));
			// Without a map there is nothing to show, so the activity closes after the toast
			// reports the exception message.
			finish();
		}

	}

	/**
	 * Activity.isDestroyed exists only from API 17; older releases always get false here, so the
	 * destroyed guards in handleError never return early on them.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean isDestroyedCompat(){
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1))
			return (this.isDestroyed());
		else
			return false;
	}

	public void handleError(final Throwable throwable) {

		throwable.printStackTrace();

		if(isDestroyedCompat()) {
			Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
			return;
		}



		// Only this overload declines to show a new dialog while one is visible; the other three
		// overloads replace vErrorDialog every time.
		if (vErrorDialog != null) {

            if (vErrorDialog.isShowing())
				return;

		}

		// Dialogs are created and shown on the UI thread; from another thread the work is posted
		// with runOnUiThread, and the runnable repeats the destroyed check because the activity
		// may be destroyed before it runs.
		if (Utils.isUiThread()) {


			vErrorDialog = getErrorDialog(throwable);
			vErrorDialog.show();

			// The message view is looked up only after show(), and the typeface is applied to it;
			// the null check covers a dialog layout with no view of that id.
			TextView object = vErrorDialog.findViewById(android.R.id.message);
			if (object != null)
				object.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));

		} else {

			runOnUiThread(new Runnable() {

				public void run() {

					if(isDestroyedCompat()){
						Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
						return;
					}

					vErrorDialog = getErrorDialog(throwable);
					vErrorDialog.show();

					TextView object = vErrorDialog.findViewById(android.R.id.message);
					if (object != null)
						object.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));

				}

			});

		}

	}

	public void handleError(final CharSequence sMessage) {

		if(isDestroyedCompat()) {
			Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
			return;
		}

		if (Utils.isUiThread()) {

			vErrorDialog = getErrorDialog(sMessage);
			vErrorDialog.show();

			TextView object = vErrorDialog.findViewById(android.R.id.message);
			if (object != null)
				object.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));

		} else {

			runOnUiThread(new Runnable() {

				public void run() {

					if(isDestroyedCompat()){
						Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
						return;
					}

					vErrorDialog = getErrorDialog(sMessage);
					vErrorDialog.show();

					TextView object = vErrorDialog.findViewById(android.R.id.message);
					if (object != null)
						object.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));
				}
			});

		}

	}

	/**
	 * The supplied listener becomes the OK button's handler in place of the default one that only
	 * dismisses.
	 */
	public void handleError(final Throwable throwable,
                            final DialogInterface.OnClickListener onClickListener) {

		throwable.printStackTrace();

		if(isDestroyedCompat()) {
			Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}

		if (Utils.isUiThread()) {

			vErrorDialog = getErrorDialogBuilder(this, throwable, null,
					onClickListener).create();
			vErrorDialog.show();

			TextView object = vErrorDialog.findViewById(android.R.id.message);
			if (object != null)
				object.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));

		} else {

			runOnUiThread(new Runnable() {

				public void run() {

					if(isDestroyedCompat()){
						Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");
						return;
					}

					AlertDialog.Builder builder = getErrorDialogBuilder(
							FullScreenGoogleMapActivity.this, throwable, null,
							onClickListener);
					vErrorDialog = builder.create();
					vErrorDialog.show();

					TextView object = vErrorDialog.findViewById(android.R.id.message);
					if (object != null)
						object.setTypeface(Utils.getDefaultTypeface(getApplicationContext()));

				}

			});

		}

	}

	/**
	 * Unlike the other overloads, this one leaves the message typeface unchanged.
	 */
	public void handleError(final CharSequence sMessage,
                            final DialogInterface.OnClickListener onClickListener) {

		if(isDestroyedCompat()) {
			Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}

		if (Utils.isUiThread()) {

			vErrorDialog = getErrorDialogBuilder(this, null, sMessage,
					onClickListener).create();
			vErrorDialog.show();

		} else {

			runOnUiThread(new Runnable() {

				public void run() {

					if(isDestroyedCompat()){
						Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");
						return;
					}

					AlertDialog.Builder builder = getErrorDialogBuilder(
							FullScreenGoogleMapActivity.this, null, sMessage,
							onClickListener);
					vErrorDialog = builder.create();
					vErrorDialog.show();
				}
			});

		}

	}

	private AlertDialog getErrorDialog(Throwable throwable) {

		return getErrorDialog(this, throwable, null);

	}

	private AlertDialog getErrorDialog(CharSequence charSequenceMessage) {

		return getErrorDialog(this, null, charSequenceMessage);

	}

	@SuppressWarnings("unused")
	private AlertDialog getErrorDialog(Throwable throwable,
			CharSequence charSequenceMessage) {

		return getErrorDialog(this, throwable, charSequenceMessage);

	}

	/**
	 * Passes no listener, so OK only dismisses; the activity is also recorded as the dialog's
	 * owner.
	 */
	public AlertDialog getErrorDialog(final Activity activity, Throwable ex,
			CharSequence sMessage) {

		AlertDialog.Builder builder = getErrorDialogBuilder(activity, ex,
				sMessage, null);

		AlertDialog dialog = builder.create();
		dialog.setOwnerActivity(activity);

		return dialog;
	}

	public AlertDialog.Builder getErrorDialogBuilder(
			final Activity activity,
			final Throwable ex,
			CharSequence sMessage,
			DialogInterface.OnClickListener onClickListener) {

		// Starts true and is cleared only for user-facing or known-code exceptions. Message-only
		// calls keep the button with no stack trace; for example, handleError("No route") shows
		// "No route" with OK and send-bug-report.
		boolean bDisplaySendReportButton = true;

		AlertDialog.Builder builder = UiUtils
				.getNewThemedAlertDialogBuilder(activity);
		String sPostStack = null;

		// These exceptions carry messages meant for the user: their own message fills in when none
		// was passed, and no bug report is offered. PermissionsException also makes the dialog
		// non-cancellable.
		if ((ex instanceof JavaScriptException)

				|| (ex instanceof PluginNotInstalledException)

				|| (ex instanceof XoneFailWithMessageException)

				|| (ex instanceof XoneValidationException)

				|| (ex instanceof PermissionsException)) {

			bDisplaySendReportButton = false;

			if (TextUtils.isEmpty(sMessage))
				sMessage = ex.getMessage();

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.error);

			if (ex instanceof PermissionsException)
				builder.setCancelable(false);

		} else if (ex instanceof XoneGenericException) {

			XoneGenericException exception = (XoneGenericException) ex;

			// An unknown code is handled like an unexpected exception. Release builds show the
			// generic text even if a message was passed. Debuggable builds show the passed
			// message, or else the throwable's message. The stack trace is kept for the bug
			// report.
			if (!ErrorsJobs.isKnownErrorCode(exception.getCode())) {

				if (!Utils

						.isDebuggable(getApplicationContext()))

					sMessage = getApplicationContext()
							.getText(R.string.generic_error);
				else if (TextUtils.isEmpty(sMessage))
					sMessage = Utils.getThrowableMessage(ex);

				sPostStack = Utils.getThrowableStackTrace(ex);

				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.error);

			} else {

				// Known error codes are shown without the bug report option
				bDisplaySendReportButton = false;

				// Known codes set no icon or title; the message falls back from getMessage to
				// Utils.getThrowableMessage.
				if (TextUtils.isEmpty(sMessage))
					sMessage = ex.getMessage();

				if (TextUtils.isEmpty(sMessage))
					sMessage = Utils.getThrowableMessage(ex);
			}

		} else {

			// Any other throwable follows the same rules as an unknown error code, including the
			// stack trace for the report.
			if (ex != null) {

				if (!Utils

				.isDebuggable(getApplicationContext()))

					sMessage = getApplicationContext()
							.getText(R.string.generic_error);

				else if (TextUtils.isEmpty(sMessage))
					sMessage = Utils.getThrowableMessage(ex);

				sPostStack = Utils.getThrowableStackTrace(ex);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.error);

			} else {

				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.error);

			}

		}

		// Last fallback: for example, an empty message with no throwable still shows the generic
		// error text.
		if (TextUtils.isEmpty(sMessage))
			sMessage = getApplicationContext().getText(R.string.generic_error);

		builder.setMessage(sMessage);

		// The default OK handler only dismisses the dialog.
		if (null == onClickListener) {

			onClickListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}
			};

		}

		builder.setPositiveButton(R.string.maps_ok, onClickListener);

		if (bDisplaySendReportButton)
			builder.setNeutralButton(R.string.send_bug_report,
					new SendBugReportListener(activity, sMessage, sPostStack));

		return builder;

	}

}
