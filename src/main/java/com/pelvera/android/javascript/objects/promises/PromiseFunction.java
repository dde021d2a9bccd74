package com.pelvera.android.javascript.objects.promises;

/**
 * Callback that maps an incoming value of type P to a result R.
 */
public interface PromiseFunction<R, P> {
	// apply function to incoming value.
	R execute(P inValue);
}
