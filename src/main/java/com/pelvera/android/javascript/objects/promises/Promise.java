package com.pelvera.android.javascript.objects.promises;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

/**
 * The script Promise. The global name gives a Promise that works as the constructor, so
 * "new Promise(function(resolve, reject) {...})" runs the executor at once, and Promise.resolve,
 * Promise.reject and Promise.all are read from it.
 * There is no event loop: reactions run on the thread that settles the promise, at once, or inside
 * then() when the promise is already settled. Java code builds promises with a Resolver.
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class Promise extends BaseFunction {

	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(Promise.class, ScriptAllowed.class, false);

	private transient final IXoneAndroidApp app;
	private PromiseStatus status = PromiseStatus.PENDING;
	private Object value;
	/**
	 * Reactions waiting for settlement, run once in registration order.
	 */
	private final ArrayList<Runnable> lstReactions = new ArrayList<>();

	public Promise(IXoneAndroidApp app) {
		this.app = app;
		addJavascriptFunctions();
	}

	/**
	 * The resolver runs at once. An exception it throws rejects the promise.
	 */
	public Promise(IXoneAndroidApp app, Resolver resolver) {
		this(app);

		if (resolver == null)
			throw new IllegalArgumentException("Promise(): resolver == null");

		try {
			resolver.execute(new PromiseFunction<Object, Object>() {
				@Override
				public Object execute(Object inValue) {
					resolveInternal(inValue);
					return null;
				}
			}, new PromiseFunction<Object, Object>() {
				@Override
				public Object execute(Object inValue) {
					rejectInternal(inValue);
					return null;
				}
			});
		} catch (Exception e) {
			rejectInternal(toReason(e));
		}
	}

	private void addJavascriptFunctions() {
		for (Method method : lstScriptAllowedMethods)
			ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));

		// catch and finally are Java keywords, so those methods carry other Java names.
		Method catchMethod = WrapReflection.SafeGetMethod(Promise.class, "catchError", Object[].class);
		Method finallyMethod = WrapReflection.SafeGetMethod(Promise.class, "finallyDo", Object[].class);
		if (catchMethod != null)
			ScriptableObject.putProperty(this, "catch", new BaseFunctionJavaMethodWrapper(this, catchMethod));
		if (finallyMethod != null)
			ScriptableObject.putProperty(this, "finally", new BaseFunctionJavaMethodWrapper(this, finallyMethod));
	}

	@Override
	public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
		return newPromise(cx, scope, args);
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return newPromise(cx, scope, args);
	}

	@Override
	public String getClassName() {
		return "Promise";
	}

	private Promise newPromise(final Context cx, final Scriptable scope, Object[] args) {
		final Object executor = args != null && args.length > 0 ? args[0] : null;

		if (!(executor instanceof Function))
			throw ScriptRuntime.typeError("Promise resolver is not a function");

		Promise promise = new Promise(app, new Resolver() {
			@Override
			public void execute(PromiseFunction<Object, Object> onFulfilled, PromiseFunction<Object, Object> onRejected) {
				((Function) executor).call(cx, scope, null, new Object[] { new SettleFunction(onFulfilled), new SettleFunction(onRejected) });
			}
		});
		promise.setParentScope(scope);
		return promise;
	}

	/**
	 * A value that is itself a Promise is followed: this promise settles as that one does.
	 */
	private void resolveInternal(Object inValue) {
		if (inValue == this) {
			rejectInternal("TypeError: Chaining cycle detected for promise");
			return;
		}

		if (inValue instanceof Promise) {
			((Promise) inValue).addReaction(new Runnable() {
				@Override
				public void run() {
					Promise source = (Promise) inValue;
					if (source.getStatus() == PromiseStatus.FULFILLED)
						settle(PromiseStatus.FULFILLED, source.getValue());
					else
						settle(PromiseStatus.REJECTED, source.getValue());
				}
			});
			return;
		}

		settle(PromiseStatus.FULFILLED, inValue);
	}

	private void rejectInternal(Object reason) {
		settle(PromiseStatus.REJECTED, reason);
	}

	/**
	 * Only the first settlement counts; later calls are ignored.
	 */
	private void settle(PromiseStatus newStatus, Object newValue) {
		ArrayList<Runnable> lstToRun;

		synchronized (this) {
			if (status != PromiseStatus.PENDING)
				return;
			status = newStatus;
			value = newValue;
			lstToRun = new ArrayList<>(lstReactions);
			lstReactions.clear();
		}

		for (Runnable reaction : lstToRun)
			reaction.run();
	}

	private void addReaction(Runnable reaction) {
		synchronized (this) {
			if (status == PromiseStatus.PENDING) {
				lstReactions.add(reaction);
				return;
			}
		}

		reaction.run();
	}

	public synchronized PromiseStatus getStatus() {
		return status;
	}

	public synchronized Object getValue() {
		return value;
	}

	/**
	 * then(onFulfilled, onRejected) gives a new promise settled with what the called handler
	 * returns, or rejected with what it throws. A missing handler passes the value on.
	 */
	@ScriptAllowed
	public Promise then(Object... args) {
		final Function onFulfilled = getFunction(args, 0);
		final Function onRejected = getFunction(args, 1);
		final Promise next = new Promise(app);
		next.setParentScope(getParentScope());

		addReaction(new Runnable() {
			@Override
			public void run() {
				boolean bFulfilled = getStatus() == PromiseStatus.FULFILLED;
				Function handler = bFulfilled ? onFulfilled : onRejected;

				if (handler == null) {
					if (bFulfilled)
						next.resolveInternal(getValue());
					else
						next.rejectInternal(getValue());
					return;
				}

				try {
					next.resolveInternal(callFunction(handler, getValue()));
				} catch (RuntimeException e) {
					next.rejectInternal(toReason(e));
				}
			}
		});

		return next;
	}

	public Promise catchError(Object... args) {
		return then(null, getFunction(args, 0));
	}

	/**
	 * The handler gets no argument, and the value or reason passes on unchanged unless the handler
	 * throws.
	 */
	public Promise finallyDo(Object... args) {
		final Function onFinally = getFunction(args, 0);
		final Promise next = new Promise(app);
		next.setParentScope(getParentScope());

		addReaction(new Runnable() {
			@Override
			public void run() {
				try {
					if (onFinally != null)
						callFunction(onFinally, null);
				} catch (RuntimeException e) {
					next.rejectInternal(toReason(e));
					return;
				}

				if (getStatus() == PromiseStatus.FULFILLED)
					next.resolveInternal(getValue());
				else
					next.rejectInternal(getValue());
			}
		});

		return next;
	}

	@ScriptAllowed
	public Promise resolve(Object... args) {
		Object inValue = args != null && args.length > 0 ? args[0] : null;

		if (inValue instanceof Promise)
			return (Promise) inValue;

		Promise promise = new Promise(app);
		promise.setParentScope(getParentScope());
		promise.resolveInternal(inValue);
		return promise;
	}

	@ScriptAllowed
	public Promise reject(Object... args) {
		Promise promise = new Promise(app);
		promise.setParentScope(getParentScope());
		promise.rejectInternal(args != null && args.length > 0 ? args[0] : null);
		return promise;
	}

	/**
	 * Fulfils with an array of all the values, in the given order, once every item is fulfilled;
	 * rejects with the first rejection. Items that are not promises count as fulfilled.
	 */
	@ScriptAllowed
	public Promise all(Object... args) {
		final Promise result = new Promise(app);
		result.setParentScope(getParentScope());
		Object items = args != null && args.length > 0 ? args[0] : null;

		if (!(items instanceof NativeArray)) {
			result.rejectInternal("TypeError: Promise.all() needs an array");
			return result;
		}

		final NativeArray array = (NativeArray) items;
		final int nCount = (int) array.getLength();
		final Object[] arValues = new Object[nCount];
		final int[] nPending = { nCount };

		if (nCount == 0) {
			result.resolveInternal(newArray(array, arValues));
			return result;
		}

		for (int i = 0; i < nCount; i++) {
			final int nIndex = i;
			final Promise item = resolve(array.get(i));

			item.addReaction(new Runnable() {
				@Override
				public void run() {
					if (item.getStatus() == PromiseStatus.REJECTED) {
						result.rejectInternal(item.getValue());
						return;
					}

					boolean bDone;
					synchronized (arValues) {
						arValues[nIndex] = item.getValue();
						bDone = --nPending[0] == 0;
					}

					if (bDone)
						result.resolveInternal(newArray(array, arValues));
				}
			});
		}

		return result;
	}

	/**
	 * The result array belongs to the scope of the script array it was built from, so it has the
	 * Array methods there.
	 */
	private static Object newArray(NativeArray source, Object[] arValues) {
		NativeArray array = new NativeArray(arValues);
		ScriptRuntime.setBuiltinProtoAndParent(array, ScriptableObject.getTopLevelScope(source), org.mozilla.javascript.TopLevel.Builtins.Array);
		return array;
	}

	private static Function getFunction(Object[] args, int nIndex) {
		if (args == null || args.length <= nIndex)
			return null;
		return args[nIndex] instanceof Function ? (Function) args[nIndex] : null;
	}

	/**
	 * Enters a Rhino context when the calling thread has none, as happens when a Java callback
	 * settles the promise.
	 */
	private static Object callFunction(Function function, Object argument) {
		Context cx = Context.getCurrentContext();
		boolean bEntered = cx == null;

		if (bEntered)
			cx = ContextFactory.getGlobal().enterContext();

		try {
			Scriptable scope = ScriptableObject.getTopLevelScope(function);
			Object[] args = argument == null ? new Object[0] : new Object[] { argument };
			return function.call(cx, scope, scope, args);
		} finally {
			if (bEntered)
				Context.exit();
		}
	}

	/**
	 * A script throw rejects with the thrown value; Java exceptions reject with the exception.
	 */
	private static Object toReason(Exception e) {
		if (e instanceof JavaScriptException)
			return ((JavaScriptException) e).getValue();
		if (e instanceof WrappedException)
			return ((WrappedException) e).getWrappedException();
		if (e instanceof RhinoException)
			return ((RhinoException) e).details();
		return e;
	}

	@Override
	@ScriptAllowed
	public String toString() {
		PromiseStatus currentStatus = getStatus();
		if (currentStatus == PromiseStatus.PENDING)
			return "Promise: " + currentStatus;
		return "Promise: " + currentStatus + " " + getValue();
	}

	/**
	 * The resolve and reject functions handed to a script executor.
	 */
	private static final class SettleFunction extends BaseFunction {
		private transient final PromiseFunction<Object, Object> function;

		SettleFunction(PromiseFunction<Object, Object> function) {
			this.function = function;
		}

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			return function.execute(args != null && args.length > 0 ? args[0] : null);
		}
	}
}
