/*
 * Keeps one Android TextToSpeech engine per language key in a static map that every method here
 * shares, creating engines lazily and reusing them on later calls. speak creates or reuses the
 * engine for a language, applies pitch, rate and progress listener through initTts, and queues the
 * text. isSpeaking and stopSpeaking look up engines by the same key rule. release shuts every
 * engine down and empties the map. isLocaleAvailable borrows whichever engine exists, or builds
 * one and waits for it to finish initializing.
 */
package com.pelvera.android.framework.features;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TextToSpeechManager {

    /**
     * Keys are the caller's language string, or the default marker for null or empty input; speak
     * and release lock on the class, while the other methods read the map without a lock.
     */
    private final static HashMap<String, TextToSpeech> mapTextToSpeechEngines = new HashMap<String, TextToSpeech>();

    private TextToSpeechManager() {
    }

    /**
     * May block the calling thread while it builds an engine; a null locale gives false without
     * touching the map.
     */
    public static boolean isLocaleAvailable(Locale locale) throws InterruptedException {

        if (locale == null)
            return false;

        HashMap<String, TextToSpeech> mapEngines = mapTextToSpeechEngines;
        TextToSpeech tts = null;
        // Any existing engine is used, whatever its language; HashMap iteration order decides
        // which one is taken.
        Iterator<String> iterator = mapEngines.keySet().iterator();
        if (iterator.hasNext()) {
            tts = mapEngines.get(iterator.next());
        }
        if (tts == null) {
            // The new engine is keyed by the three-letter ISO 639-2 code of the default locale,
            // e.g. "spa" for Spanish, so a later speak call reuses it only if that call passes the
            // same code.
            String language = Locale.getDefault().getISO3Language();
            String mapKey = getMapKey(language);
            OnTextToSpeechEngineInit onInit = new OnTextToSpeechEngineInit(mapEngines, mapKey, language, null);
            TextToSpeech tmpTextToSpeech = new TextToSpeech(xoneApp.get(), onInit);
            initTts(tmpTextToSpeech, null, null, null);
            // Polls every 250 ms until the init listener reports completion, with no timeout; an
            // interrupt during sleep throws InterruptedException before the engine is stored in
            // the map.
            while (!onInit.isInitialized()) {
                Thread.sleep(250);
            }
            tts = tmpTextToSpeech;
            mapEngines.put(mapKey, tts);
        }

        // Only an exact LANG_AVAILABLE result gives true; LANG_COUNTRY_AVAILABLE,
        // LANG_COUNTRY_VAR_AVAILABLE and the negative missing or unsupported codes all give false.
        return tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE;
    }

    /**
     * Synchronized on the class, so two speak calls cannot both create an engine for the same key;
     * null or empty text is ignored.
     */
    public static synchronized void speak(final String language,
                                          final CharSequence textToSpeech,
                                          final Float pitch,
                                          final Float speechRate,
                                          final UtteranceProgressListener listener) {

        if (TextUtils.isEmpty(textToSpeech)) {
            return;
        }

        String mapKey = getMapKey(language);
        HashMap<String, TextToSpeech> mapEngines = mapTextToSpeechEngines;
        TextToSpeech tts = mapEngines.get(mapKey);
        if (tts == null) {

            // A new engine cannot speak until it is initialized, so the text is handed to the init
            // listener instead of being spoken here.
            OnTextToSpeechEngineInit onInit = new OnTextToSpeechEngineInit(mapEngines, mapKey, language, textToSpeech);
            TextToSpeech tmpTextToSpeech = new TextToSpeech(xoneApp.get(), onInit);
            initTts(tmpTextToSpeech, pitch, speechRate, listener);
            // Stored before initialization finishes, so a following speak for the same key takes
            // the else branch and queues on this engine.
            mapEngines.put(mapKey, tmpTextToSpeech);

        } else {
            // Settings are reapplied on each call: a null pitch or rate keeps the previous value,
            // while the listener is replaced, even by null.
            initTts(tts, pitch, speechRate, listener);
            HashMap<String, String> speakParams = getSpeakParams();
            // QUEUE_ADD appends behind utterances already queued on this engine rather than
            // interrupting them.
            tts.speak(textToSpeech.toString(), TextToSpeech.QUEUE_ADD, speakParams);
        }

    }

    /**
     * A null pitch or rate leaves that engine setting unchanged.
     */
    private static void initTts(TextToSpeech tts, Float pitch, Float speechRate, UtteranceProgressListener listener) {
        if (pitch != null)
            tts.setPitch(pitch);
        if (speechRate != null)
            tts.setSpeechRate(speechRate);
        // setOnUtteranceProgressListener exists only from API 15, so older devices get no progress
        // callbacks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            tts.setOnUtteranceProgressListener(listener);
    }

    /**
     * Builds the same key as getMapKey; a language with no engine yet reports false.
     */
    public static boolean isSpeaking(String language) {
        StringBuilder key = new StringBuilder();
        if (TextUtils.isEmpty(language))
            key.append("##DEFAULT_LANGUAGE##");
        else
            key.append(language);
        String mapKey = key.toString();
        TextToSpeech tts = mapTextToSpeechEngines.get(mapKey);
        if (tts == null)
            return false;

        return tts.isSpeaking();
    }

    public static boolean stopSpeaking(String language) {
        StringBuilder key = new StringBuilder();
        if (TextUtils.isEmpty(language))
            key.append("##DEFAULT_LANGUAGE##");
        else
            key.append(language);
        String mapKey = key.toString();
        TextToSpeech tts = mapTextToSpeechEngines.get(mapKey);
        // With no engine for the key there is nothing to stop, which counts as success.
        if (tts == null)
            return true;

        return tts.stop() == TextToSpeech.SUCCESS;
    }

    /**
     * Null or empty maps to "##DEFAULT_LANGUAGE##" and any other string is used unchanged, e.g.
     * "en" stays "en"; isSpeaking and stopSpeaking repeat this rule and must stay consistent with
     * it.
     */
    private static String getMapKey(String language) {
        StringBuilder key = new StringBuilder();
        if (TextUtils.isEmpty(language))
            key.append("##DEFAULT_LANGUAGE##");
        else
            key.append(language);
        return key.toString();
    }

    /**
     * A failing shutdown is logged and skipped so the remaining engines are still shut down;
     * clearing the map afterwards makes the next speak build fresh engines.
     */
    public synchronized static void release() {
        for (Map.Entry<String, TextToSpeech> entry : mapTextToSpeechEngines.entrySet()) {
            TextToSpeech tts = entry.getValue();
            if (tts == null)
                continue;
            try {
                tts.shutdown();
            } catch (Exception e) {
                Utils.DebugLog("XOneAndroidFramework", "Error while releasing text to speech engine");
                e.printStackTrace();
            }
        }
        mapTextToSpeechEngines.clear();
    }

    public static HashMap<String, String> getSpeakParams() {
        HashMap<String, String> hash = new HashMap<String, String>();
        // A fresh random utterance ID on each call lets progress listener callbacks tell
        // utterances apart.
        hash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UUID.randomUUID().toString());
        // The network synthesis feature key is added only on API 15 and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            hash.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "true");
        return hash;
    }

}
