/*
 * Drives the audio cache end to end: intents to AudioCacheService, context-menu picks on the
 * Audio231189 screen, and checks of the app's broadcasts, each URI's status and the files in the
 * cache directory. Each test gets a fresh HTTP server on a free local port whose response body is
 * the request path, so a downloaded file's content shows which URL it came from. Host.run() runs
 * the work that intents or menu picks start before the assertions, except where a test keeps a
 * download running on purpose. Broadcasts are read back in send order, which several tests use to
 * check the order of events.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import static com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheService.*;
import static com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

/**
 * The audio cache through AudioCacheService's intents and the screen's context menu,
 * with the tracks served on 127.0.0.1: "page*" as text/html, "slow*" a little at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions of the cache service's own broadcasts, as sent() reports them with the package
     * prefix removed.
     */
    private static final String CACHE = "AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    /**
     * The last Accept header the server saw; volatile because the handler writes it on a pool
     * thread and the test reads it on its own thread.
     */
    private volatile String accept;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks (CacheSyncTask, FileDeleteTask) run their background part when started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths starting with /page claim to be HTML, which a download must refuse; every
            // other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // A length of 0 makes the server send a chunked body of open length for slow paths;
            // other paths send exactly the path's bytes.
            exchange.sendResponseHeaders(200, slow ? 0 : path.length());

            try (OutputStream out = exchange.getResponseBody()) {
                // Slow paths write the path 500 times with 20 ms pauses, about 10 s in all, so a
                // download stays running long enough to be cancelled.
                for (int i = 0; i < (slow ? 500 : 1); i++) {
                    out.write(path.getBytes());
                    out.flush();
                    LockSupport.parkNanos(slow ? 20_000_000 : 0);
                }
            }
        });
        server.start();
        Host.start();
    }

    @After
    public void tearDown() {
        // Stops at once, and shutdownNow interrupts the handler threads, so a slow response does
        // not outlive the test.
        server.stop(0);
        pool.shutdownNow();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private Intent intent(String action, String extra, String value) {
        // An explicit intent to AudioCacheService with an action under the package's
        // AudioCache.action. names and one string extra.
        return new Intent(Host.PKG + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    private void send(String action, String extra, String value) {
        // Runs the queued work so the broadcasts the intent causes are in sent() when this
        // returns.
        Host.deliver(intent(action, extra, value));
        Host.run();
    }

    /** The app's broadcasts so far, without the package prefix. */
    private List<String> sent() {
        List<String> actions = new ArrayList<>();

        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction().replace(Host.PKG, ""));
        }

        return actions;
    }

    private Intent last(String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // sent() maps the broadcast list one to one, so its index picks the matching intent; an
        // action never sent gives index -1 and the get fails.
        return all.get(sent().lastIndexOf(action));
    }

    /** The screen with a URL playlist of the named tracks in place of the shipped one. */
    private ActivityController<Audio231189> screen(String... names) throws Exception {
        // setup() takes the activity through create, start and resume; Host.run() then lets the
        // work it starts finish before the playlist is replaced.
        ActivityController<Audio231189> controller = Robolectric.buildActivity(Audio231189.class).setup();
        Host.run();
        String[] files = new String[names.length];
        String[] types = new String[names.length];

        for (int i = 0; i < names.length; i++) {
            files[i] = url(names[i]);
            types[i] = "URL";
        }

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio231189/urls", "URL tracks");
        expander.ownerClassName = Audio231189.class.getName();
        expander.setTracks(files, names, names, types);
        Playlist playlist = expander.build();
        // Both the private playlist field and the adapter get the new playlist, so context-menu
        // row indexes map to the given names.
        java.lang.reflect.Field field = Audio231189.class.getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(controller.get(), playlist);
        ((AudioTrackAdapter) controller.get().recyclerView.getAdapter()).setPlaylist(playlist);
        return controller;
    }

    private void offline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    }

    private static void menu(Audio231189 activity, int group, int index, boolean run) {
        // The item's id is the row index and its group id picks the action; the tests below use 11
        // download and play, 12 download, 13 cancel, 14 play, 15 play after a pause, 16 pause, 17
        // stop, 18 rewind and 19 delete.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));

        // With run false the started services stay queued, for a test that starts the downloader
        // itself.
        if (run) {
            Host.run();
        }
    }

    @Test
    public void downloadPutsTheTrackInTheCacheOnce() throws Exception {
        AudioCacheService service = cache();
        String uri = url("a.mp3");
        send("DOWNLOAD", EXTRA_FROM_URI, uri);
        List<String> actions = sent();
        // DOWNLOADING must come before DOWNLOADED in send order.
        assertTrue(actions.indexOf(CACHE + "DOWNLOADING") >= 0);
        assertTrue(actions.indexOf(CACHE + "DOWNLOADING") < actions.indexOf(CACHE + "DOWNLOADED"));
        assertEquals("audio/*", accept);
        assertTrue(service.isCached(uri));
        assertEquals(DOWNLOADED, service.getStatus(uri));
        // The file is named after the URL's last segment and holds the body the server sent, the
        // path /a.mp3.
        assertEquals("/a.mp3", Files.readString(new File(service.getCacheDirectory(), "a.mp3").toPath()));

        // A second request for a cached track ends with ALREADY_IN_CACHE and leaves the status
        // READY.
        send("DOWNLOAD", EXTRA_FROM_URI, uri);
        assertEquals(CACHE + "ALREADY_IN_CACHE", sent().get(sent().size() - 1));
        assertEquals(READY, service.getStatus(uri));
    }

    @Test
    public void downloadRefusedWithoutNetworkAndForHtml() {
        AudioCacheService service = cache();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Kept so the connection can be restored after the offline part.
        NetworkInfo online = manager.getActiveNetworkInfo();
        offline();
        // Offline, download returns false, adds no entry and starts no service.
        assertFalse(service.download(url("a.mp3"), false, false));
        assertFalse(service.contains(url("a.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(manager).setActiveNetworkInfo(online);
        String page = url("page.mp3");
        // Online, the HTML response is accepted as a request but ends in an ERROR broadcast naming
        // the content type, with status ERROR and no file left in the cache directory.
        assertTrue(service.download(page, false, false));
        Host.run();
        assertTrue(last(CACHE + "ERROR").getStringExtra(EXTRA_DOWNLOADING_FILE).contains("text/html"));
        assertEquals(ERROR, service.getStatus(page));
        assertFalse(service.isCached(page));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void contextCancelStopsTheRunningDownload() throws Exception {
        Audio231189 activity = screen("slow.mp3").get();
        AudioCacheService service = cache();
        String uri = url("slow.mp3");
        // Run is false so the downloader's intent stays queued and can be started by hand.
        menu(activity, 12, 0, false);
        Intent download = shadowOf(app).getNextStartedService();

        // Other services can be started before it, so the queue is read until the FileDownloader
        // intent comes up.
        while (! download.getComponent().getClassName().endsWith("FileDownloader")) {
            download = shadowOf(app).getNextStartedService();
        }

        // Handed to the downloader's own thread, where it runs while the test goes on.
        Host.service(FileDownloader.class).onStartCommand(download, 0, 1);

        // Idles the main looper so the downloader's reports reach the cache, polling every 10 ms
        // for up to 500 rounds, about 5 s, inside the 10 s the slow response takes.
        for (int i = 0; i < 500 && service.getStatus(uri) != DOWNLOADING; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }

        assertEquals(DOWNLOADING, service.getStatus(uri));
        // Group 13 cancels while the response is still arriving; the partial file must not stay in
        // the cache directory.
        menu(activity, 13, 0, true);
        assertEquals(CANCELLED, service.getStatus(uri));
        assertTrue(sent().contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(service.isCached(uri));
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void contextDeleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        Audio231189 activity = screen("a.mp3", "b.mp3").get();
        AudioCacheService service = cache();
        // Both tracks are downloaded with group 12 and fully run, so both are cached before any
        // delete.
        menu(activity, 12, 0, true);
        menu(activity, 12, 1, true);
        String uri = url("a.mp3");
        // Deleting a cached file needs no network.
        offline();
        // Group 19 deletes row 0; the entry stays with status READY but is no longer cached and
        // its file is gone.
        menu(activity, 19, 0, true);
        assertEquals(CACHE + "DELETED", sent().get(sent().size() - 1));
        assertFalse(service.isCached(uri));
        assertEquals(READY, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());

        // A non-empty folder where b.mp3 was cannot be deleted.
        File file = new File(service.getFilePath(url("b.mp3")));
        // b.mp3 becomes a directory holding x, so deleting it fails.
        assertTrue(file.delete() && new File(file, "x").mkdirs());
        menu(activity, 19, 1, true);
        // The error message is the unable_to_delete_file string formatted with that path, and b
        // stays cached.
        assertEquals(activity.getString(R.string.unable_to_delete_file, file.getPath()),
                last(CACHE + "ERROR").getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(service.isCached(url("b.mp3")));
    }

    @Test
    public void saveAndLoadTheCacheAndSaveItOnDestroy() {
        AudioCacheService service = cache();
        String uri = "http://host/t.mp3";
        // t.dat is saved while the status is READY; the ERROR set next is undone by loading it
        // back.
        service.setStatus(uri, READY);
        send("SAVE_CACHE", EXTRA_FILENAME, "t.dat");
        assertEquals("t.dat", last(CACHE + "SAVED").getStringExtra(EXTRA_FILENAME));

        service.setStatus(uri, ERROR);
        send("LOAD_CACHE", EXTRA_FILENAME, "t.dat");
        assertEquals("t.dat", last(CACHE + "LOADED").getStringExtra(EXTRA_FILENAME));
        assertEquals(READY, service.getStatus(uri));
        // The loaded map reports its changes like the first one.
        service.setStatus(uri, PAUSED);
        assertEquals("PAUSED", last(CACHE + "STATUS_CHANGE").getStringExtra(EXTRA_STATUS));

        // t.dat was saved holding READY, so the PAUSED the next service reads shows onDestroy
        // saved the cache again.
        service.onDestroy();
        Host.run();
        // A newly built service loads t.dat on its own.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(intent("LOAD_CACHE", EXTRA_FILENAME, "t.dat"), 0, 1);
        Host.run();
        assertEquals(PAUSED, next.getStatus(uri));
    }

    @Test
    public void saveOrLoadOfTheFileInProgressIsNotStartedTwice() {
        // All four intents are delivered before anything runs, so the second save and the second
        // load arrive while the first of each is pending.
        for (String action : new String[] {"SAVE_CACHE", "SAVE_CACHE", "LOAD_CACHE", "LOAD_CACHE"}) {
            Host.deliver(intent(action, EXTRA_FILENAME, "g.dat"));
        }

        Host.run();
        // One SAVED from the saver, one LOADED from the loader and one LOADED from the cache
        // service show each duplicate was dropped.
        assertEquals(1, Collections.frequency(sent(), "AudioCacheSaver.broadcast.SAVED"));
        assertEquals(1, Collections.frequency(sent(), "AudioCacheLoader.broadcast.LOADED"));
        assertEquals(1, Collections.frequency(sent(), CACHE + "LOADED"));
    }

    @Test
    public void loadIgnoresTheResultOfAnEarlierLoad() {
        AudioCacheService service = cache();
        String uri = "http://host/t.mp3";
        service.setStatus(uri, PAUSED);
        // old.dat holds PAUSED and new.dat holds STOPPED.
        send("SAVE_CACHE", EXTRA_FILENAME, "old.dat");
        service.setStatus(uri, STOPPED);
        send("SAVE_CACHE", EXTRA_FILENAME, "new.dat");
        // Both loads are queued before running; only one LOADED is reported, and the cache ends on
        // new.dat with STOPPED, so the later request wins.
        Host.deliver(intent("LOAD_CACHE", EXTRA_FILENAME, "old.dat"));
        Host.deliver(intent("LOAD_CACHE", EXTRA_FILENAME, "new.dat"));
        Host.run();
        assertEquals(1, Collections.frequency(sent(), CACHE + "LOADED"));
        assertEquals("new.dat", service.cacheFileName);
        assertEquals(STOPPED, service.getStatus(uri));
    }

    @Test
    public void screenLoadsItsCacheAfterSavingTheOtherOne() {
        AudioCacheService service = cache();
        // The service is on other.dat when the screen starts.
        send("LOAD_CACHE", EXTRA_FILENAME, "other.dat");
        Robolectric.buildActivity(Audio231189.class).setup();
        // Before anything runs, the screen's file waits in pendingLoadFile while cacheFileName
        // still names the old one.
        assertEquals("Audio231189_cache.dat", service.pendingLoadFile);
        assertNotEquals("Audio231189_cache.dat", service.cacheFileName);

        Host.run();
        List<String> actions = sent();
        // The current cache is saved before the screen's file is loaded, and the pending name is
        // then cleared to an empty string.
        assertTrue(actions.lastIndexOf(CACHE + "SAVED") >= 0);
        assertTrue(actions.lastIndexOf(CACHE + "SAVED") < actions.lastIndexOf(CACHE + "LOADED"));
        assertEquals("Audio231189_cache.dat", service.cacheFileName);
        assertEquals("", service.pendingLoadFile);
    }

    @Test
    public void cachedTrackWithItsFileGoneIsDownloadedAgain() {
        AudioCacheService service = cache();
        String uri = url("a.mp3");
        service.download(uri, false, false);
        Host.run();
        // The file is removed while the entry still says cached.
        assertTrue(new File(service.getFilePath(uri)).delete());
        shadowOf(app).clearBroadcastIntents();

        service.download(uri, false, false);
        Host.run();
        // With its file gone the track no longer counts as in the cache: no ALREADY_IN_CACHE, a
        // new DOWNLOADED, and the file exists again.
        assertFalse(sent().contains(CACHE + "ALREADY_IN_CACHE"));
        assertTrue(sent().contains(CACHE + "DOWNLOADED"));
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void screenBindsTheCacheAndSyncsItWithFilesAndPlayer() throws Exception {
        ActivityController<Audio231189> controller = screen("a.mp3", "b.mp3", "c.mp3");
        Audio231189 activity = controller.get();
        AudioCacheService service = cache();
        // Setting up the screen switched the cache to the screen's own file.
        assertEquals("Audio231189_cache.dat", service.cacheFileName);
        String a = url("a.mp3");
        String b = url("b.mp3");
        // Group 14 plays row 2, which is c.
        menu(activity, 14, 2, true);
        // a is marked cached with no file, and b is marked PLAYING though c is the track playing;
        // resuming the screen must correct both.
        service.setCached(a, true);
        service.setStatus(b, PLAYING);
        boolean[] redrawn = {false};
        ((ListView) activity.recyclerView.getChildAt(0)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0] |= service.getStatus(b) == STOPPED;
            }
        });

        // A full pause-to-resume cycle, after which the work it starts is run.
        controller.pause().stop().restart().resume();
        Host.run();
        assertFalse(service.isCached(a));
        assertEquals(STOPPED, service.getStatus(b));
        // c plays from its URL, so its status is STREAMING, not PLAYING.
        assertEquals(STREAMING, service.getStatus(url("c.mp3")));
        assertTrue(redrawn[0]);

        // Once its file is cached the track plays rather than streams; then it is paused.
        for (int group : new int[] {12, 16}) {
            menu(activity, group, 2, true);
            controller.pause().stop().restart().resume();
            Host.run();
            assertEquals(group == 12 ? PLAYING : PAUSED, service.getStatus(url("c.mp3")));
        }
    }

    @Test
    public void contextDownloadGroupsTellWhetherToPlay() throws Exception {
        Audio231189 activity = screen("a.mp3", "b.mp3").get();
        menu(activity, 11, 0, true);
        // The default is false, so this passes only when the extra is sent as true.
        assertTrue(last(CACHE + "DOWNLOADED").getBooleanExtra(EXTRA_AUTOPLAY, false));
        assertEquals(url("a.mp3"), last(CACHE + "DOWNLOADED").getStringExtra(EXTRA_FROM_URI));
        menu(activity, 12, 1, true);
        // The default is true, so this passes only when the extra is sent as false.
        assertFalse(last(CACHE + "DOWNLOADED").getBooleanExtra(EXTRA_AUTOPLAY, true));
        assertEquals(url("b.mp3"), last(CACHE + "DOWNLOADED").getStringExtra(EXTRA_FROM_URI));
        assertTrue(cache().isCached(url("b.mp3")));
    }

    @Test
    public void contextPlayerGroupsPlayPauseRewindAndStop() throws Exception {
        Audio231189 activity = screen("a.mp3", "b.mp3").get();
        AudioService player = Host.service(AudioService.class);
        // Group 14 on row 1 plays b.
        menu(activity, 14, 1, true);
        assertTrue(player.isPlaying());
        assertEquals(url("b.mp3"), player.getCurrentItem().uri);

        menu(activity, 16, 0, true);
        assertTrue("pause acts only on the current row", player.isPlaying());
        // Half a second of the main looper passes and progress is set to 40, so the zeros after
        // group 18 on row 1 come from the rewind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        cache().setProgress(url("b.mp3"), 40);
        menu(activity, 18, 1, true);
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, cache().getItem(url("b.mp3")).progress);

        // Group 16 on row 1 pauses b, 15 plays it again, and 17 stops it.
        menu(activity, 16, 1, true);
        assertTrue(player.isPaused());
        menu(activity, 15, 1, true);
        assertTrue(player.isPlaying());
        menu(activity, 17, 1, true);
        assertTrue(player.isStopped());
    }
}
