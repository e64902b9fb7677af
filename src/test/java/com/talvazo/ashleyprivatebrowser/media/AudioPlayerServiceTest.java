/*
 * Checks AudioPlayerService as a bound, sticky, non-exported service that plays named sounds with
 * one MediaPlayer at a time. A create listener records each player's shadow in order, so index 0
 * is the first sound's player and index 1 the one that replaces it. The test expects an unknown
 * name to leave the current player untouched, a known name to release the old player before
 * creating a new one, pause to pause the live player and destroy to release it.
 */
package com.talvazo.ashleyprivatebrowser.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The audio service as the app's manifest declares it, bound through its LocalBinder. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {
    @Test
    public void playsBeepByNameKeepsItForAnUnknownNamePausesAndReleases() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Flag 0 is enough to read the exported attribute declared in the manifest.
        assertFalse(app.getPackageManager()
                .getServiceInfo(new ComponentName(app, AudioPlayerService.class), 0).exported);
        // The host's decoder: media info for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = new Intent();
        ServiceController<AudioPlayerService> controller =
                Robolectric.buildService(AudioPlayerService.class, intent).create();
        AudioPlayerService service =
                ((AudioPlayerService.LocalBinder) controller.get().onBind(intent)).getService();
        // START_STICKY asks the system to recreate the service if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));

        service.play("Beep");
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        service.play("no_such_sound");
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // The lowercase name is also accepted: the first player is released and a second one is
        // created.
        service.play("beep");
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        service.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(1).getState());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }
}
