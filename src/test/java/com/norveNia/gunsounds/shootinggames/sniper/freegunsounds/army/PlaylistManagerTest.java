/*
 * Tests for Audio231189_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL intents, and for the
 * screen that shows an expandable playlist. A local HTTP server stands in for remote M3U and PLS
 * files. Two latches let a test hold a request open, so a cancel can arrive while an expand is
 * running. Outcomes are read from the manager's broadcasts via sent(), from readStatus, and from
 * the static current playlist. setUp clears that playlist, because it outlives each test.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import static com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189_PlaylistManager.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The playlist manager's LOAD, EXPAND, SAVE and CANCEL, and the screen's expandable path.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the playlist file that every intent built here loads from or saves to.
     */
    static final String F = "Audio231189_playlist.json";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down by the first HTTP request, so a test can wait until an expand is actually
     * fetching.
     */
    final CountDownLatch asked = new CountDownLatch(1);
    /**
     * The server waits on this latch before answering. It starts at zero, so answers go out at
     * once; the cancel test swaps in a latch of one to hold the request.
     */
    CountDownLatch answer = new CountDownLatch(0);
    HttpServer http;
    String base;
    /**
     * Extra M3U lines placed before the fixed entries, so a test can change what a refresh
     * downloads.
     */
    String m3uHead = "";

    /**
     * Serves the screen's four track arrays as a build whose one entry is a playlist file would:
     * the shipped arrays hold assets only, and a test-only resource cannot be packaged.
     */
    @Implements(Resources.class)
    public static class PlaylistArrays extends ShadowResources {
        static String url;
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // Maps the four track-array ids to positions 0..3. Each of those arrays becomes one
            // element taken from the same position of {url, "Range", "Guns on a range",
            // "PLAYLIST"}; for example, the titles array yields {"Range"}.
            int i = List.of(R.array.Audio231189_track_files, R.array.Audio231189_track_titles,
                    R.array.Audio231189_track_descriptions, R.array.Audio231189_track_types).indexOf(id);
            // Any other id goes to the unshadowed Resources method via the @Direct reflector, so
            // the shipped arrays stay readable.
            return i < 0 ? reflector(Real.class, real).getStringArray(id)
                    : new String[] {new String[] {url, "Range", "Guns on a range", "PLAYLIST"}[i]};
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            String[] getStringArray(int id);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The current playlist is static, so it is reset here to keep one test's playlist from
        // leaking into the next.
        setCurrentPlaylist(null);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", x -> {
            asked.countDown();
            try {
                answer.await(5, SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            String path = x.getRequestURI().getPath();
            // Paths ending in guns.m3u get an M3U with a titled Rifle file and an untitled /radio
            // entry, after any m3uHead lines. Every other path gets a one-entry PLS naming Colt.
            byte[] body = (path.endsWith("guns.m3u") ? "#EXTM3U\n" + m3uHead + "#EXTINF:2,Rifle\n" + base + "/rifle.mp3\n" + base + "/radio\n"
                    : "[playlist]\nFile1=" + base + "/colt.ogg\nTitle1=Colt\nNumberOfEntries=1\n").getBytes();
            // Only paths starting with /guns succeed, so /gone.m3u gets a 404 while carrying the
            // PLS body.
            x.sendResponseHeaders(path.startsWith("/guns") ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        http.start();
        PlaylistArrays.url = base + "/guns.m3u";
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    Intent intent(String action) {
        return new Intent(action, null, app, Audio231189_PlaylistManager.class).putExtra(EXTRA_PLAYLIST_FILENAME, F);
    }

    /**
     * Builds an EXPAND intent that names the screen's four track arrays. The save flag decides
     * whether a SAVE follows the expansion.
     */
    Intent expand(boolean save) {
        return intent(ACTION_EXPAND).putExtra(EXTRA_PLAYLIST_FILES_RES_ID, R.array.Audio231189_track_files)
                .putExtra(EXTRA_PLAYLIST_TITLES_RES_ID, R.array.Audio231189_track_titles)
                .putExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, R.array.Audio231189_track_descriptions)
                .putExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, R.array.Audio231189_track_types)
                .putExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, save);
    }

    /**
     * The manager's broadcasts since the last call, as "ACTION STATUS".
     */
    List<String> sent() {
        List<String> sent = new ArrayList<>();

        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().contains("PlaylistManager")) {
                // Keeps only the text after the action's last dot, plus the status extra. A
                // broadcast without a status therefore reads like "PLAYLIST_LOADED null".
                sent.add(i.getAction().replaceAll(".*\\.", "") + " " + i.getStringExtra(EXTRA_PLAYLIST_STATUS));
            }
        }

        // Clearing the recorded broadcasts means each call reports only what was sent after the
        // previous one.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    void write(String json) throws Exception {
        try (OutputStream out = app.openFileOutput(F, 0)) {
            out.write(json.getBytes());
        }
    }

    /**
     * Writes a one-item playlist whose timestamp lies age milliseconds in the past. The file has
     * repeat mode ALL_TRACKS so a load can be recognised by that value.
     */
    void write(long age) throws Exception {
        write("{\"timestamp\":" + (System.currentTimeMillis() - age) + ",\"playlistId\":\"guns\",\"repeatMode\":\"ALL_TRACKS\","
                + "\"items\":[{\"uri\":\"shot.mp3\",\"title\":\"Shot\"}]}");
    }

    static String[] a(String... values) {
        return values;
    }

    /**
     * A two-track playlist with non-default repeat mode, shuffle mode and start index, so a round
     * trip that dropped any of them would show.
     */
    static Playlist list() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("guns", "Guns");
        expander.setTracks(a("shot.mp3", "http://h/bang.mp3"), a("Shot", "Bang"), a("d", "e"), a("ASSET", "URL"));
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.startIndex = 1;
        return expander.build();
    }

    static List<String> items(Playlist p) {
        List<String> items = new ArrayList<>();

        for (AudioItem i : p.items) {
            // String.join renders null fields as "null", so missing tags still compare position by
            // position.
            items.add(String.join("|", i.uri, i.title, i.trackType.name(), i.artist, i.album, i.year, i.description));
        }

        return items;
    }

    static List<Object> state(Playlist p) {
        return List.of(p.playlistId, p.title, p.repeatMode, p.shuffleMode, p.shuffleOrder, p.getCurrentIndex());
    }

    @Test
    public void loadFreshFileBecomesCurrentPlaylist() throws Exception {
        // One minute old, so the file is fresh under the default maximum age.
        write(60_000);
        Host.deliver(intent(ACTION_LOAD));
        assertEquals(List.of("PLAYLIST_LOADED null"), sent());
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertEquals("Shot", getCurrentPlaylist().getItem(0).title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, getCurrentPlaylist().repeatMode);
    }

    @Test
    public void loadMissingUnreadableOrNamelessFileIsNotLoaded() throws Exception {
        // The first LOAD finds no file at all. The second reads malformed JSON. The third has an
        // empty file name and is reported as a plain ERROR rather than PLAYLIST_NOT_LOADED.
        Host.deliver(intent(ACTION_LOAD));
        write("{not json");
        Host.deliver(intent(ACTION_LOAD));
        Host.deliver(intent(ACTION_LOAD).putExtra(EXTRA_PLAYLIST_FILENAME, ""));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), sent());
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void loadOverMaxAgeIsStaleUnlessMaxAgeIsZero() throws Exception {
        // Twenty-five hours is older than the default maximum age, so the first load is refused as
        // STALE.
        write(25 * 3600_000L);
        Host.deliver(intent(ACTION_LOAD));
        assertEquals(PlaylistStatus.STALE, readStatus(app));
        assertNull(getCurrentPlaylist());
        // A maximum age of zero turns the age check off, so the same stale file now loads.
        Host.deliver(intent(ACTION_LOAD).putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null"), sent());
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void expandBuildsTheArraysKeepingIdNameAndModes() {
        Playlist current = list();
        // A hand-set order, so the test can see that expansion carries the shuffle order over
        // rather than making a new one.
        current.shuffleOrder = List.of(3, 2, 1, 0);
        setCurrentPlaylist(current);
        Host.deliver(expand(false));
        assertEquals(List.of("PLAYLIST_EXPANDED null"), sent());
        assertEquals(PlaylistStatus.EXPANDED, readStatus(app));
        Playlist expanded = getCurrentPlaylist();
        // Titles come from the shipped arrays: item 0 is Sniper Shot and item 3 is Shotgun Blast.
        assertEquals(List.of("Sniper Shot", "Shotgun Blast"), List.of(expanded.getItem(0).title, expanded.getItem(3).title));
        assertEquals(state(current), state(expanded));
        // Without the save flag, expansion must leave no file behind.
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void expandThenSaveWhenAsked() {
        setCurrentPlaylist(list());
        Host.deliver(expand(true));
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), sent());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        Playlist expanded = getCurrentPlaylist();
        Host.deliver(intent(ACTION_LOAD));
        assertEquals(items(expanded), items(getCurrentPlaylist()));
    }

    @Test
    public void expanderReplacesPlaylistFilesByTheirEntries() {
        // Four entries: an asset kept as is, the M3U, the PLS, and an M3U the server answers with
        // 404. The missing one contributes nothing, yet the state is still EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("guns", "Guns").expand(
                a("shot.mp3", base + "/guns.m3u", base + "/guns.pls", base + "/gone.m3u"),
                a("Shot", "Range", "Armory", "Gone"), a("d", "e", "f", "g"), a("ASSET", "PLAYLIST", "PLAYLIST", "PLAYLIST"));
        assertEquals(Playlist.PlaylistExpander.ExpandState.EXPANDED, expander.expandState);
        List<String> items = new ArrayList<>();

        for (AudioItem item : expander.build().items) {
            items.add(item.title + " " + item.trackType + " " + item.uri.replace(base, "") + " " + item.description);
        }

        // Entries found in a playlist file take that entry's description. The untitled /radio line
        // becomes a LIVE_STREAM named after the M3U's own entry, "Range".
        assertEquals(List.of("Shot ASSET shot.mp3 d", "Rifle URL /rifle.mp3 e", "Range LIVE_STREAM /radio e",
                "Colt URL /colt.ogg f"), items);
    }

    @Test
    public void saveWritesTheCurrentPlaylistAsItLoadsBack() {
        Playlist saved = list();
        setCurrentPlaylist(saved);
        Host.deliver(intent(ACTION_SAVE));
        assertEquals(List.of("PLAYLIST_SAVED null"), sent());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        // Loads with the age check off, so the comparison depends only on what SAVE wrote.
        Host.deliver(intent(ACTION_LOAD).putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L));
        assertEquals(items(saved), items(getCurrentPlaylist()));
        assertEquals(state(saved), state(getCurrentPlaylist()));
    }

    @Test
    public void j16j17ExpandOrSaveWithoutPlaylistOrNameFails() {
        // No current playlist exists yet, so EXPAND and SAVE both fail. The later SAVE has a
        // playlist but an empty file name, and fails too.
        Host.deliver(expand(true));
        Host.deliver(intent(ACTION_SAVE));
        setCurrentPlaylist(list());
        Host.deliver(intent(ACTION_SAVE).putExtra(EXTRA_PLAYLIST_FILENAME, ""));
        assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), sent());
        assertEquals(0, app.fileList().length);
    }

    @Test
    @Config(shadows = PlaylistArrays.class)
    public void cancelStopsARunningExpand() throws Exception {
        answer = new CountDownLatch(1);
        Playlist current = list();
        setCurrentPlaylist(current);
        // The service is built directly so that onHandleIntent can run on a separate thread while
        // onStartCommand delivers CANCEL from this one.
        Audio231189_PlaylistManager manager = Robolectric.buildService(Audio231189_PlaylistManager.class).create().get();
        Thread worker = new Thread(() -> manager.onHandleIntent(expand(true)));
        worker.start();
        // Waits until the expand is blocked inside its HTTP request. Only then is the cancel sent,
        // so it lands mid-expand.
        assertTrue(asked.await(5, SECONDS));
        manager.onStartCommand(intent(ACTION_CANCEL), 0, 2);
        // Releases the held response only after the cancel, so the expand finishes its download
        // while already cancelled.
        answer.countDown();
        worker.join(5000);
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), sent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        // A cancelled expand must leave the very same playlist object current, and must send no
        // SAVED broadcast.
        assertSame(current, getCurrentPlaylist());
    }

    @Test
    public void cancelWinsOverAFinishedLoadAndAnExpandAboutToStart() throws Exception {
        // A zero-age file is fresh, so only the pending cancel can stop this load.
        write(0);
        Playlist current = list();
        setCurrentPlaylist(current);
        Audio231189_PlaylistManager manager = Robolectric.buildService(Audio231189_PlaylistManager.class).create().get();
        // The cancel is taken before either request is handled. It still spoils both the load and
        // the expand that follow it.
        manager.onStartCommand(intent(ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(intent(ACTION_LOAD));
        manager.onHandleIntent(expand(true));
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), sent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertSame(current, getCurrentPlaylist());
    }

    static List<String> rows(Audio231189 activity) {
        // The recycler's first child holds the rows; each row's title view gives one entry.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> rows = new ArrayList<>();

        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }

        return rows;
    }

    static boolean spinning(View view) {
        // Depth-first search for a shown view whose class is exactly ProgressBar. Subclasses do
        // not count.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }

        return view.getClass() == ProgressBar.class && view.isShown();
    }

    @Test
    @Config(shadows = PlaylistArrays.class)
    public void expandablePlaylistOnScreen() {
        // A stored repeat mode the screen is expected to apply to the playlist it builds.
        app.getSharedPreferences(Host.PKG + "AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        ActivityController<Audio231189> controller = Robolectric.buildActivity(Audio231189.class).setup();
        Host.run();
        // On first start no file exists, so the screen expands the shadowed arrays and saves the
        // result. The rows are then the M3U's Rifle and Range.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), sent());
        assertEquals(List.of("Rifle", "Range"), rows(controller.get()));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, getCurrentPlaylist().repeatMode);
        View decor = controller.get().getWindow().getDecorView();
        assertFalse(spinning(decor));
        // Triggers the refresh menu item. The progress bar must show until the queued manager work
        // is run, and then hide again.
        assertTrue(controller.get().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0));
        assertTrue(spinning(decor));
        Host.run();
        assertFalse(spinning(decor));
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), sent());
        // Stopping and restarting the screen causes a save, then a load of that file, then another
        // save, with the same rows shown afterwards.
        controller.pause().stop();
        Host.run();
        controller.restart();
        Host.run();
        assertEquals(List.of("PLAYLIST_SAVED null", "PLAYLIST_LOADED null", "PLAYLIST_SAVED null"), sent());
        assertEquals(List.of("Rifle", "Range"), rows(controller.get()));
    }

    /**
     * The marked rows and the track playing, then presses Next and adds the track playing after it.
     */
    static List<String> playingThenNext(Audio231189 activity) {
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> playing = new ArrayList<>();

        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                playing.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
            }
        }

        // Records the service's current track before pressing Next and again after the press has
        // been processed.
        playing.add(Host.service(AudioService.class).getCurrentItem().title);
        activity.findViewById(R.id.next).performClick();
        Host.run();
        playing.add(Host.service(AudioService.class).getCurrentItem().title);
        return playing;
    }

    @Test
    @Config(shadows = PlaylistArrays.class)
    public void refreshKeepsThePlayingRowMarkedAndNextGoesOnFromIt() {
        app.getSharedPreferences(Host.PKG + "AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio231189 activity = Robolectric.buildActivity(Audio231189.class).setup().get();
        Host.run();
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).performClick();
        Host.run();
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        Host.run();
        // After a refresh, Rifle is still the marked row and the current track, and Next moves on
        // to Range.
        assertEquals(List.of("Rifle", "Rifle", "Range"), playingThenNext(activity));
        // The next download gains Carbine ahead of the old entries, so the rows become Carbine,
        // Rifle, Range.
        m3uHead = "#EXTINF:2,Carbine\n" + base + "/carbine.mp3\n";
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
        Host.run();
        assertEquals(List.of("Carbine", "Rifle", "Range"), rows(activity));
        // Range stays marked and current after the refresh. Next then wraps to Carbine, because
        // the stored repeat mode is ALL_TRACKS.
        assertEquals(List.of("Range", "Range", "Carbine"), playingThenNext(activity));
    }
}
