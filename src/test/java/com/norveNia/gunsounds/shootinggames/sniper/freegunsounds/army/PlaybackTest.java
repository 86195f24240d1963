/*
 * Drives playback as a user would, through row taps, the control buttons, the seek bar's listener
 * and the options menu, and checks both the screen and the AudioService instance that Host built
 * and bound. Each action is followed by Host.run, which hands the intents the activity started to
 * that service, so the assertions see its new state. Every source lasts 2000 ms, and idle advances
 * the main looper's clock so progress, blinking and completion happen in simulated time.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * Playback from the screen, with the player service bound as the app binds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackTest {
    /**
     * Kept so a test can pause, stop, restart and resume the same activity.
     */
    private ActivityController<Audio231189> screen;
    private Audio231189 a;
    private AudioService s;

    @Before
    public void launch() {
        Host.start();
        screen = Robolectric.buildActivity(Audio231189.class).setup();
        a = screen.get();
        Host.run();
        s = Host.service(AudioService.class);
    }

    /**
     * Advances the main looper's clock by ms, running the callbacks that come due, then delivers
     * any intents they started.
     */
    private void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.run();
    }

    /**
     * The recycler's first child is a ListView whose children are the visible rows, so i is the
     * list position only while the list sits at its top.
     */
    private View row(int i) {
        return ((ListView) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
    }

    private void tapRow(int i) {
        row(i).performClick();
        Host.run();
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        Host.run();
    }

    /**
     * Builds a throwaway menu through the activity's own callbacks, selects the item and lets the
     * service act on it, then prepares the menu again so its checked states show the result.
     */
    private Menu menu(int id) {
        Menu menu = new PopupMenu(a, a.findViewById(R.id.play)).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(id));
        Host.run();
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String pref(String key) {
        return a.getSharedPreferences(Host.PKG + "AudioActivity", 0).getString(key, null);
    }

    /**
     * -1 when the playlist has no current track.
     */
    private int current() {
        return s.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappingARowPlaysIt() {
        tapRow(1);
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals("Pistol Shot", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Row 1 is Pistol Shot; its max and total time come from the 2000 ms duration Host gives
        // every source.
        assertEquals(2000, bar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        idle(1000);
        // One second of simulated time lands progress between 1000 and 1100 ms, shown as 0:01.
        assertTrue(bar.getProgress() >= 1000 && bar.getProgress() < 1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        idle(300);
        tap(R.id.pause);
        int paused = s.getCurrentPosition();
        assertEquals(AudioService.State.Paused, s.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        idle(500);
        // Half a second into the pause the current time has blinked out while the position holds.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        assertEquals(paused, s.getCurrentPosition());
        tap(R.id.play);
        assertEquals(AudioService.State.Playing, s.getState());
        assertTrue(shown(R.id.pause));
        idle(1100);
        assertTrue(shown(R.id.time_current));
        assertTrue(s.getCurrentPosition() >= paused + 1100);

        // Leaving the screen while paused stops the blinking; coming back starts it again.
        tap(R.id.pause);
        // With the activity paused and stopped the time stays visible across two half-second
        // steps; after restart and resume it blinks again.
        screen.pause().stop();

        for (int i = 0; i < 2; i++) {
            idle(500);
            assertTrue(shown(R.id.time_current));
        }

        screen.restart().resume();
        idle(1000);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void previousAndNextMoveThePlayerOrElseTheListCursor() {
        tapRow(0);
        tap(R.id.next);
        assertEquals(1, current());
        assertEquals("Pistol Shot", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, s.getState());
        tap(R.id.prev);
        assertEquals(0, current());
        assertEquals("Sniper Shot", text(R.id.track_title));
        // The service now plays another list: next only moves this list's cursor.
        Playlist other = new Playlist();
        other.playlistId = "other";
        s.setPlaylist(other);
        tap(R.id.next);
        assertTrue(row(1).isActivated());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, standing in for a drag to 1500 ms,
        // which shows as 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        Host.run();
        assertEquals(1500, s.getCurrentPosition());
        assertEquals(1500, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleFromIndicatorAndMenu() {
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        // Selecting share is only a way to read the prepared menu; the checked item shows shuffle
        // on.
        assertTrue(menu(R.id.share).findItem(R.id.shuffle_mode_on).isChecked());
        List<Integer> order = s.getPlaylist().shuffleOrder;
        // Starting at shuffle position 2, next goes to position 3 and two prev taps back to
        // position 1 of the same order.
        tapRow(order.get(2));
        tap(R.id.next);
        assertEquals(order.get(3).intValue(), current());
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals(order.get(1).intValue(), current());
        assertTrue(menu(R.id.shuffle_mode_off).findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        tap(R.id.next);
        // Shuffle is now off, so next moves sequentially from order.get(1); the expected index is
        // capped at 3, where next leaves the cursor on the last row.
        assertEquals(Math.min(order.get(1) + 1, 3), current());
    }

    @Test
    public void repeatCyclesAndOneTrackRepeats() {
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};

        // Starting from OFF, each tap moves the mode one step: ONE_TRACK, ALL_TRACKS, then back to
        // OFF, each with its toast and stored value.
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], pref("REPEAT_MODE"));
        }

        assertTrue(menu(R.id.repeat_mode_single).findItem(R.id.repeat_mode_single).isChecked());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        tapRow(3);
        // 2500 ms passes the 2000 ms end; with ONE_TRACK the same row starts over, so the position
        // is back under 1000 ms.
        idle(2500);
        assertEquals(3, current());
        assertEquals(AudioService.State.Playing, s.getState());
        assertTrue(s.getCurrentPosition() < 1000);
    }

    @Test
    public void stopFromTheMenu() {
        tapRow(2);
        idle(1000);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Stop clears the title to empty rather than to No track.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void theNextTrackPlaysAtCompletion() {
        tapRow(0);
        // With no modes stored, the completion at 2000 ms advances from row 0 to row 1.
        idle(2500);
        assertEquals(1, current());
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals("Pistol Shot", text(R.id.track_title));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() {
        // Replaces Host's provider for sources set from here on: each reports an error 100 ms in,
        // which idle(100) reaches.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapRow(1);
        idle(100);
        assertEquals("Unable to play Pistol Shot", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, s.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shareNowPlaying() {
        // Before any track the share text names the app; after tapping row 1 it names the track.
        menu(R.id.share);
        assertEquals("Listening to Gun Sounds", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(1);
        menu(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Pistol Shot", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackToast() {
        // No track has been played, so there is nothing to go to.
        menu(R.id.goto_current_track);
        assertEquals("No current track.", ShadowToast.getTextOfLatestToast());
    }
}
