/*
 * A script function that ignores its arguments and returns "Method: " plus the wrapped method's
 * name, or just "Method" when built with null.
 */
package com.pelvera.android.javascript;

import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ToStringMethod extends BaseFunction
{
   private final Method method;

   public ToStringMethod(Method method)
   {
      this.method = method;
   }

   @Override
   public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
   {
      return method != null ? "Method: " + method.getName() : "Method";
   }
}
