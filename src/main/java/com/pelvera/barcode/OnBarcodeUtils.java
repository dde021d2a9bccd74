/*
 * Rethrows any throwable without a throws clause and unwraps an ExecutionException to its cause.
 * These methods never return normally; the RuntimeException return type lets callers write throw
 * throwUnchecked(e).
 */
package com.pelvera.barcode;

import java.util.concurrent.ExecutionException;

public class OnBarcodeUtils
{

    private OnBarcodeUtils()
    {
    }

    /**
     * T is inferred as an unchecked type at the call and the cast is erased, so a checked
     * exception escapes undeclared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUncheckedInternal(final Throwable throwable) throws T
    {
        throw (T) throwable;
    }

    public static RuntimeException throwUnchecked(final Throwable throwable)
    {
        if (throwable instanceof RuntimeException)
            throw (RuntimeException) throwable;
        if (throwable instanceof ExecutionException)
            throwUnchecked((ExecutionException)throwable);
        throwUncheckedInternal(throwable);

        throw new AssertionError("Dead code!");
    }

    public static RuntimeException throwUnchecked(final ExecutionException executionException)
    {
        final Throwable cause = executionException.getCause();

        if (cause instanceof RuntimeException)
            throw (RuntimeException)cause;
        if (cause != null)
            throw throwUnchecked(cause);

        // A null cause rethrows the ExecutionException itself.
        throwUncheckedInternal(executionException);
        throw new AssertionError("Dead code!");
    }

}
