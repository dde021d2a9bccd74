package com.pelvera.android.framework.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class TextToSpeechManagerTest {
    @Test
    public void checkEngineForALanguagelessLocaleIsReusedBySpeak() throws Exception {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.ROOT);
        try {
            Thread check = new Thread(() -> {
                try {
                    TextToSpeechManager.isLocaleAvailable(Locale.US);
                } catch (InterruptedException ignored) {
                }
            });
            check.start();
            while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null)
                Thread.sleep(10);
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            check.join(5000);

            TextToSpeechManager.speak("", "hello", null, null, null);
            assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
            assertEquals("hello", shadowOf(engine).getLastSpokenText());
        } finally {
            Locale.setDefault(saved);
            TextToSpeechManager.release();
        }
    }
}
