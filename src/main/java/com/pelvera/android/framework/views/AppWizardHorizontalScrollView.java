/*
 * A horizontally paging container. Each added item is wrapped and laid side by side at the
 * screen's width inside one horizontal LinearLayout. When the finger is released, the view snaps
 * to the nearest page and posts a message to the handler given at construction saying whether the
 * page index went down or up. moveTo sets the page directly, with no animation and no message.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;

public class AppWizardHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener {

    /**
     * Receives the paging messages. It must be non-null before the first release, since
     * sendMessageToMove uses it without checks.
     */
    private final Handler handler;
    private final LinearLayout vInternalWrapper;
    private int nActiveFeature;
	
	public AppWizardHorizontalScrollView(Context context, Handler hdl) {
		super(context);
		handler = hdl;
		vInternalWrapper = new LinearLayout(getContext());		
		init();		
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		
		if(event == null) return false;
		// Only release and cancel are handled here. Returning false for every other action leaves
		// normal dragging to HorizontalScrollView.
		if( (event.getAction() != MotionEvent.ACTION_UP) && (event.getAction() != MotionEvent.ACTION_CANCEL) ) return false;
		
		int _scrollX = getScrollX();
		int _featureWidth = getMeasuredWidth();
		
		// Rounds to the nearest page: with width 1080 and scrollX 600, (600 + 540) / 1080 = 1.
		int _nActiveFeature = ( (_scrollX + (_featureWidth / 2) ) / _featureWidth);
		if(_nActiveFeature < nActiveFeature) { //MOVIMIENTO HACIA ATRAS
			sendMessageToMove(302);
		} else { //MOVIMIENTO HACIA LANTE
			if(_nActiveFeature > nActiveFeature) {
				sendMessageToMove(303);
			}
		}
		
		nActiveFeature = _nActiveFeature;
		smoothScrollTo(nActiveFeature * _featureWidth, 0);
		return true;
	}
	
	private void init() {
		
		setLayoutParams(new FrameLayout.LayoutParams(
		                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setFadingEdgeLength(0);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		
		vInternalWrapper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		vInternalWrapper.setOrientation(LinearLayout.HORIZONTAL);
		vInternalWrapper.setPadding(0, (int)Utils.toPixels(getContext(), 10), 0, 0);
		
		addView(vInternalWrapper);
		setOnTouchListener(this);
	}
	
	private void sendMessageToMove(int type) {
		
		Message msg = handler.obtainMessage();
		msg.arg1 = type;
		handler.sendMessage(msg);		
	}
	
	public void addTabItem(View vTabItem) {
		
		FrameLayout vFrmView = new FrameLayout(getContext());
		
		int _4Pixels = (int)Utils.toPixels(getContext(), 4);
		
		vTabItem.setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels);
		
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		flp.setMargins(0, _4Pixels, _4Pixels, 0);
		vFrmView.addView(vTabItem, flp);
		     
		// Each page is as wide as the display, so snapping by getMeasuredWidth lines up with the
		// pages only when this view spans the full screen width.
		vInternalWrapper.addView(vFrmView, new FrameLayout.LayoutParams(getContext().getResources().getDisplayMetrics().widthPixels, LayoutParams.FILL_PARENT));
	}
	
	public void moveTo(int _nActiveFeature, int _featureWidth) {
		nActiveFeature = _nActiveFeature;
		scrollTo(nActiveFeature * _featureWidth, 0); 
	}
}
