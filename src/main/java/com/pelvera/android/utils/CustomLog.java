/*
 * A static logging front end that sends messages either to android.util.Log or, when a flag is
 * set, to System.out for verbose and debug and to System.err for errors, prefixed "***tag*** ". A
 * null tag becomes a fixed default. The nLogLevel field acts only as an on/off switch shared by
 * every method.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;
import android.util.Log;

import xone.utils.ByteArrayBuffer;

public class CustomLog {
	/**
	 * It is only compared with "> 0", so any positive value, the default included, enables verbose
	 * and debug output too. Zero or a negative value silences every method.
	 */
	public static int nLogLevel = Log.ERROR;
	public static boolean bOverrideAndroidUtilLog = false;
	
	private CustomLog() { }
	
	public static void v(CharSequence tag, ByteArrayBuffer byteArrayBuffer) {
		if (byteArrayBuffer == null) {
			return;
		}
		
		v(tag, byteArrayBuffer.toByteArray());
	}
	
	public static void v(CharSequence tag, byte [] byteArray) {
		if (byteArray == null) {
			return;
		}
		
		if (byteArray.length == 0) {
			return;
		}

		// The bytes are decoded with the platform default charset, and null or empty arrays log
		// nothing.
		v(tag, new String(byteArray));
	}

	public static void v(CharSequence tag, CharSequence msg) {
		if (tag == null)
			tag = "XOneAndroidFramework";
    	
    	if (msg == null)
    		msg = "";
    	
    	if (nLogLevel > 0) {
    		if (bOverrideAndroidUtilLog)
    			System.out.println("***" + tag + "*** " + msg);
    		else
    			Log.v(tag.toString(), msg.toString());
    	}
	}
	
	public static void d(CharSequence tag, CharSequence msg) {
		if (tag == null)
			tag = "XOneAndroidFramework";
    	
    	if (msg == null)
    		msg = "";
    	
    	if (nLogLevel > 0) {
    		if (bOverrideAndroidUtilLog)
    			System.out.println("***" + tag + "*** " + msg);
    		else
    			Log.d(tag.toString(), msg.toString());
    	}
	}

	public static void e(CharSequence tag, CharSequence message, Throwable e) {
		if (nLogLevel > 0) { // NOSONAR
			if (tag == null)
				tag = "XOneAndroidFramework";
			
			if (TextUtils.isEmpty(message))
				message = "";
			
			// When a throwable is given, its message replaces the caller's message and its stack
			// trace is also printed.
			if (e != null) {
				e.printStackTrace();
				message = Utils.getThrowableMessage(e);
			}
				
			if (bOverrideAndroidUtilLog)
				System.err.println("***" + tag + "*** " + message);
			else
				Log.e(tag.toString(), message.toString());
		}
	}
	
	public static void e(CharSequence tag, Throwable e) {
		if (nLogLevel > 0) { // NOSONAR
			if (e == null)
				return;

			e.printStackTrace();
			
			if (tag == null)
				tag = "XOneAndroidFramework";

			String message = Utils.getThrowableMessage(e);

			if (bOverrideAndroidUtilLog)
				System.err.println("***" + tag + "*** " + message);
			else
				Log.e(tag.toString(), message);
		}
	}
	
	public static void e(CharSequence tag, CharSequence message) {
		if (nLogLevel > 0) { // NOSONAR
			// A null or empty message logs nothing here, unlike the other overloads, which log an
			// empty string.
			if (TextUtils.isEmpty(message))
				return;
			
			if (tag == null)
				tag = "XOneAndroidFramework";

    		if (bOverrideAndroidUtilLog)
    			System.err.println("***" + tag + "*** " + message);
    		else
    			Log.e(tag.toString(), message.toString());
    	}
	}

	public static void v(CharSequence tag, CharSequence msg, boolean bForceStandardOutput) {
		if (tag == null)
			tag = "XOneAndroidFramework";

		if (msg == null)
			msg = "";

		if (nLogLevel > 0) {
			// Forcing standard output prints even when bOverrideAndroidUtilLog is false.
			if (bForceStandardOutput)
				System.out.println("***" + tag + "*** " + msg);
			else {
				if (bOverrideAndroidUtilLog)
					System.out.println("***" + tag + "*** " + msg);
				else
					Log.v(tag.toString(), msg.toString());
			}
		}
	}

}
