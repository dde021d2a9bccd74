/*
 * Text-to-speech progress listener that runs a JavaScript callback when an utterance finishes;
 * start and error events are ignored. Before the call, the callback's parent scope gets its self
 * property set to the given object. The previous value is restored afterwards.
 */
package com.pelvera.android.framework.listeners;

import android.speech.tts.UtteranceProgressListener;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class OnSpeakCompletedListener extends UtteranceProgressListener
{
    private final Function jsOnCompleted;
    private final IXoneObject selfObject;

    public OnSpeakCompletedListener(Function onCompleted, IXoneObject self)
    {
        jsOnCompleted = onCompleted;
        selfObject = self;
    }

    @Override
    public void onStart(String utteranceId) {}

    @Override
    public void onError(String utteranceId) {}

    @Override
    public void onDone(String utteranceId)
    {
        invokeCallback(jsOnCompleted);
    }

    private void invokeCallback(Function callBack, Object... arguments)
    {
        if(callBack == null)
        {
            return;
        }

        Scriptable scope = callBack.getParentScope();
        // Without a parent scope there is nowhere to bind self, so the callback runs with no
        // binding at all.
        if(scope == null)
        {
            XOneJavascript.run(callBack, arguments);
            return;
        }

        Object selfO = ScriptableObject.getProperty(scope, "self");
        ScriptableObject.putProperty(scope, "self", selfObject);
        // The finally block restores the earlier self even when the callback throws, so later
        // scripts in the same scope see the original value.
        try
        {
            XOneJavascript.run(callBack,arguments);
        }
        finally
        {
            ScriptableObject.putProperty(scope, "self", selfO);
        }
    }
}
