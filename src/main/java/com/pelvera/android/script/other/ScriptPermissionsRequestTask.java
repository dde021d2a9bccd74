/*
 * Turns the grant and deny callbacks of PermissionsRequestTask into a Future<Boolean> that is true
 * only when the permissions were granted. The constructor passes its arguments straight to the
 * superclass. A waiting thread polls bDone in get until one of the callbacks sets it.
 */
package com.pelvera.android.script.other;

import com.pelvera.android.utils.PermissionsRequestTask;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ScriptPermissionsRequestTask extends PermissionsRequestTask implements Future<Boolean>
{
	private volatile boolean bCancelled;
	private volatile boolean bDone;
	private boolean bPermissionRequestResult;
	
	public ScriptPermissionsRequestTask(boolean bForceToGetall, int requestedCode, String rationaleTitle, HashSet<String> requestedPermissions) 
	{
		super(bForceToGetall, requestedCode, rationaleTitle, requestedPermissions);
	}
	
	@Override
	public void onPermissionsGranted(List<String> permissionsGranted) 
	{
		// The result is written before the volatile bDone, so a thread that sees bDone as true
		// also reads this result.
		bPermissionRequestResult = true;
		bDone = true;
	}

	@Override
	public void onPermissionsDenied(List<String> permissionsDenied) 
	{
		bPermissionRequestResult = false;
		bDone = true;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) 
	{
		// Only records the flag; get keeps waiting, and the permission request itself is not
		// touched.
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
        // Polls every 100 ms with no upper limit.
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

        // A zero or negative timeout skips the loop and throws TimeoutException unless a callback
        // has already run; otherwise the wait can overshoot by up to 250 ms.
        long timeoutMillis 	= TimeUnit.MILLISECONDS.convert(timeout, unit);
        long deadline 		= System.currentTimeMillis() + timeoutMillis;

        while (!isDone() && System.currentTimeMillis() < deadline) 
        {
            TimeUnit.MILLISECONDS.sleep(250);
        }

        if (!isDone()) 
        {
            throw new TimeoutException();
        }
        
        return bPermissionRequestResult;
    }	
}
