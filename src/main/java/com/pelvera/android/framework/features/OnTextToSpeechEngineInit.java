/*
 * Listener handed to a TextToSpeech engine when the engine is created. When initialisation
 * succeeds, it looks the engine up in a shared map by key, sets the requested language and queues
 * the text. An empty text only applies the language, for callers that just probe supported
 * languages.
 */
package com.pelvera.android.framework.features;

import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.util.HashMap;
import java.util.Locale;

public class OnTextToSpeechEngineInit implements TextToSpeech.OnInitListener {
    private final HashMap<String, TextToSpeech> mapTextToSpeechEngines;
    private final String sMapKey;
    private final String sLanguage;
    private final CharSequence sText;
    /**
     * Volatile, so a write from onInit is seen by other threads that call isInitialized.
     */
    private volatile boolean bInitialized;
    
    public OnTextToSpeechEngineInit(HashMap<String, TextToSpeech> mapTextToSpeechEngines,
                                    String sKey,
                                    String sLang,
                                    CharSequence sText) {
        this.mapTextToSpeechEngines = mapTextToSpeechEngines;
        this.sMapKey                = sKey;
        this.sLanguage              = sLang;
        this.sText                  = sText;
    }

    @Override
    public void onInit(int nStatus) {
        // Set before the status is checked, so isInitialized reports that the callback has run,
        // not that the engine works.
        bInitialized = true;

        switch (nStatus) {
        case TextToSpeech.SUCCESS:
            Utils.DebugLog("XOneAndroidFramework", "Text to speech engine initialized OK");

            if (mapTextToSpeechEngines == null) {
                Utils.DebugLog("XOneAndroidFramework", "Error, mapTextToSpeechEngines == null. This should never happen");
                break;
            }

            // The engine is expected to be stored under this key already; if it is not, nothing is
            // spoken.
            final TextToSpeech tts = mapTextToSpeechEngines.get(sMapKey);
            if (tts == null) {
                Utils.DebugLog("XOneAndroidFramework", "Error, tts == null. This should never happen");
                break;
            }

            if (sLanguage != null) {
                // A null language keeps the engine's current one.
                tts.setLanguage(new Locale(sLanguage));
            }

            //it could be the case we are just checking for supported languages, so no text is sent
            if (!TextUtils.isEmpty(sText)) {
                final HashMap<String, String> speechParms = TextToSpeechManager.getSpeakParams();
                // QUEUE_ADD appends to anything already queued instead of cutting it off.
                tts.speak(sText.toString(), TextToSpeech.QUEUE_ADD, speechParms);
            } else {
                Utils.DebugLog("XOneAndroidFramework", "No text sent to TTS engine. Probably just checking the supported languages");
            }

            mapTextToSpeechEngines.put(sMapKey, tts);
            break;

        case TextToSpeech.ERROR:
            Utils.DebugLog("XOneAndroidFramework", "Error while initializing text to speech engine");
            break;

        default:
            Utils.DebugLog("XOneAndroidFramework", "Error while initializing text to speech engine, unknown status code " + nStatus);
            break;
        }
    }

    public boolean isInitialized() {
        return bInitialized;
    }
}
