package com.pelvera.android.utils;

import android.os.Build;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class ExceptionUtils {
	private ExceptionUtils() {
	}

	/**
	 * The cast to the erased type T is unchecked, so a checked exception escapes without a throws
	 * clause.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwUncheckedInternal(Throwable tThrowable) throws T {
		throw (T) tThrowable;
	}

	/*
	 * Rethrows the cause of an execution exception (or the exception itself
	 * if it has no cause) without wrapping it, even if it is checked.
	 */
	public static RuntimeException throwUnchecked(ExecutionException executionException) {
		Throwable tThrowable;

		tThrowable = executionException.getCause();
		if (tThrowable instanceof RuntimeException) {
			throw (RuntimeException) tThrowable;
		}
		if (tThrowable != null) {
			// This call always throws. The returned RuntimeException only exists so callers can
			// write "throw" and the compiler sees the path end.
			throw throwUnchecked(tThrowable);
		} else {
			throwUncheckedInternal(executionException);
			throw new AssertionError("Dead code!");
		}
	}

	/*
	 * Rethrows a throwable without wrapping it, even if it is checked.
	 */
	public static RuntimeException throwUnchecked(Throwable tThrowable) {
		if (tThrowable instanceof RuntimeException) {
			throw (RuntimeException) tThrowable;
		} else {
			if (tThrowable instanceof ExecutionException) {
				throw throwUnchecked((ExecutionException) tThrowable);
			} else {
				throwUncheckedInternal(tThrowable);
				// Unreachable because the line above always throws. It satisfies the compiler.
				throw new AssertionError("Dead code!");
			}
		}
	}
	
    public static RuntimeException throwNewIOException(String sMsg, Throwable e) {
        IOException txError;
        
    	// API 9: java.io.IOException(String,Throwable) ctor added.
    	// Before that, only java.io.IOException(String) is available.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    		txError = new IOException(sMsg, e);
    	} else {
    		txError = new IOException(sMsg);
    		txError.initCause(e);
    	}

		// The IOException propagates although this method declares no checked exceptions.
		throw throwUnchecked(txError);    	
    }
    
    /**
     * Returns the cause, or the exception itself when there is no cause.
     */
    public static Throwable unwrapExecutionException(ExecutionException ee) {
    	Throwable tTrowable = ee.getCause();
    	
    	if (tTrowable != null)
    		return tTrowable;
    	
    	return ee;
    }
}
