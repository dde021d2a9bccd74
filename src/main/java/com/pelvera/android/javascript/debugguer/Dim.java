package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * Script debugger attached to a Rhino context factory. Every context the factory creates runs
 * interpreted with debug information, so each line reports to a StackFrame. When a breakpoint or
 * step is hit the script thread stops, tells the GuiCallback, and waits until another thread
 * resumes it with setReturnValue. While it waits, eval requests from other threads are run on
 * the stopped thread, in the scope of the chosen frame.
 */
public class Dim implements Debugger {
	public static final int STEP_OVER = 0;
	public static final int STEP_INTO = 1;
	public static final int STEP_OUT = 2;
	public static final int GO = 3;

	private static final int NO_RETURN_VALUE = -1;

	private final IXoneAndroidApp app;
	private final ConcurrentHashMap<String, SourceInfo> mapSources = new ConcurrentHashMap<>();
	private final Object monitor = new Object();

	private volatile GuiCallback callback;
	private ContextFactory contextFactory;
	private ContextFactory.Listener contextListener;
	private volatile boolean bBreakRequested;
	private volatile boolean bDisposed;
	private volatile ContextData lastContextData;

	// Guarded by monitor.
	private ContextData interruptedContextData;
	private int nReturnValue = NO_RETURN_VALUE;
	private int nFrameIndex;
	private String sEvalRequest;
	private String sEvalResult;
	private boolean bEvalDone;

	public Dim(IXoneAndroidApp app) {
		this.app = app;
	}

	public void setGuiCallback(GuiCallback callback) {
		this.callback = callback;
	}

	public GuiCallback getGuiCallback() {
		return callback;
	}

	/**
	 * Contexts created from now on get the debugger; the ones already running do not.
	 */
	public void attachTo(ContextFactory factory) {
		detach();
		this.contextFactory = factory;
		this.contextListener = new ContextFactory.Listener() {
			@Override
			public void contextCreated(Context cx) {
				if (bDisposed)
					return;
				cx.setDebugger(Dim.this, new ContextData());
				cx.setGeneratingDebug(true);
				cx.setOptimizationLevel(-1);
			}

			@Override
			public void contextReleased(Context cx) {
			}
		};
		factory.addListener(contextListener);
	}

	private void detach() {
		if (contextFactory != null && contextListener != null)
			contextFactory.removeListener(contextListener);
		contextFactory = null;
		contextListener = null;
	}

	/**
	 * Detaches from the factory and lets a stopped script run on.
	 */
	public void dispose() {
		bDisposed = true;
		detach();
		setReturnValue(GO);
		mapSources.clear();
	}

	@Override
	public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
		if (!fnOrScript.isTopLevel())
			return;

		SourceInfo sourceInfo = new SourceInfo(getUrl(fnOrScript), source, fnOrScript);
		mapSources.put(sourceInfo.url(), sourceInfo);

