package com.pelvera.android.script.runtimeobjects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script object "Animation": animates one property of a view with Android's property animation.
 * The script sets the target view and the options, then calls Animate(property, to[, from]).
 * Properties: alpha, x, y, translationX, translationY, translationZ, rotation, rotationX,
 * rotationY, scaleX, scaleY. Interpolators: linear, accelerate, decelerate,
 * accelerate_decelerate (default), bounce, overshoot. Repeat modes: restart, reverse.
 */
@ScriptAllowed
public class Animation extends BaseFunction implements IRuntimeObject {

    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(Animation.class, ScriptAllowed.class);

    private final Context context;
    private final IXoneApp app;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private View targetView;
    private long nDuration = 300;
    private long nStartDelay = 0;
    private int nRepeatCount = 0;
    private int nRepeatMode = ValueAnimator.RESTART;
    private String sInterpolator = "accelerate_decelerate";
    private Function jsOnAnimationEnd;
    private volatile ObjectAnimator currentAnimator;

    public Animation(Context context, IXoneApp app) {
        this.context = context.getApplicationContext();
        this.app = app;

        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new Animation(context, app);
    }

    @Override
    public Object Invoke(String sName, int nInvokeType, Object[] params) {
        switch (sName.toLowerCase(Locale.US)) {
            case "settarget":
                return setTarget(params);
            case "setduration":
                return setDuration(params);
            case "setstartdelay":
                return setStartDelay(params);
            case "setrepeatcount":
                return setRepeatCount(params);
            case "setrepeatmode":
                return setRepeatMode(params);
            case "setinterpolator":
                return setInterpolator(params);
            case "setonanimationend":
                return setOnAnimationEnd(params);
            case "animate":
                return animate(params);
            case "cancel":
                return cancel();
            case "isrunning":
                return isRunning();
            default:
                throw new UnsupportedOperationException(getName() + ": Function/method/property " + sName + " not implemented");
        }
    }

    @ScriptAllowed
    public Animation setTarget(Object... args) {
        Utils.CheckIncorrectParamCount("SetTarget", args, 1);
        if (!(args[0] instanceof View)) {
            throw new IllegalArgumentException("SetTarget(): The target must be a view");
        }
        targetView = (View) args[0];
        return this;
    }

    /**
     * Duration in milliseconds.
     */
    @ScriptAllowed
    public Animation setDuration(Object... args) {
        Utils.CheckIncorrectParamCount("SetDuration", args, 1);
        long nValue = NumberUtils.SafeToLong(args[0], -1L);
        if (nValue < 0) {
            throw new IllegalArgumentException("SetDuration(): The duration cannot be negative");
        }
        nDuration = nValue;
        return this;
    }

    @ScriptAllowed
    public Animation setStartDelay(Object... args) {
        Utils.CheckIncorrectParamCount("SetStartDelay", args, 1);
        nStartDelay = Math.max(0L, NumberUtils.SafeToLong(args[0], 0L));
        return this;
    }

    /**
     * Times the animation repeats after the first run; -1 repeats forever.
     */
    @ScriptAllowed
    public Animation setRepeatCount(Object... args) {
        Utils.CheckIncorrectParamCount("SetRepeatCount", args, 1);
        int nValue = NumberUtils.SafeToInt(args[0], 0);
        nRepeatCount = nValue < 0 ? ValueAnimator.INFINITE : nValue;
        return this;
    }

    @ScriptAllowed
    public Animation setRepeatMode(Object... args) {
        Utils.CheckIncorrectParamCount("SetRepeatMode", args, 1);
        String sMode = StringUtils.SafeToString(args[0], "").toLowerCase(Locale.US);
        switch (sMode) {
            case "restart":
                nRepeatMode = ValueAnimator.RESTART;
                break;
            case "reverse":
                nRepeatMode = ValueAnimator.REVERSE;
                break;
            default:
                throw new IllegalArgumentException("SetRepeatMode(): Unknown repeat mode " + sMode);
        }
        return this;
    }

    @ScriptAllowed
    public Animation setInterpolator(Object... args) {
        Utils.CheckIncorrectParamCount("SetInterpolator", args, 1);
        String sValue = StringUtils.SafeToString(args[0], "").toLowerCase(Locale.US);
        // Checked now, so a wrong name fails where it is set
        getInterpolator(sValue);
        sInterpolator = sValue;
        return this;
    }

    /**
     * Function run when the animation ends or is cancelled; receives true when it was cancelled.
     */
    @ScriptAllowed
    public Animation setOnAnimationEnd(Object... args) {
        Utils.CheckIncorrectParamCount("SetOnAnimationEnd", args, 1);
        if (args[0] != null && !(args[0] instanceof Function)) {
            throw new IllegalArgumentException("SetOnAnimationEnd(): Argument must be a function");
        }
        jsOnAnimationEnd = (Function) args[0];
        return this;
    }

