/*
 * Lists the stroke styles a line may be drawn with.
 */
package com.pelvera.android.openstreetmap.other;

public enum LinePattern 
{
	  NORMAL, DASHED, DOTTED, MIXED;
}
