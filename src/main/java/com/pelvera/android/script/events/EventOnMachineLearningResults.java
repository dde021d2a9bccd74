/*
 * Script-visible event object carrying machine learning results: top class names and scores as
 * parallel JavaScript arrays, plus timing figures. getScore lets a script look up the score of one
 * class by name.
 */
package com.pelvera.android.script.events;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.FullDetectionResults;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.NativeArray;

import xone.utils.StringUtils;

@ScriptAllowed
public class EventOnMachineLearningResults extends EventParamObject {

    @ScriptAllowed
    public final NativeArray classNames;

    @ScriptAllowed
    public final NativeArray scores;

    @ScriptAllowed
    public long totalDuration;

    @ScriptAllowed
    public long classifyDuration;

    public EventOnMachineLearningResults( @NonNull final IXoneApp xoneApp,
                                          @NonNull final IXoneObject xoneObject,
                                          @NonNull final String strTarget,
                                          @NonNull final FullDetectionResults detectionResults) {
        super( xoneApp, xoneObject, strTarget );

        // The two arrays are filled from the same detection result and are read by index together
        // in getScore, so index i of scores belongs to index i of classNames.
        classNames = TypeConverter.toJavascript( detectionResults.getTopClassNames() );
        scores = TypeConverter.toJavascript( detectionResults.getTopScores() );
        totalDuration = detectionResults.getAnalysisDuration();
        classifyDuration = detectionResults.getModuleForwardDuration();
    }

    /**
     * Takes the first argument as a class name and returns the score at the index of the first
     * matching name. Example: classNames ["cat","dog"] with scores [0.7,0.2] and getScore("dog")
     * gives 0.2. With no argument, an empty name or no match it returns 0.
     */
    @ScriptAllowed
    public float getScore( @Nullable final Object... params) {
        float result = 0.0f;
        if (params != null && params.length > 0) {
            final String name = StringUtils.SafeToString( params[0], null );

            if (!TextUtils.isEmpty(name)) {
                final long classNamesLength = classNames.getLength();

                for (int i = 0; i < classNamesLength; ++i) {
                    if (classNames.get( i ).equals( name )) {
                        result = (float) scores.get( i );
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return  "onMachineLearningResults event" + super.toString();
    }
}