    /**
     * Animate(property, to) or Animate(property, to, from). Starts on the UI thread and returns at
     * once.
     */
    @ScriptAllowed
    public Animation animate(Object... args) {
        Utils.CheckNullParameters("Animate", args);
        Utils.CheckIncorrectParamRange("Animate", args, 2, 3);

        if (targetView == null) {
            throw new IllegalStateException("Animate(): Call SetTarget() first");
        }

        final String sProperty = getPropertyName(StringUtils.SafeToString(args[0], ""));
        final float nTo = NumberUtils.SafeToFloat(args[1], 0f);
        final boolean bHasFrom = args.length > 2 && args[2] != null;
        final float nFrom = bHasFrom ? NumberUtils.SafeToFloat(args[2], 0f) : 0f;

        final View view = targetView;
        final long nAnimDuration = nDuration;
        final long nAnimDelay = nStartDelay;
        final int nAnimRepeatCount = nRepeatCount;
        final int nAnimRepeatMode = nRepeatMode;
        final Interpolator interpolator = getInterpolator(sInterpolator);
        final Function jsOnEnd = jsOnAnimationEnd;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final ObjectAnimator animator = bHasFrom
                        ? ObjectAnimator.ofFloat(view, sProperty, nFrom, nTo)
                        : ObjectAnimator.ofFloat(view, sProperty, nTo);
                animator.setDuration(nAnimDuration);
                animator.setStartDelay(nAnimDelay);
                animator.setRepeatCount(nAnimRepeatCount);
                animator.setRepeatMode(nAnimRepeatMode);
                animator.setInterpolator(interpolator);
                animator.addListener(new AnimatorListenerAdapter() {
                    private boolean bCancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        bCancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (currentAnimator == animator) {
                            currentAnimator = null;
                        }
                        invokeOnEnd(jsOnEnd, bCancelled);
                    }
                });
                currentAnimator = animator;
                animator.start();
            }
        });

        return this;
    }

    @ScriptAllowed
    public Animation cancel() {
        final ObjectAnimator animator = currentAnimator;
        if (animator != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    animator.cancel();
                }
            });
        }
        return this;
    }

    @ScriptAllowed
    public boolean isRunning() {
        return currentAnimator != null;
    }

    private void invokeOnEnd(final Function jsOnEnd, final boolean bCancelled) {
        if (jsOnEnd == null) {
            return;
        }

        // Scripts must not run on the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XOneJavascript.run(jsOnEnd, bCancelled);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "AnimationEndCallback").start();
    }

    private static String getPropertyName(String sProperty) {
        switch (sProperty.toLowerCase(Locale.US)) {
            case "alpha":
                return "alpha";
            case "x":
                return "x";
            case "y":
                return "y";
            case "translationx":
                return "translationX";
            case "translationy":
                return "translationY";
            case "translationz":
                return "translationZ";
            case "rotation":
                return "rotation";
            case "rotationx":
                return "rotationX";
            case "rotationy":
                return "rotationY";
            case "scalex":
                return "scaleX";
            case "scaley":
                return "scaleY";
            default:
                throw new IllegalArgumentException("Animate(): Unknown property " + sProperty);
        }
    }

    private static Interpolator getInterpolator(String sName) {
        if (TextUtils.isEmpty(sName)) {
            return new AccelerateDecelerateInterpolator();
        }

        switch (sName) {
            case "linear":
                return new LinearInterpolator();
            case "accelerate":
                return new AccelerateInterpolator();
            case "decelerate":
                return new DecelerateInterpolator();
            case "accelerate_decelerate":
                return new AccelerateDecelerateInterpolator();
            case "bounce":
                return new BounceInterpolator();
            case "overshoot":
                return new OvershootInterpolator();
            default:
                throw new IllegalArgumentException("SetInterpolator(): Unknown interpolator " + sName);
        }
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "Animation script object.\nDuration: " + nDuration + "\nStart delay: " + nStartDelay
                + "\nRepeat count: " + nRepeatCount + "\nInterpolator: " + sInterpolator;
    }

    @Override
    public String getName() {
        return "Animation";
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String sName, Object[] params) {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        String sKey = sName.toLowerCase(Locale.US);
        return lstTypeInfoList.containsKey(sKey) ? lstTypeInfoList.get(sKey) : null;
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = new Hashtable<>();
        XoneVBSTypeInfoHolder typeInfo;

        for (String sFunction : new String[]{"SetTarget", "SetDuration", "SetStartDelay", "SetRepeatCount", "SetRepeatMode",
                "SetInterpolator", "SetOnAnimationEnd", "Animate", "Cancel", "IsRunning"}) {
            typeInfo = new XoneVBSTypeInfoHolder(sFunction, RuntimeTypeInfoType.RTTI_FUNCTION);
            lstTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
        }

        return lstTypeInfo;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }
    }
}
