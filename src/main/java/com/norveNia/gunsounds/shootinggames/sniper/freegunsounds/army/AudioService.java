/*
 * Plays the tracks of a Playlist with one reused MediaPlayer. Bound clients set the playlist and
 * read state through ServiceBinder, while start intents drive onStartCommand. play resets the
 * player, broadcasts TRACK_CHANGED and the now-playing text, then prepares asynchronously;
 * onPrepared starts playback, onCompletion advances and onError retries URL tracks before failing.
 * Every state change goes through setState, which copies it into playlist.playerState and
 * broadcasts STATE_CHANGED.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer. Clients bind to read its state and send the play, pause,
 * stop, previous and next actions with startService; it reports through broadcasts with the
 * default category.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.";
    /**
     * Read only by the PLAY action; a missing extra reads as -1, which means no index was named.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * A URL track that fails is tried again this often, resuming where it stopped.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Failed tries of the current URL track; clients reset it when they hand over a track.
     */
    public int retryCount;
    /**
     * Set together by onError, or the flag by a client, and consumed once by onPrepared, which
     * seeks to resumePosition and clears the flag.
     */
    private boolean resumePending;
    private int resumePosition;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset, so getDuration, getCurrentPosition and
     * seekTo never touch an unprepared player.
     */
    private boolean prepared;
    private State state = State.Stopped;
    /**
     * The item handed to the player, null after stop; the now-playing text, isStreaming and
     * hasTrack read it rather than the playlist.
     */
    private AudioItem currentItem;

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * PLAY resumes a paused track when it names no other index; otherwise it plays the track at
     * TRACK_INDEX, or the next one in play order when no index is current.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

            // The player is non-null here because Paused is set only after pausing a playing
            // player. Example: paused on track 2, PLAY with index 2 or none resumes; PLAY with
            // index 4 prepares track 4 from the start.
            if (state == State.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index))) {
                player.start();
                setState(State.Playing);
            } else if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                } else if (playlist.getCurrentIndex() == -1) {
                    playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                }

                play();
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.MANUAL)) {
                play();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                play();
            }
        }

        // A service killed by the system is not recreated until a new start arrives, so playback
        // does not resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }

        super.onDestroy();
    }

    /**
     * Prepares the playlist's current track: an asset from the playlist's audio folder, a URL
     * track from its cached file when there is one, else from the URL.
     */
    private void play() {
        AudioItem item = playlist.getCurrentItem();

        // No current item means nothing to prepare, so the service stops instead.
        if (item == null) {
            stop();
            return;
        }

        // The player is created on first use with this service as all three listeners; later
        // tracks reset it to idle so setDataSource can be called again.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }

        // Clearing prepared makes duration and position read -1 and seekTo do nothing until the
        // new track's onPrepared.
        prepared = false;
        currentItem = item;
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);

        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // The path is folder/uri, or the bare uri without a folder. Example: folder
                // "audio" and uri "shot.mp3" open "audio/shot.mp3". The descriptor may be closed
                // once setDataSource returns.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // getFilePath uses only the uri and the cache folder, so NONE yields the same path
                // as any loaded map.
                File cachedFile = getCachedFile(item);
                player.setDataSource(cachedFile.exists() ? cachedFile.getPath() : item.uri);
            }

            // prepareAsync returns at once; onPrepared or onError arrives later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures in opening or setting the source fail at once, with no retry, unlike errors
            // reported through onError.
            fail();
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }

        prepared = false;
        currentItem = null;
        setState(State.Stopped);
    }

    /**
     * Reports that the current track cannot be played and stops.
     */
    private void fail() {
        // The title is read before stop clears currentItem, so the message can still name the
        // track.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        sendBroadcast(newBroadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        // The seek waits for preparation because the player accepts it only once prepared.
        if (resumePending) {
            resumePending = false;
            mp.seekTo(resumePosition);
        }

        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on as the repeat mode says, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC rather than the NEXT action's MANUAL lets the playlist tell a finished track
        // from a skip.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC)) {
            play();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // retryCount is not reset by this class, so with MAX_RETRIES 2 a URL track gets three
        // tries unless a client resets it. Example: failing at 30000 ms while playing resumes at
        // 30000; failing during preparation restarts at 0.
        if (currentItem != null && currentItem.hasUrl() && retryCount < MAX_RETRIES) {
            retryCount++;
            resumePosition = prepared ? mp.getCurrentPosition() : 0;
            resumePending = true;
            play();
        } else {
            fail();
        }

        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(State newState) {
        state = newState;

        if (playlist != null) {
            playlist.playerState = newState;
        }

        sendBroadcast(newBroadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
    }

    private static File getCachedFile(AudioItem item) {
        return new File(AudioCacheMap.NONE.getFilePath(item.uri));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF, shuffle reads SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * Playing a URL track that is not in the cache.
     */
    public boolean isStreaming() {
        // A URL track that has a cached file counts as not streaming, since play reads it from
        // that file.
        return currentItem != null && currentItem.hasUrl() && ! getCachedFile(currentItem).exists();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null && currentItem.title.length() > 0 ?
                currentItem.title : getString(R.string.no_track);
    }

    /**
     * -1 until the track is prepared.
     */
    public int getDuration() {
        // player is non-null whenever prepared is true, as prepared is set only in onPrepared.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is dropped and sends no POSITION_CHANGED.
        if (prepared) {
            player.seekTo(position);
            sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }
}
