package com.pelvera.android.threading;

/**
 * A RunnableWithException whose result is a boolean; false until set.
 */
public abstract class RunnableWithBooleanResult extends RunnableWithException<Boolean> {
    @Override
    public Boolean getResult() {
        final Boolean bResult = super.getResult();
        return bResult != null && bResult;
    }
}
