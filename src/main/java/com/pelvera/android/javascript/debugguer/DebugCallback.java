/*
 * Connects the Rhino debugger to remote listeners through JSON messages. Breakpoints and listeners
 * live in static maps shared by every instance, while each instance keeps its own queue of pending
 * evaluation requests and the frame of the last stop. When execution stops, enterInterrupt sends
 * the stop location and call stack, queues locals and globals requests, and starts a thread that
 * drains the queue through DoPendingEval, sending one reply per request. Requests added later with
 * addPendingEval run against the same frame once startPendingEval is called.
 */
package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.interfaces.ISendDebugMessageCallback;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public class DebugCallback implements GuiCallback {
	/**
	 * Keyed by script URL, matched against SourceInfo.url in updateSourceText.
	 */
	private static final ConcurrentHashMap<String,BreakpointList> mapBreakpoints = new ConcurrentHashMap<String,BreakpointList>();
	private static final ConcurrentHashMap<String, ISendDebugMessageCallback> mapInterruptListeners = new ConcurrentHashMap<String,ISendDebugMessageCallback>();

	/**
	 * Each polled request goes to one draining thread only, even when several threads run
	 * DoPendingEval at once.
	 */
	private final ConcurrentLinkedQueue<JSONObject> evalPendingQueue = new ConcurrentLinkedQueue<JSONObject>();
	/**
	 * Frame of the most recent stop, reused by the no-argument startPendingEval; null until the
	 * first enterInterrupt.
	 */
	private StackFrame lastStackFrame;

	public void clearBreakPoints(String key) {
		mapBreakpoints.remove(key);
	}
	
	public void clearAllBreakPoints(){
		mapBreakpoints.clear();
	}
	
	/**
	 * The strict flag is used only when the key has no list yet; later calls with another flag
	 * keep the first one. Duplicate line numbers are ignored.
	 */
	public void addBreakPoint(String key, boolean bStrict, int iLineNo) {
		BreakpointList list = mapBreakpoints.get(key);
		if (list == null) {
			list = new BreakpointList(bStrict);
			mapBreakpoints.put(key, list);
		}
		if (!list.contains(iLineNo))
			list.add(iLineNo);
	}
	
	public void deleteBreakPoint(String key, int iLineNo) {
		BreakpointList list = mapBreakpoints.get(key);
		if (list == null)
			return;
		
		// The copy-on-write iterator walks a snapshot, so removing inside the loop does not
		// disturb it; the Integer cast makes remove match the value rather than an index.
		for (int num : list) {
			if(num == iLineNo)
				list.remove((Integer) num);
		}
	}

	@Override
	public void updateSourceText(SourceInfo sourceInfo) {
		sourceInfo.removeAllBreakpoints();
		BreakpointList breakpointList = mapBreakpoints.get(sourceInfo
				.url());
		if (breakpointList == null)
			return;
		for (int num : breakpointList)
			sourceInfo.breakpoint(num + 1, breakpointList.isStrict(), true);
	}

	public void dispatchNextGuiEvent()
	{    	
	}

	public boolean isGuiEventThread()
	{    	
		return false;
	}

	@Override
	public void enterInterrupt(final StackFrame lastStackFrame, String threadTitle, String alertMessage) {
		try {
			JSONObject json = new JSONObject();
			json.put("debug", true);
			json.put("url", lastStackFrame.getUrl());
			json.put("line", lastStackFrame.getLineNumber());
			json.put("text", lastStackFrame.sourceInfo().getLineSource(lastStackFrame.getLineNumber()));
			JsonUtils.SafePutJsonArray(json, "callStack", getCallStack(lastStackFrame));

			for(ISendDebugMessageCallback currentCb : mapInterruptListeners.values())
				currentCb.send(json);

			// Requests left over from an earlier stop are dropped, so the new thread answers only
			// for this frame.
			clearPendingEval();
			JSONObject tmpEval = new JSONObject();
			tmpEval.put("action", "locals").put("id", "this");
			addPendingEval(tmpEval);

			tmpEval = new JSONObject();
			tmpEval.put("action", "globals").put("id", "this");
			addPendingEval(tmpEval);

			this.lastStackFrame = lastStackFrame;
			
			// Runs the queued requests on another thread; enterInterrupt returns without waiting
			// for the replies.
			startPendingEval(lastStackFrame);
		} catch (Exception e) {
			// Any failure while building or sending the message reaches the caller as an unchecked
			// exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes requests until the queue is empty; a JSONException or IOException from one request
	 * ends the loop and leaves later requests queued for the next start. Each reply carries
	 * debugData, the action and any extra value copied from the request.
	 */
	void DoPendingEval(StackFrame lastStackFrame) throws JSONException, IOException {
		JSONObject tmpEval;
		while((tmpEval = this.evalPendingQueue.poll()) != null) {
			JSONObject returnVal = new JSONObject();
			returnVal.put("debugData", true);
			if (tmpEval.has("extra"))
				returnVal.put("extra", tmpEval.get("extra"));

			String action = JsonUtils.SafeGetString(tmpEval, "action");
			returnVal.put("action", action);

			// Defaults to the frame's this object; locals, and expand of locals, switch to the
			// frame scope when the frame has a function name.
			Object sourceScope = lastStackFrame.thisObj();
			if (TextUtils.equals(action, "inspect")) {
				String script = JsonUtils.SafeGetString(tmpEval, "id");
				// Both inspect and eval run the request's id text as script after switching to
				// context 0, adding a trailing semicolon when it lacks one.
				lastStackFrame.dim.contextSwitch(0);
				String item = lastStackFrame.dim.eval(script + (script.endsWith(";") ? "" : ";"));
				returnVal.put("scope", action);
				returnVal.put("id", "");
				JSONObject result = new JSONObject();
				JSONObject child = new JSONObject();
				child.put("n", script).put("v", item).put("t", 0);
				result.put("item", new JSONArray().put(child));
				returnVal.put("result", result);
			} else if (TextUtils.equals(action, "locals")) {
				if (!TextUtils.isEmpty(lastStackFrame.getFunctionName()))
					sourceScope = lastStackFrame.scope();
				String id = JsonUtils.SafeGetString(tmpEval, "id");
				JSONObject result = new VariablesModel(lastStackFrame.dim, sourceScope, id, action, 0).toJSON();
				returnVal.put("scope", action);
				returnVal.put("result", result);
			}else if (TextUtils.equals(action, "globals")) {
				String id = JsonUtils.SafeGetString(tmpEval, "id");
				// Globals are read from the this object at level 1, whereas locals use level 0.
				JSONObject result = new VariablesModel(lastStackFrame.dim, sourceScope, id, action, 1).toJSON();
				returnVal.put("scope", action);
				returnVal.put("result", result);

			}else if (TextUtils.equals(action, "eval")) {
				String script = JsonUtils.SafeGetString(tmpEval, "id");
				lastStackFrame.dim.contextSwitch(0);
				String output = lastStackFrame.dim.eval(script+(script.endsWith(";")?"":";"));

				returnVal.put("id", script);
				returnVal.put("value", output);
			} else if (TextUtils.equals(action, "expand")) {
				String objectInspect = JsonUtils.SafeGetString(tmpEval, "id");
				// getInt and getString throw when type or scope is absent, which ends this drain.
				int level = tmpEval.getInt("type");
				String scope = tmpEval.getString("scope");

				if (TextUtils.equals(scope, "locals") && !TextUtils.isEmpty(lastStackFrame.getFunctionName()))
					sourceScope = lastStackFrame.scope();
				JSONObject result = new VariablesModel(lastStackFrame.dim, sourceScope, objectInspect, scope, level).toJSON();
				returnVal.put("scope", scope);
				returnVal.put("id", objectInspect);
				returnVal.put("result", result);
			} else {
				// Unknown actions yield an empty object, which the length check below keeps from
				// being sent.
				returnVal = new JSONObject();
			}

			if (returnVal.length() > 0) {
				for (ISendDebugMessageCallback currentCb : mapInterruptListeners.values())
					currentCb.send(returnVal);
			}
		}
	}

	public void addPendingEval(JSONObject tmpEval) {
		this.evalPendingQueue.add(tmpEval);
	}

	
	public void startPendingEval() {
		StackFrame lastStackFrame = this.lastStackFrame;
		if (lastStackFrame == null)
			return;
		startPendingEval(lastStackFrame);
	}
	
	/**
	 * Each call starts a new thread; a null frame starts none.
	 */
	public void startPendingEval(StackFrame lastStackFrame) {
		if (lastStackFrame == null)
			return;
		
		new Thread(new DoPendingEvalRunnable(this, lastStackFrame)).start(); 
	}

	public void clearPendingEval() {
		this.evalPendingQueue.clear();
	}

	public void addInterruptListener(String hashcode, ISendDebugMessageCallback cb) {
		mapInterruptListeners.put(hashcode, cb);
	}

	public void removeInterruptListener(String hashcode) {
		mapInterruptListeners.remove(hashcode);

	}

	private static JSONArray getCallStack(StackFrame lastFrame)
	{
		try
		{
			if(null == lastFrame)
				return new JSONArray();

			final ContextData cData = lastFrame.contextData();
			if(null == cData)
				return new JSONArray();

			// Index 0 is the innermost frame, so the array lists the call stack from newest to
			// oldest.
			final int iCount = cData.getFrameStackCount();

			final JSONArray returnVal = new JSONArray();
			for(int i = 0; i < iCount; ++i) {
				final StackFrame currentFrame = cData.getFrame(i);
				final JSONObject current = new JSONObject();
				final String sFunctionName = currentFrame.getFunctionNameSafe();
				final int iLineNo = currentFrame.getLineNumber();
				final String sUrl = currentFrame.getUrlSafe();
				current.put("name", sFunctionName).put("lineNumber", iLineNo).put("url", sUrl);
				JsonUtils.SafePutJsonObject(returnVal, current);
			}

			return returnVal;
		}
		catch(Exception e) {
			e.printStackTrace();
			return new JSONArray();
		}
	} 	
}
