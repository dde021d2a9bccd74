/*
 * Receives messages from VerticalWizardView and its pages, dispatching on arg1. 300 is relayed to
 * the main entry's handler with the same collection name, mode and mask; 302 and 303 step the
 * wizard back or forward. The base class supplies the view as reference.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.WeakReferenceHandler;

class VerticalWizardViewHandler extends WeakReferenceHandler<VerticalWizardView>
{

    public VerticalWizardViewHandler(VerticalWizardView tClass) {
        super(tClass);
    }

    @Override
    protected void handleMessage(VerticalWizardView reference, Message message) {
        try {
            switch(message.arg1)
            {
	            case 300:
	                mainEntry entry = xoneApp.get().getMainEntry();
					// Without a main entry the request is dropped.
					if( entry != null ) {
	                Handler mainHandler = entry.getHandler();
	                Message msg = mainHandler.obtainMessage();
	                Bundle bundle = new Bundle();
	                String sCollName = message.getData().getString("collname");
	                msg.what = 0x12C;
	                bundle.putString("collname", sCollName);
	                bundle.putInt("mode", message.getData().getInt("mode"));                
	                bundle.putInt("mask", message.getData().getInt("mask"));
	                msg.setData(bundle);
	                mainHandler.sendMessage(msg);
					}
	            	break;
	            	
	            case 302:
	            	reference.movePrevious();
	            	break;
	            case 303:
	            	reference.moveNext();
	            	break;
            }
        } catch (Exception e) {
        	// Any exception goes to handleError when the view's context is a mainEntry; otherwise
        	// it is only printed.
        	Context cx = reference.getContext();
        	
        	if(cx instanceof mainEntry)
        		((mainEntry)cx).handleError(e);
        	else
        		e.printStackTrace();
        }
    }

}
