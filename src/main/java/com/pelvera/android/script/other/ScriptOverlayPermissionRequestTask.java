/*
 * Tracks a request to let the app draw overlays, and exposes the outcome as a Future<Boolean>.
 * doOverlayPermissionCheck finishes at once below API 23 or when the permission is already held.
 * Otherwise it opens the system overlay settings screen for this package. The task completes when
 * onActivityResult is called and re-checks the permission. A waiting thread polls bDone through
 * get.
 */
package com.pelvera.android.script.other;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.pelvera.interfaces.IStartActivityForResultCallback;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ScriptOverlayPermissionRequestTask implements IStartActivityForResultCallback, Future<Boolean>
{
	private static final int REQUEST_CODE_OVERLAY_PERMISSION = 8010;
	private boolean bCancelled;
	/**
	 * Volatile because it is set by the callback and polled by another thread in get.
	 */
	private volatile boolean bDone;
	private boolean bPermissionRequestResult;
	private final Context context;

	public ScriptOverlayPermissionRequestTask(Context context) 
	{
		this.context = context;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) 
	{
		// Only records the flag; a pending get keeps waiting, and isDone is unchanged.
		bCancelled = true;
		return true;
	}

	@Override
	public boolean isCancelled() 
	{
		return bCancelled;
	}

	@Override
	public boolean isDone() 
	{
		return bDone;
	}

	@Override
	public Boolean get() throws InterruptedException 
	{
		// Polls every 100 ms with no upper limit until a result arrives.
		while (!isDone()) 
		{
			Thread.sleep(100);
		}

		return bPermissionRequestResult;
	}

	@Override
	public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException 
	{
		if (unit == null) 
			throw new IllegalArgumentException("Time unit parameter must not be null");
		
		if (isDone()) 
			return bPermissionRequestResult;

		// For example, a timeout of 1 SECONDS gives a deadline 1000 ms ahead, checked every 250
		// ms, so the wait can overshoot by up to one sleep. A zero or negative timeout skips the
		// loop and throws unless the task is already done.
		long timeoutMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
		long deadline = System.currentTimeMillis() + timeoutMillis;

		while (!isDone() && System.currentTimeMillis() < deadline) 
		{
			TimeUnit.MILLISECONDS.sleep(250);
		}

		if (!isDone()) 
			throw new TimeoutException();

		return bPermissionRequestResult;
	}

	@Override
	public void onActivityResult(int requestCode, Intent intent) 
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
		{
			// The result comes from checking canDrawOverlays again; requestCode and intent aren't
			// read.
			bPermissionRequestResult = Settings.canDrawOverlays(context);	
		} 
		else 		
			bPermissionRequestResult = true;

		// Set last: the volatile write publishes bPermissionRequestResult to any thread that then
		// sees bDone as true.
		bDone = true;
	}

	public void doOverlayPermissionCheck(Activity activity) 
	{		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) 
		{
			bPermissionRequestResult = true; 
			bCancelled = false;
			bDone = true;
			return;
		}
		
		doOverlayRequest(activity);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void doOverlayRequest(Activity activity) 
	{
		if (Settings.canDrawOverlays(context)) 
		{
			bPermissionRequestResult = true; 
			bCancelled = false;
			bDone = true;
			return;
		}

		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
		activity.startActivityForResult(intent, getRequestCode());
	}

	@Override
	public int getRequestCode() 
	{
		return REQUEST_CODE_OVERLAY_PERMISSION;
	}
}
