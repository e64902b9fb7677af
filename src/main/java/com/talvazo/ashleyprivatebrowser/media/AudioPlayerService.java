package com.talvazo.ashleyprivatebrowser.media;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

/**
 * Plays audio raw resources by name.
 */

public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener {
    private final IBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer = null;

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent is
     * ignored, so restarts need no extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Makes service sticky
        return START_STICKY;
    }

    /**
     * Returns instance of bound service.
     */
    public class LocalBinder extends Binder {
        /**
         * Getter for AudioPlayerService instance.
         * @return Instance of AudioPlayerService
         */
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * Override of Service onBind() that returns reference to bounded object.
     * @param intent Parent intent.
     * @return Instance of AudioPlayerService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Starts sound playing, when media is ready.
     * @param mediaPlayer Media player that is ready for playback.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    /**
     * Plays sound whose resource name is passed as parameter.
     * @param audioName Resource name.
     */
    public void play(String audioName) {
        // Raw resource names are lowercase, so "Beep" looks up "beep".
        String name = audioName.toLowerCase();
        // getIdentifier returns 0 when no resource matches. An unknown name leaves current
        // playback untouched.
        int resourceId = getResources().getIdentifier(name, "raw", getPackageName());
        if (resourceId == 0) {
            return;
        }
        // The previous sound is stopped and its player released before it is replaced, so only
        // one plays at a time.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        // MediaPlayer.create returns a player that is already prepared.
        mediaPlayer = MediaPlayer.create(this, resourceId);
        onPrepared(mediaPlayer);
    }

    /**
     * Releases the player when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Pauses audio if it is playing.
     */
    public void pause() {
        // mediaPlayer is null until the first successful play(). Pausing only while playing avoids
        // changing a player that is stopped or already paused.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }
}