		GuiCallback currentCallback = callback;
		if (currentCallback != null)
			currentCallback.updateSourceText(sourceInfo);
	}

	@Override
	public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
		if (bDisposed || ContextData.get(cx) == null)
			return null;

		String sUrl = getUrl(fnOrScript);
		SourceInfo sourceInfo = mapSources.get(sUrl);

		// Scripts compiled before the debugger attached get a source with no text.
		if (sourceInfo == null) {
			DebuggableScript topLevel = fnOrScript;
			while (topLevel.getParent() != null)
				topLevel = topLevel.getParent();
			sourceInfo = new SourceInfo(sUrl, "", topLevel);
			mapSources.put(sUrl, sourceInfo);
		}

		return new StackFrame(cx, this, fnOrScript, sourceInfo);
	}

	private static String getUrl(DebuggableScript fnOrScript) {
		String sUrl = fnOrScript.getSourceName();
		return sUrl == null ? "" : sUrl;
	}

	public SourceInfo sourceInfo(String sUrl) {
		return mapSources.get(sUrl);
	}

	void onFrameEnter(ContextData contextData) {
		lastContextData = contextData;
	}

	/**
	 * The context data of the stopped thread, or else of the thread that last entered a frame.
	 */
	public ContextData currentContextData() {
		synchronized (monitor) {
			if (interruptedContextData != null)
				return interruptedContextData;
		}
		return lastContextData;
	}

	/**
	 * Stops the next script line that runs, in any thread.
	 */
	public void setBreak() {
		bBreakRequested = true;
	}

	boolean isBreakRequested() {
		return bBreakRequested;
	}

	/**
	 * Resumes the stopped script: STEP_OVER (0), STEP_INTO (1), STEP_OUT (2) or GO (3).
	 */
	public void setReturnValue(int nValue) {
		synchronized (monitor) {
			nReturnValue = nValue;
			monitor.notifyAll();
		}
	}

	/**
	 * Chooses the frame later evals run in: 0 is the innermost one.
	 */
	public void contextSwitch(int nFrameIndex) {
		synchronized (monitor) {
			this.nFrameIndex = nFrameIndex;
		}
	}

	/**
	 * Stops the calling script thread until setReturnValue, and then arms the chosen step.
	 */
	void handleBreakpointHit(StackFrame frame, Context cx, String sAlertMessage) {
		if (bDisposed)
			return;

		bBreakRequested = false;
		ContextData contextData = frame.contextData();
		contextData.setBreakNextLine(false);
		contextData.setStopAtFrameDepth(-1);
		int nReturn;

		synchronized (monitor) {
			// Only one thread stops at a time; the others run on.
			if (interruptedContextData != null)
				return;
			interruptedContextData = contextData;
			nReturnValue = NO_RETURN_VALUE;
			nFrameIndex = 0;
		}

		try {
			GuiCallback currentCallback = callback;
			if (currentCallback != null)
				currentCallback.enterInterrupt(frame, "Thread: " + Thread.currentThread().getName(), sAlertMessage);

			synchronized (monitor) {
				while (nReturnValue == NO_RETURN_VALUE && !bDisposed) {
					if (sEvalRequest != null) {
						sEvalResult = doEval(cx, getEvalFrame(contextData), sEvalRequest);
						sEvalRequest = null;
						bEvalDone = true;
						monitor.notifyAll();
						continue;
					}
					try {
						monitor.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						nReturnValue = GO;
					}
				}
				nReturn = nReturnValue;
				nReturnValue = NO_RETURN_VALUE;
			}
		} finally {
			synchronized (monitor) {
				interruptedContextData = null;
				monitor.notifyAll();
			}
		}

		int nFrameCount = contextData.frameCount();

		switch (nReturn) {
			case STEP_OVER:
				contextData.setBreakNextLine(true);
				contextData.setStopAtFrameDepth(nFrameCount);
				break;
			case STEP_INTO:
				contextData.setBreakNextLine(true);
				contextData.setStopAtFrameDepth(-1);
				break;
			case STEP_OUT:
				if (nFrameCount > 1) {
					contextData.setBreakNextLine(true);
					contextData.setStopAtFrameDepth(nFrameCount - 1);
				}
				break;
			default:
				break;
		}
	}

	private StackFrame getEvalFrame(ContextData contextData) {
		int nIndex = nFrameIndex;
		if (nIndex < 0 || nIndex >= contextData.frameCount())
			nIndex = 0;
		return contextData.getFrame(nIndex);
	}

	/**
	 * Evaluates an expression in the stopped frame and gives its text. With no stopped script it
	 * gives "undefined". Errors come back as their message.
	 */
	public String eval(String sExpression) {
		synchronized (monitor) {
			if (interruptedContextData == null || TextUtils.isEmpty(sExpression))
				return "undefined";

			sEvalRequest = sExpression;
			bEvalDone = false;
			monitor.notifyAll();

			while (!bEvalDone && interruptedContextData != null) {
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}

			String sResult = bEvalDone ? sEvalResult : "undefined";
			sEvalResult = null;
			return sResult;
		}
	}

	/**
	 * Runs on the stopped thread. The debugger is switched off meanwhile, so the evaluated code
	 * cannot stop itself.
	 */
	private static String doEval(Context cx, StackFrame frame, String sExpression) {
		Object debuggerContextData = cx.getDebuggerContextData();
		Debugger savedDebugger = cx.getDebugger();
		boolean bGeneratingDebug = cx.isGeneratingDebug();
		int nOptimizationLevel = cx.getOptimizationLevel();

		cx.setDebugger(null, null);
		cx.setGeneratingDebug(false);
		cx.setOptimizationLevel(-1);

		try {
			Scriptable scope = frame.scope();
			Scriptable thisObj = frame.thisObj();
			Script script = cx.compileString(sExpression, "", 0, null);
			Object result = script.exec(cx, scope != null ? scope : thisObj);
			return valueToString(result);
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			cx.setGeneratingDebug(bGeneratingDebug);
			cx.setOptimizationLevel(nOptimizationLevel);
			cx.setDebugger(savedDebugger, debuggerContextData);
		}
	}

	/**
	 * Text of a script value, without running script code: objects show as [object Class].
	 */
	public static String valueToString(Object value) {
		if (value == null)
			return "null";
		if (value instanceof Undefined)
			return "undefined";
		if (value instanceof Function)
			return "function " + (value instanceof org.mozilla.javascript.BaseFunction ? ((org.mozilla.javascript.BaseFunction) value).getFunctionName() : "") + "()";
		if (value instanceof NativeArray)
			return "[object Array(" + ((NativeArray) value).getLength() + ")]";
		if (value instanceof Scriptable)
			return "[object " + ((Scriptable) value).getClassName() + "]";
		if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean)
			return ScriptRuntime.toString(value);
		return value.toString();
	}

	/**
	 * Property ids of a script object, sorted by the caller, plus __proto__ and __parent__ when
	 * the object has them. Anything else has no ids.
	 */
	public Object[] getObjectIds(final Object object) {
		if (!(object instanceof Scriptable))
			return new Object[0];

		// Some objects need a context to list their ids; other threads get one entered here.
		return ContextFactory.getGlobal().call(new ContextAction<Object[]>() {
			@Override
			public Object[] run(Context cx) {
				return getObjectIdsInContext(object);
			}
		});
	}

	private static Object[] getObjectIdsInContext(Object object) {

		Scriptable scriptable = (Scriptable) object;
		Object[] arIds = scriptable instanceof ScriptableObject ? ((ScriptableObject) scriptable).getAllIds() : scriptable.getIds();
		ArrayList<Object> lstIds = new ArrayList<>();
		Collections.addAll(lstIds, arIds);

		if (scriptable.getPrototype() != null)
			lstIds.add("__proto__");
		if (scriptable.getParentScope() != null)
			lstIds.add("__parent__");

		return lstIds.toArray();
	}

	/**
	 * One property of a script object. Properties with a getter are shown as "[getter]", not run. Missing properties and
	 * non-script objects give Undefined.
	 */
	public Object getObjectProperty(final Object object, final Object id) {
		if (!(object instanceof Scriptable))
			return Undefined.instance;

		return ContextFactory.getGlobal().call(new ContextAction<Object>() {
			@Override
			public Object run(Context cx) {
				return getObjectPropertyInContext(object, id);
			}
		});
	}

	private static Object getObjectPropertyInContext(Object object, Object id) {

		Scriptable scriptable = (Scriptable) object;
		Object result;

		if (id instanceof String) {
			String sName = (String) id;
			if (sName.equals("__proto__"))
				result = scriptable.getPrototype();
			else if (sName.equals("__parent__"))
				result = scriptable.getParentScope();
			else if (scriptable instanceof ScriptableObject && ((ScriptableObject) scriptable).getGetterOrSetter(sName, 0, false) instanceof Function)
				// A getter could create objects or need a context, so it is not run.
				result = "[getter]";
			else
				result = ScriptableObject.getProperty(scriptable, sName);
		} else if (id instanceof Number) {
			result = ScriptableObject.getProperty(scriptable, ((Number) id).intValue());
		} else {
			return Undefined.instance;
		}

		if (result == Scriptable.NOT_FOUND)
			result = Undefined.instance;

		return result;
	}

	public IXoneAndroidApp getApp() {
		return app;
	}
}
