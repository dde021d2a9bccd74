/*
 * Callback contract that receives the fulfil and reject functions and may throw any exception.
 */
package com.pelvera.android.javascript.objects.promises;

public interface Resolver {
	void execute( 
		PromiseFunction<Object, Object> onFulfilled, // resolved function
		PromiseFunction<Object, Object> onRejected // rejected function
	) throws Exception;
}
