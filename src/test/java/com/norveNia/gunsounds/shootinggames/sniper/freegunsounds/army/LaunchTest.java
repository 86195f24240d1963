/*
 * Launches the app the way Launch does and checks the first screen: the title, the play and pause
 * controls, the rows drawn from the track title array, the player service sharing its playlist
 * with the list adapter, and the repeat and shuffle indicators restored from stored preferences. A
 * last test checks the time formatting used for track times.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The application starts and the track list opens with its controls, rows and indicators.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class LaunchTest {
    private static Audio231189 launch() {
        Host.start();
        Audio231189 activity = Robolectric.buildActivity(Audio231189.class).setup().get();
        Host.run();
        return activity;
    }

    private static List<String> rowTitles(Audio231189 activity) {
        List<String> titles = new ArrayList<>();
        collect(activity.findViewById(R.id.recycler), titles);
        return titles;
    }

    /**
     * Collects row_title texts depth-first in child order, so the result matches the string array
     * only if every row is attached as a view; it does not descend into a row_title view itself.
     */
    private static void collect(View view, List<String> titles) {
        if (view.getId() == R.id.row_title) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    @Test
    public void launchShowsTitleControlsAndTracksAndBindsThePlayer() {
        Audio231189 activity = launch();

        assertNotNull(AndromoApplication.getAppContext());
        assertEquals("Gun Sounds", activity.getActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Audio231189_track_titles);
        assertEquals(java.util.Arrays.asList(titles), rowTitles(activity));
        // assertSame requires the very object the service holds, so the list and the player share
        // one cursor.
        assertSame(((AudioTrackAdapter) activity.recyclerView.getAdapter()).playlist,
                Host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void indicatorsAreDrawnFromTheStoredModes() {
        // Written with commit before launch so the activity reads them while it is created; the
        // file is named AudioActivity, not after Audio231189.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Audio231189 activity = launch();
        ImageView play = activity.findViewById(R.id.play);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);

        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());

        // From ONE_TRACK a repeat tap moves to ALL_TRACKS, drawn as ic_repeat, and a shuffle tap
        // turns shuffle off, so the shuffle indicator no longer carries the play button's filter.
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
    }

    @Test
    public void timesShowAsMinutesAndSeconds() {
        // Negative input shows as 0:00; 75999 ms truncates to 75 s, or 1:15; 3661000 ms is 3661 s,
        // shown as 61:01 because minutes do not roll over into hours.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:15", TimeFormatter.format(75999));
        assertEquals("61:01", TimeFormatter.format(3661000));
    }
}
