/*
 * Unit tests for the playlist's navigation rules and for what the audio service does when a track
 * ends or fails. The rules are checked two ways: directly on a Playlist, and through an
 * AudioService that receives a play intent and whose main looper is then advanced. The looper is
 * advanced by a set number of milliseconds so completions and scheduled media errors fire. Each
 * test builds its own playlist, so no state is shared between tests.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules playback rests on: the playlist's order and ends, and the player's moves at the end
 * of a track and on errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    private static final Playlist.AdvanceMode MANUAL = Playlist.AdvanceMode.MANUAL;

    private static Playlist list(int count, AudioItem.TrackType type) {
        String[] files = {"sniper_shot.mp3", "pistol_shot.mp3", "shotgun_blast.mp3"};
        Playlist playlist = new Playlist();

        for (int i = 0; i < count; i++) {
            playlist.items.add(new AudioItem(type == AudioItem.TrackType.URL ? "http://127.0.0.1/" + i + ".mp3" :
                    files[i % 3], "Track " + i, type));
        }

        return playlist;
    }

    /**
     * Hands the playlist to the service first, so the index in the play intent refers to that
     * playlist's items.
     */
    private static AudioService play(Playlist playlist, int index) {
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(playlist);
        Host.deliver(new Intent(service.getPlayAction(), null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        return service;
    }

    /**
     * Advances the main looper's clock by ms, running any callbacks that fall due in that time,
     * such as player completions or scheduled errors.
     */
    private static void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        // Only ALL_TRACKS wraps. In the other modes, next from the last track and previous from
        // the first both return false and leave the index where it was.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = list(3, AudioItem.TrackType.ASSET);
            playlist.repeatMode = mode;
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            playlist.setCurrentIndex(2);
            assertEquals(mode.name(), wraps, playlist.moveNext(MANUAL));
            assertEquals(mode.name(), wraps ? 0 : 2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            assertEquals(mode.name(), wraps, playlist.movePrevious());
            assertEquals(mode.name(), wraps ? 2 : 0, playlist.getCurrentIndex());
            // A press of next moves on even when ONE_TRACK repeats at the end of a track.
            assertTrue(playlist.moveNext(MANUAL));
            // After the wrap the index is 2, so next lands on 0; without a wrap it is 0, so next
            // lands on 1.
            assertEquals(wraps ? 0 : 1, playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffleOrderHoldsEveryIndexOnceAndNextFollowsIt() {
        Playlist playlist = list(20, AudioItem.TrackType.ASSET);
        playlist.shuffle();
        List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        List<Integer> all = new ArrayList<>();

        for (int i = 0; i < 20; i++) {
            all.add(i);
        }

        // Sorting the shuffle order and comparing it with 0..19 proves it is a permutation: no
        // index is missing or repeated.
        assertEquals(all, sorted);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;

        // A copy is iterated so the loop does not depend on whether moveNext alters shuffleOrder.
        // Each next must land on the order's entries in sequence, starting with the first.
        for (int index : new ArrayList<>(playlist.shuffleOrder)) {
            assertTrue(playlist.moveNext(MANUAL));
            assertEquals(index, playlist.getCurrentIndex());
        }

        // Once the whole shuffle order has been walked, a further next reports that there is
        // nowhere to go.
        assertFalse(playlist.moveNext(MANUAL));
    }

    @Test
    public void completionOfTheLastTrackFollowsTheRepeatMode() {
        Host.start();
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        // The expected item after completion, per mode. -1 marks the case where playback stops,
        // and the current item is then compared with getItem(-1). ONE_TRACK stays on track 2, and
        // ALL_TRACKS wraps to track 0.
        int[] next = {-1, 2, 0};

        for (int i = 0; i < 3; i++) {
            Playlist playlist = list(3, AudioItem.TrackType.ASSET);
            playlist.repeatMode = modes[i];
            AudioService service = play(playlist, 2);
            // Gives the last track time to complete and the service time to act on its repeat
            // mode.
            idle(2100);
            assertEquals(modes[i].name(), next[i] == -1 ? AudioService.State.Stopped : AudioService.State.Playing, service.getState());
            assertEquals(modes[i].name(), playlist.getItem(next[i]), service.getCurrentItem());
        }
    }

    @Test
    public void aFailingUrlTrackIsTriedAgainTwiceThenReportsTheError() {
        Host.start();
        // Every source opened becomes a 2000 ms track that raises MEDIA_ERROR_UNKNOWN 100 ms in,
        // so each attempt fails well within the one second idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        AudioService service = play(list(1, AudioItem.TrackType.URL), 0);
        idle(1000);
        int tries = 0;
        Intent last = null;

        // Counts the TRACK_CHANGED broadcasts, one per attempt, and keeps the last broadcast.
        // Three attempts means the first try plus two retries.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            tries += intent.getAction().endsWith("TRACK_CHANGED") ? 1 : 0;
            last = intent;
        }

        assertEquals(3, tries);
        assertEquals(Host.PKG + "broadcast.ERROR", last.getAction());
        assertEquals("Unable to play Track 0", last.getStringExtra(Host.PKG + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.State.Stopped, service.getState());
    }
}
