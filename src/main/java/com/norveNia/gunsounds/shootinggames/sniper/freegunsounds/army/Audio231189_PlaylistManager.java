package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for loading and optionally expanding and saving serialized Playlist objects.
 * Results are reported through Intent broadcasts; the current status is persisted in shared
 * preferences.
 */
public class Audio231189_PlaylistManager extends IntentService {

    // Intent service actions.
    public static final String ACTION_LOAD = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.action.SAVE";

    // Intent broadcast filters and extras.
    public static final String PLAYLIST_LOADED_BROADCAST            = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST        = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST          = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST             = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_RESPONSE_BROADCAST             = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_STATUS                = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID                    = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_FILENAME              = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS     = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_FILES_RES_ID          = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_TITLES_RES_ID         = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID   = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID    = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING  = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PREFERENCE_FILENAME   = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager";
    public static final String PREFERENCE_STATUS     = "STATUS";


    // Playlist loader AND/OR expander. Persists across intent invocations.
    // Rely on onDestroy() to terminate any activity.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Track status currently being performed. Persists across intent invocations.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current playlist used by sounds.
    private static Playlist currentPlaylist;

    // Flag is set to indicate that background activity should be aborted ASAP.
    private volatile boolean cancelled;


    public Audio231189_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio231189_PlaylistManager");
    }


    /**
     * Retrieve the current playlist. Return value could be null.
     */
    static Playlist getCurrentPlaylist() {
        // This is static so the playlist outlives the service instance, which IntentService stops
        // once its queue is empty.
        return currentPlaylist;
    }


    /**
     * Load a serialized Playlist object from application storage by the given filename.
     *
     * @param filename      File name holding the serialized playlist in app storage.
     * @param maxAgeMS      If greater than 0, don't load the playlist (return null) if it was last
     *                      updated more than maxAgeMS milliseconds ago.
     *
     * Return value could be null. Runs on the calling thread.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status set by the caller; a
            // FAILED one is reported as ERROR_LOADING.
            if (!loader.isCancelled() &&
                    (loader.state != Playlist.PlaylistLoader.LoadState.FAILED))
            {
                // now is captured before load() runs, so time spent loading counts toward the
                // age. With the default maxAgeMS of 86400000 (24 h), a playlist stamped 25 h
                // earlier gives 90000000 > 86400000 and is reported STALE. A negative duration
                // (timestamp later than now) is also STALE whenever an age limit applies.
                long duration = now - loader.timestamp;
                // A maxAgeMS of 0 or less turns the age check off, so any fully loaded
                // playlist is accepted.
                if ((maxAgeMS <= 0) || ((duration >= 0) && (duration <= maxAgeMS))) {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    // Ignore fully loaded playlists more than the given max age in milliseconds
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException one because FileNotFoundException is
            // a subclass and would otherwise be unreachable.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Read the playlist loading/expanding/saving status from stored preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            String statusStr = pref.contains(PREFERENCE_STATUS)
                    ? pref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name())
                    : PlaylistStatus.UNKNOWN.name();
            // A missing key yields UNKNOWN. A stored string that matches no PlaylistStatus
            // constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }


    /**
     * Store the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist as a serialized instance to given filename in private storage area.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Sanity checks. Ignore if the given playlist is null.
        if ((playlist != null) &&
                (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced by a writer wrapping the playlist. onDestroy leaves it
            // alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                // Start writing the playlist to the given file.
                loader.state = Playlist.PlaylistLoader.LoadState.RUNNING;
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    loader.write(dos);
                    // COMPLETED is set before close flushes the stream in the finally block.
                    loader.state = Playlist.PlaylistLoader.LoadState.COMPLETED;
                } catch (IOException e) {
                    loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                    // The exception is rethrown so the outer catch falls through to
                    // ERROR_SAVING. The finally block still closes the stream first.
                    throw e;
                } finally {
                    // close() flushes first and closes the file even when that flush fails.
                    if (dos != null) {
                        dos.close();
                    }
                }

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here skips the error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The playlist couldn't be saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // This is reached for a null playlist, a null or empty filename, or a write failure. A
        // null filename is left out of the error intent.
        broadcastError(filename, null);
    }


    /**
     * Set internal status and persist to storage.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting because broadcastError reads this field.
        // setStatus must therefore run before every broadcastError call.
        this.status = status;

        SharedPreferences pref = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(PREFERENCE_STATUS, this.status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows. Receivers calling readStatus then see the new value.
                edit.commit();
            }
        }
    }


    /**
     * Common code to broadcast error messages.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_RESPONSE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }


    /**
     * Returns true if the stored status says a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, not the in-memory field, so other components
        // can query it through any ContextWrapper.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns true if the stored status says a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns true if the stored status says a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * savePlaylist reuses the loader field for writing, so the SAVING check keeps a save from
     * being marked cancelled. The expander is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        // Cancel a pending or running loader unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING) ||
                        (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Mark playlist expander cancelled (if currently running).
        if ((expander != null) &&
                ((expander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING) ||
                        (expander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING)))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Load/expand/save playlist on the worker thread according to the intent's action.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The default of 86400000 ms is 24 hours. Callers pass 0 or a negative value to
                // accept a playlist of any age.
                final long maxAgeMS = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation takes priority over a successful load. The loaded playlist is
                    // discarded and currentPlaylist keeps its previous value.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // currentPlaylist is replaced only when a load succeeds without
                        // cancellation.
                        Intent resIntent = new Intent();
                        resIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        resIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Start tracking the currently selected playlist.
                        currentPlaylist = playlist;
                        resIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        sendBroadcast(resIntent);
                    }
                    else {
                        // This covers NOT_FOUND, STALE, ERROR_LOADING and failed loads. The status
                        // extra tells receivers which one applied.
                        Intent resIntent = new Intent();
                        resIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        resIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        resIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        sendBroadcast(resIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist with the given resource arrays.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.playlistId;
                    // Each resource-id extra defaults to 0, which names no resource, so
                    // getStringArray would throw Resources.NotFoundException. All four ids must be
                    // supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Saving needs the flag set and a non-empty filename.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // The cancelled flag is checked before expanding and cancellation during
                    // expand() through expander.isCancelled(); both are reported once below.
                    if (! cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);
                            // Copying the playback settings makes the expanded playlist keep
                            // the current playlist's ordering, shuffle, start index and
                            // repeat.
                            expander.shuffleOrder = loadedPlaylist.shuffleOrder;
                            expander.shuffleMode = loadedPlaylist.shuffleMode;
                            expander.startIndex = loadedPlaylist.startIndex;
                            expander.repeatMode = loadedPlaylist.repeatMode;
                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }

                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        // Cancelled!
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // EXPANDED is broadcast and currentPlaylist replaced before any save.
                        // Receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save
                        // error.
                        Intent resIntent = new Intent();
                        resIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        resIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Start tracking the currently selected playlist.
                        currentPlaylist = playlist;
                        resIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        sendBroadcast(resIntent);

                        // Write out the completed playlist.
                        if (save) {
                            // savePlaylist overwrites the EXPANDED status with SAVING, then SAVED
                            // or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Set all flags to cancelled state if the thread is loading/saving/expanding playlist.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even if intents are still
                // queued. onDestroy then repeats the loader and expander cancellation.
                stopSelf();
            }
        }

        // The superclass still queues this intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
