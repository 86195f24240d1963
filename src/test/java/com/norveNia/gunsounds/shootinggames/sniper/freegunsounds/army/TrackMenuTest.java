/*
 * Tests for the track context menu that buildTrackMenu creates on the Audio231189 screen. The
 * entries checked are track info from ID3 tags or a stream's 7.html page, setting a track as
 * ringtone, notification or alarm sound, and sharing it. Each test starts a fresh screen with
 * mounted external storage and a GSM phone. Tests pick entries by group id, as a user would; some
 * first swap the list for one track via the PLAYLIST_LOADED broadcast. Results are read from
 * dialogs, toasts, broadcasts, started activities, and the content resolver's recorded media-store
 * inserts.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track context menu, picked as buildTrackMenu adds its entries: track info, set as
 * ringtone, notification or alarm sound and share.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio231189> controller;
    private Audio231189 activity;
    private HttpServer server;
    /**
     * Volatile because the server's handler threads read it while the test thread sets it.
     */
    private volatile String page;
    private volatile boolean hold;
    /**
     * Counts 7.html requests, so a test can prove a lookup was not repeated.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch answer = new CountDownLatch(1);

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone type other than NONE; with PHONE_TYPE_NONE the menu drops the ringtone entry, as
        // a later test shows.
        phoneType(TelephonyManager.PHONE_TYPE_GSM);
        Host.start();
        controller = Robolectric.buildActivity(Audio231189.class).setup();
        activity = controller.get();
        Host.run();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void phoneType(int type) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(type);
    }

    /** The groups of the row's context menu, in order. */
    private String groups(int row) {
        // The group ids are concatenated in menu order. Without telephony, row 0 gives "6234":
        // info, notification, alarm and share, with no ringtone entry.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.buildTrackMenu(menu, row);
        String groups = "";

        for (int i = 0; i < menu.size(); i++) {
            groups += menu.getItem(i).getGroupId();
        }

        return groups;
    }

    /** Picks the row's entry of the group, as the user does; a group the menu lacks fails. */
    private void pick(int group, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.buildTrackMenu(menu, row);

        // Selects the first entry in the group, then runs queued work so that entry's effects are
        // visible.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                Host.run();
                return;
            }
        }

        fail("no entry of group " + group);
    }

    /** Picks track info and waits (bounded) until the info dialog shows. */
    private void showInfo() throws InterruptedException {
        pick(6, 0);

        // Polls every 10 ms, for at most 500 rounds, until the latest dialog has a title view.
        // This lets the lookup thread finish and the info dialog replace the waiting dialog.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A text of the info dialog, "" when its section is hidden. */
    private String info(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /**
     * Serves /7.html on 127.0.0.1: the page, or 404 while it is null; while hold is set, only once
     * answer is counted down. /clip.mp3 is a tagged sound. Returns a stream URI.
     */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();

            try {
                // With hold off, the wait times out at once. With hold on, the reply waits up to
                // five seconds for the test to count answer down.
                answer.await(hold ? 5 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }

            byte[] body = page == null ? new byte[0] : page.getBytes("ISO-8859-1");
            // With no page, a 404 goes out with a length of -1, meaning no body.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/clip.mp3", exchange -> {
            byte[] body = app.getAssets().open("sniper_shot.mp3").readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Returns a /stream URI on this server. The 7.html lookup for a live stream at that URI
        // goes to the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Hands the activity a list of one track, as the playlist manager's PLAYLIST_LOADED does. */
    private void list(String uri, String type) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "Test");
        expander.setTracks(new String[]{uri}, new String[]{"Radio"}, new String[]{"A test track"},
                new String[]{type});
        Audio231189_PlaylistManager.setCurrentPlaylist(expander.build());
        // The broadcast makes the screen pick up the playlist that was just set, as the playlist
        // manager's PLAYLIST_LOADED does.
        activity.sendBroadcast(new Intent(Host.PKG + "Audio231189.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.run();
    }

    /** The system's default sound of the type, and the media store entry it was registered as. */
    private String defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ContentValues entry = inserts.get(inserts.size() - 1).getContentValues();
        return uri + " " + entry.get(MediaStore.MediaColumns.RELATIVE_PATH) + "/" +
                entry.get(MediaStore.MediaColumns.DISPLAY_NAME);
    }

    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private void grantStorage(int requestCode) {
        // Checks which request asked for storage before granting it. The result uses code 0, which
        // is PERMISSION_GRANTED.
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{0});
        Host.run();
    }

    @Test
    public void trackInfoShowsTheAssetsId3TagAndDescription() throws Exception {
        showInfo();
        assertEquals("Sniper Shot", info(R.id.title_text));
        assertEquals("Gun Sounds", info(R.id.artist_text));
        assertEquals("Army Gun Sounds", info(R.id.album_text));
        assertEquals("2024", info(R.id.year_text));
        assertEquals("", info(R.id.shoutcast_text));
        // Row 0 of the shipped list is the sniper_shot.mp3 asset; its tag fills every field except
        // the stream section.
        assertEquals("A fading 880 Hz tone standing in for a sniper rifle shot.", info(R.id.description_text));
    }

    @Test
    public void trackInfoOfAUrlTrackReadsTheTagAtTheUrl() throws Exception {
        list(serve().replace("stream", "clip.mp3"), "URL");
        showInfo();
        assertEquals("Radio", info(R.id.title_text));
        assertEquals("Gun Sounds", info(R.id.artist_text));
        assertEquals("2024", info(R.id.year_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsFiguresFromIts7Html() throws Exception {
        // The page's fields map onto the assertions below. 5 is the listener count, 9 the peak,
        // 100 the maximum, 7 the unique listeners, 128 the bitrate, and everything after the
        // seventh comma, commas included, is the song.
        page = "<html><body>5,1,9,100,7,128,Band - Song, Live</body></html>";
        list(serve(), "LIVE_STREAM");
        showInfo();
        String n = System.getProperty("line.separator");
        // The song is added under the track's own title, separated by a blank line.
        assertEquals("Radio" + n + n + "Band - Song, Live", info(R.id.title_text));
        assertEquals("The stream is online." + n + "Listeners: 5 (7 unique)" + n + "Peak listeners: 9" + n +
                "Max listeners: 100" + n + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
        assertEquals("", info(R.id.artist_text));
        assertEquals("A test track", info(R.id.description_text));
    }

    @Test
    public void trackInfoRemembersAFailed7HtmlAcrossRecreationAndDoesNotAskAgain() throws Exception {
        // page stays null, so 7.html answers 404 and the lookup fails.
        String uri = serve();
        list(uri, "LIVE_STREAM");
        showInfo();
        assertEquals("Radio", info(R.id.title_text));
        assertEquals("", info(R.id.shoutcast_text));
        assertEquals(uri, activity.lastFailedUri);
        ShadowDialog.getLatestDialog().cancel();
        controller.recreate();
        activity = controller.get();
        Host.run();
        // The page is valid now, but the earlier failure carries over the recreation. The single
        // hit shows no second request was made, and the stream section stays hidden.
        page = "<html><body>5,1,9,100,7,128,Song</body></html>";
        list(uri, "LIVE_STREAM");
        showInfo();
        assertEquals(1, hits.get());
        assertEquals("Radio", info(R.id.title_text));
        assertEquals("", info(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheWaitingDialogCancelsTheLookup() throws Exception {
        // Holds the 7.html reply, so the lookup is still running when the waiting dialog is
        // cancelled.
        hold = true;
        page = "<html><body>5,1,9,100,7,128,Song</body></html>";
        list(serve(), "LIVE_STREAM");
        pick(6, 0);
        Dialog waiting = ShadowDialog.getLatestDialog();
        TrackInfoTask<?, ?> lookup = activity.trackInfoTask;
        waiting.cancel();
        // Releases the reply after the cancel, then waits (bounded) until the task has finished.
        answer.countDown();

        for (int i = 0; i < 500 && lookup.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AsyncTask.Status.FINISHED, lookup.getStatus());
        // The cancelled waiting dialog is still the latest dialog and is not showing, so the
        // finished lookup opened no info dialog.
        assertSame(waiting, ShadowDialog.getLatestDialog());
        assertFalse(waiting.isShowing());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTracksOwnFields() throws Exception {
        list("missing.mp3", "ASSET");
        showInfo();
        assertEquals("Radio", info(R.id.title_text));
        assertEquals("", info(R.id.artist_text));
        assertEquals("A test track", info(R.id.description_text));
    }

    @Test
    public void setAsRingtoneAfterTheWriteSettingsScreenAndTheStoragePermission() throws Exception {
        // Write-settings access is refused first, so the rationale leading to the settings screen
        // is the first step.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes written to the first media-store entry are captured here. Their count must equal
        // the asset's length, showing the whole file was copied.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/audio/media/1"), copy);
        pick(1, 0);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(rationale).getMessage());
        rationale.getButton(BUTTON_POSITIVE).performClick();
        Host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the settings screen reports back, so the flow continues to the
        // storage permission request with code 1.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage(1);
        assertEquals("content://media/external/audio/media/1 Ringtones/sniper_shot.mp3", defaultSound(TYPE_RINGTONE));
        assertEquals(app.getAssets().openFd("sniper_shot.mp3").getLength(), copy.size());
    }

    @Test
    public void setAsNotificationWhenGrantedAndAsAlarmAfterTheStorageRationale() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage already granted, row 1 becomes the notification sound immediately, with no
        // dialog.
        pick(2, 1);
        assertEquals("content://media/external/audio/media/1 Notifications/pistol_shot.mp3", defaultSound(TYPE_NOTIFICATION));
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is now denied and a rationale is due, so the alarm entry first shows the storage
        // rationale and then asks with code 3.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(3, 2);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage());
        rationale.getButton(BUTTON_POSITIVE).performClick();
        Host.run();
        grantStorage(3);
        // The second insert gets media id 2, and row 2 of the shipped list is
        // machine_gun_burst.mp3.
        assertEquals("content://media/external/audio/media/2 Alarms/machine_gun_burst.mp3", defaultSound(TYPE_ALARM));
    }

    @Test
    public void setAsSoundOfAUrlTrackCopiesItsCachedFileElseBroadcastsError() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 9 on the loopback address serves nothing, so only a cached file can supply the
        // sound.
        list("http://127.0.0.1:9/clip.mp3", "URL");
        // No cached copy exists yet, so the service broadcasts its ERROR action.
        pick(2, 0);
        assertEquals(Host.PKG + "SetRingtoneService.ERROR", last());
        // An empty file at the cache path is enough for the second attempt to succeed and register
        // clip.mp3.
        File cached = new File(AudioCacheMap.NONE.getFilePath("http://127.0.0.1:9/clip.mp3"));
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        pick(2, 0);
        assertEquals(Host.PKG + "SetRingtoneService.RINGTONE_SET", last());
        assertEquals("content://media/external/audio/media/1 Notifications/clip.mp3", defaultSound(TYPE_NOTIFICATION));
    }

    /** An entry the row's menu does not offer (or a row no longer in the list). */
    private void select(int group, int row) {
        // The row number goes in as the item's id, with the group set by hand. Entries the menu
        // omits, or rows past the list's end, can be selected this way.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private String last() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setAsSoundRefusesWithoutTelephonyStorageOrItemAndForALiveStream() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony, group 1 (ringtone) is absent from row 0's menu.
        assertEquals("6234", groups(0));
        // Selecting the absent ringtone entry anyway still gets a toast rather than an action.
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Row 9 is past the end of the list, so the screen reports that it could not get the item.
        select(2, 9);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(3, 0);
        assertEquals("Unable to set the alarm sound: there is no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        list("http://127.0.0.1:9/stream", "LIVE_STREAM");
        pick(2, 0);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // None of the refusals above changed any default sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    @Test
    public void shareTrackSendsItsLabel() {
        // Shares row 1, the Pistol Shot track, as a plain-text ACTION_SEND whose text is built
        // from the track's label.
        pick(4, 1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Pistol Shot", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
