/*
 * A single-column GridView with a black background and no vertical scrollbar, filled by a
 * FixedGridAdapter. Every constructor ends in init, so the setup is the same whichever constructor
 * creates the view.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.GridView;

public class XoneCalendarFixedColumnView extends GridView
{
	
	public XoneCalendarFixedColumnView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public XoneCalendarFixedColumnView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public XoneCalendarFixedColumnView(Context context)
	{
		super(context);
		init();
	}
	
	public XoneCalendarFixedColumnView(	Context context, 
										AttributeSet attrs, 
										int nDefStyleAttr, 
										int nDefStyleResource)
	{
		super(context, attrs, nDefStyleAttr, nDefStyleResource);
		init();
	}	
	
	private void init()
	{
		setBackgroundColor(Color.BLACK);
		this.setNumColumns(1);
		setVerticalScrollBarEnabled(false);		
		// The adapter is built from the view's own context during construction.
		setAdapter(new FixedGridAdapter(getContext()));
	}
}
