package com.pelvera.android.framework.soundmanager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Every sound of the list is played in order, also on the last pass. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoundManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void allSoundsOfTheListArePlayedOnce() throws Exception {
        File first = folder.newFile("first.ogg"), second = folder.newFile("second.ogg");
        for (File f : new File[] { first, second })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        final List<DataSource> played = new ArrayList<>();

        SoundManager soundManager = SoundManager.getGlobalUiInstance();
        soundManager.refresh(new SoundManagerSettings().addSound(first).addSound(second).setRepeatCount(1));
        soundManager.playSound();
        for (int i = 0; i < 3; i++) {
            played.add(getPlayingSource(soundManager));
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        }
        assertEquals(Arrays.asList(DataSource.toDataSource(first.getAbsolutePath()),
                DataSource.toDataSource(second.getAbsolutePath()), null), played);
        SoundManager.disposeGlobalUiInstance();
    }

    private static DataSource getPlayingSource(SoundManager soundManager) throws Exception {
        Field field = SoundManager.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(soundManager);
        return player.isPlaying() ? Shadows.shadowOf(player).getDataSource() : null;
    }
}
