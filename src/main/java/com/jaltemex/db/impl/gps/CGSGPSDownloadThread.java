/*
 * Reads the current position from the application's GPS service on a background thread and stores
 * its string form as bytes. CGSGPSConnection.downloadData polls isFinished and then reads
 * getBuffer.
 */
package com.jaltemex.db.impl.gps;

import android.content.Context;

import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IXoneAndroidApp;

import xone.utils.ByteArrayBuffer;

public class CGSGPSDownloadThread extends Thread {

	private boolean bIsFinished;
	private ByteArrayBuffer babResponse = null;
	private static final String TAG = "CGSGPSDownloadThread";
	private final IXoneAndroidApp app;
	
	
	public CGSGPSDownloadThread(Context context){
		super(TAG);
		this.app = (IXoneAndroidApp)context.getApplicationContext();
	}

	public ByteArrayBuffer getBuffer(){
		return this.babResponse;
	}

	public boolean isFinished(){
		return this.bIsFinished;
	}

	@Override
	public void run() {
		try
		{
			IGpsService gpsService = this.app.getGpsInstance();
			// With no GPS service the buffer stays null, yet the finally block still marks the
			// thread finished, so the poller stops waiting.
			if (gpsService==null) {
				return;
			}
			byte []btBuffer = gpsService.getGpsPosition().toString().getBytes();
			babResponse = new ByteArrayBuffer(1300);
			babResponse.append(btBuffer, 0, btBuffer.length);
			
		}finally{
			bIsFinished = true;
		}
	}

}
