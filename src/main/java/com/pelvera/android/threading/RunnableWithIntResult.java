package com.pelvera.android.threading;

/**
 * A RunnableWithException whose result is an int; 0 until set.
 */
public abstract class RunnableWithIntResult extends RunnableWithException<Integer> {
    @Override
    public Integer getResult() {
        final Integer nResult = super.getResult();
        return nResult == null ? 0 : nResult;
    }
}
