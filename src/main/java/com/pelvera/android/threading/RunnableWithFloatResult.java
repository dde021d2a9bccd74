package com.pelvera.android.threading;

/**
 * A RunnableWithException whose result is a float; 0 until set.
 */
public abstract class RunnableWithFloatResult extends RunnableWithException<Float> {
    @Override
    public Float getResult() {
        final Float fResult = super.getResult();
        return fResult == null ? 0f : fResult;
    }
}
