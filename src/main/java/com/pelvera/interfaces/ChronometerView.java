/*
 * Gives a chronometer display its data object, activity, property name, underlying TextView and an
 * ExecutorService.
 */
package com.pelvera.interfaces;

import android.widget.TextView;

import java.util.concurrent.ExecutorService;

public interface ChronometerView
{
	IXoneObject     getDataObject()         ;
    <T extends IXoneActivity> T getActivity() ;
	String          getPropName()           ;
	TextView        getRealTextView()       ;
	ExecutorService getChronometerExecutor();
}
