/*
 * Receives one JSON reply and inserts at index 0 of the caller's list either the processed reply
 * or an error object, one built for a null reply or from a thrown exception, where a polling
 * thread reads it.
 */
package com.pelvera.replicator.connections;

import com.pelvera.replicator.interfaces.DataTransport;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageConnectCallback 
{
	private final ArrayList<JSONObject> lstJsonObjects;

	public MessageConnectCallback(ArrayList<JSONObject> lst)
	{
		lstJsonObjects=lst;		
	}

    public void onMessage(JSONObject jsonObject) 
    {
    	try
    	{
    		if(jsonObject==null)
    			lstJsonObjects.add(0, DataTransport.createError("WS:Processor. Response Empty"));
    		else
    			lstJsonObjects.add(0, DataTransport.processJson(jsonObject));
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		lstJsonObjects.add(0, DataTransport.createError(ex));
    	}
      
    }
}
