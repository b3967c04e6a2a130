/*
 * Plays one audio location at a time with a MediaPlayer, started by ACTION_PLAY intents that carry
 * the location; each new request releases the previous player. The static playlist is whatever
 * onPlaylistLoaded or onPlaylistExpanded set last.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks the player screen hands it, from the playlist the PlaylistManagers hand it.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.valnetia.taksemanisgula.pecellele.AudioService.action.PLAY";
    static final String EXTRA_LOCATION = "com.valnetia.taksemanisgula.pecellele.extra.LOCATION";

    /** The playlist tracks are played from. */
    static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_LOCATION));
        }
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    private void play(String location) {
        if (player != null) player.release();
        player = new MediaPlayer();
        try {
            player.setDataSource(location);
            // prepareAsync prepares off the calling thread; when the player is ready, the
            // listener, here MediaPlayer.start on that same player, begins playback.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: binding is refused.
        return null;
    }
}
