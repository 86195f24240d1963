/*
 * Shows an audio track list and controls playback through a bound AudioService, with a seek bar
 * and play, pause, previous, next, shuffle and repeat controls. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio231189_PlaylistManager, whose
 * results come back as broadcasts to PlaylistManagerReceiver. When the activity and the service
 * hold the same list they share one Playlist object, and shuffle and repeat modes persist in
 * shared preferences. onStart binds the player and cache services and registers receivers, and
 * onStop undoes it. Per-track context actions set sounds through a permission chain, share, show
 * track info and manage cached downloads.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the player controls, and as the adapter's selection listener
 * and context menu builder, so the adapter reports taps and menu requests back to this activity.
 */
public class Audio231189 extends AndromoActivity implements View.OnClickListener,
        AudioTrackAdapter.TrackSelectedListener, AudioTrackAdapter.TrackMenuBuilder {
    private static boolean enabled = true;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
     * when no entry matches, and it is passed to ActivityTitles.getTitle for the fallback share
     * text.
     */
    int classIndex = -1;
    private int controlsBackgroundColor;
    /**
     * Ringtone request waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm,
     * matching the context menu group ids and the permission request codes; -1 means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track for the pending request; it is set together with
     * pendingRingtoneType and reset to -1 with it after every grant, denial or cancel.
     */
    private int pendingTrackPosition = -1;
    /**
     * The three receivers are non-null only between their registration in onStart and their
     * release in onStop, which is what the null checks in both methods rely on.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text; applyThemeColors overwrites it from the theme or from the
     * host's header colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat when they are off; once applyThemeColors runs it is a muted mix
     * of the toolbar colour and accentColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True once onServiceConnected has stored the player service, false after a disconnect or
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop unbinds, so onStart and playTrack do not bind
     * twice while a connection is still on its way.
     */
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Player service taken from the binder; null until the first connection and again after
     * onDestroy, so most callers check it first.
     */
    private AudioService audioService;
    /**
     * The list shown here; when it matches the service's list it may be replaced by the service's
     * own instance, so both edit the same object.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility the next blink tick applies to the current time; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posts to it run there; showTrackInfoDialog
     * and the asset lookup use it to defer dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set from the bindService return value in onStart, so it is true while a cache bind is
     * requested or connected.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheContract cacheServiceHandle;
    /**
     * Receives the player service. On connect it refreshes the seek bar, restarts the pause blink,
     * reconciles the two playlists and redraws the shuffle and repeat indicators from the stored
     * modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder, which holds a reference to the service
            // object itself, so later calls go straight to AudioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist checks, so the seek bar reflects whatever the service holds
            // at connect time.
            updateSeekBar();

            // A paused player is shown by the blinking time, which onStop had stopped.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Reconciliation needs both sides; without a local playlist yet,
            // PlaylistManagerReceiver hands one to the service when it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks takes this list; its retry count is reset and any
                // pending resume is dropped, so it starts fresh with it.
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                } else {
                    // When both hold the same list, the local field switches to the service's
                    // instance, so index, shuffle order and player state changed by the service
                    // show here too; a different list is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        // The adapter is repointed so the rows draw from the shared instance.
                        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending refresh starts the first track once the service is there; clearing the
                // flag keeps it from running twice, here and in refreshTrackList.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The stored preferences, not the service's own modes, decide what the indicators
            // show.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service. On connect it makes sure this screen's cache file is the one the
     * service works with, then starts a CacheSyncTask to match cache entries against the disk and
     * the player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            String fileName = "Audio231189_cache.dat";

            if (fileName.length() > 0) {
                // No cache file loaded yet, so this screen's file is loaded directly.
                if (audioCacheService.cacheFileName == null || audioCacheService.cacheFileName.length() == 0) {
                    audioCacheService.loadCache(fileName);
                } else {
                    // Another file is loaded: it is saved first, and this screen's file name is
                    // recorded in pendingLoadFile while that save runs.
                    if (!fileName.equals(audioCacheService.cacheFileName)) {
                        audioCacheService.pendingLoadFile = fileName;
                        audioCacheService.saveCache(audioCacheService.cacheFileName);
                    } else {
                        // The same file is already loaded, so there is nothing to load and any
                        // pending load name is cleared.
                        audioCacheService.pendingLoadFile = "";
                    }
                }
            }

            // A new task for each connection; it keeps a back reference to this activity and is
            // cancelled in onStop.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio231189.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };
    /**
     * Reads the stored repeat mode from the shared AudioActivity preferences, written by
     * setRepeatMode; with nothing stored, the default name OFF is used.
     * Playlist.RepeatMode.valueOf throws IllegalArgumentException for a stored name that is not a
     * constant. The fallbacks to the playlist, the service or OFF are reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Shows the shuffle state on its button: SHUFFLE only retints with accentColor and keeps the
     * current icon, while SEQUENTIAL and any other mode reset the icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service's playlist, persists it and
     * optionally shows a toast. For SHUFFLE the local list is reshuffled first; the service's list
     * then takes a copy of that order when it fits, so the screen and the player agree on the
     * order. Example: a local order of 5 entries and a service list of 5 items copies it; a
     * service list of 6 items shuffles on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // When both fields refer to the same instance, the shuffle above and the copy below
            // act on one object, and the copy just replaces the order with an equal list.
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistCopied = false;

                if (playlist != null) {
                    // reuse the local shuffle order when it fits the service playlist
                    if (playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                    {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        playlistCopied = true;
                    }
                }

                // No usable local order, so the service playlist builds its own.
                if (! playlistCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Stored under PLAYLIST_MODE, the key loadShuffleMode reads; commit writes synchronously,
        // so a read straight afterwards sees the new value.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the shuffle and repeat buttons pass a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the repeat state on its button: ONE_TRACK switches to the repeat-one icon, ALL_TRACKS
     * keeps the plain repeat icon, and both use accentColor; OFF and any other mode use the plain
     * icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, which may be the same object,
     * then updates the indicator, stores the mode under REPEAT_MODE for loadRepeatMode and shows
     * the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows an OK/Cancel question. Both buttons go to okListener, which therefore has to switch on
     * which; a back press or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(question)
                .setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ignores null or empty text. The toast is made once with empty text and afterwards only has
     * its text replaced, so rapid messages do not queue up.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and its
     * list is this screen's, so playback of another list leaves play visible here. Both views are
     * looked up once and cached; onStop does not clear these two.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, uri is non-empty and the service's file path for
     * it exists on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Saved scroll offset of the track info dialog, applied after the description has been laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content, filled by showTrackInfoDialog and carried
     * across recreation by onSaveInstanceState; a null or empty section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null while a lookup is pending, which onCreate
     * treats as info to show again.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled when the waiting dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Builds share text for a track. With a title, album, artist and year follow in parentheses,
     * comma separated, then the URL if the item has one; example: title T, album A, year Y and no
     * URL give "T (A, Y)". Without a title the label is the uri alone, or empty.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackLabel;

        if (track != null) {
            trackLabel = track.title;

            if (trackLabel != null && trackLabel.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel += " (";

                    if (hasAlbum) {
                        trackLabel += album;

                        if (hasArtist) {
                            trackLabel += ", " + artist;
                        }

                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackLabel += artist;

                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }

                // Only items for which hasUrl is true get their uri appended after a space.
                if (track.hasUrl()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }

                    trackLabel += track.uri;
                }
            } else {
                // A track without a title falls back to its raw uri, with no album, artist or year
                // part.
                String streamUri = track.uri;

                if (streamUri != null && streamUri.length() > 0) {
                    trackLabel = track.uri;
                } else {
                    trackLabel = "";
                }
            }
        } else {
            trackLabel = "";
        }

        // An empty label stays empty, so callers can fall back to the activity title.
        if (trackLabel.length() > 0) {
            trackLabel = getString(R.string.listening_to, trackLabel);
        }
        return trackLabel;
    }

    /**
     * False for null or for the uri that last failed, so onPrepareDialog skips a new stream lookup
     * for that uri and shows the dialog at once.
     */
    private boolean isNewFailedUri(String uri) {
        return (uri != null) && ! uri.equals(lastFailedUri);
    }

    /**
     * Read by isNewFailedUri and carried across recreation in the saved state; volatile, so a
     * write from any thread is seen by the next read.
     */
    volatile String lastFailedUri;

    /**
     * Fills the track info fields from a stream lookup result and shows the dialog. The work is
     * posted to the handler, so the dialog calls run on the main thread whatever thread delivers
     * the result. The waiting dialog is removed first; a null or empty result leaves only the item
     * title and description.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING_HTML);

                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as no data.
                    if (result != null && result != StreamMetadata.empty()) {
                        String shoutcastLinebreak = System.getProperty("line.separator");

                        // The stream's own title goes under the item title after a blank line,
                        // built from the platform line separator.
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + shoutcastLinebreak + shoutcastLinebreak + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from status, where any nonzero value is
                        // online, then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                ((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                        shoutcastLinebreak +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                        shoutcastLinebreak +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        shoutcastLinebreak +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) +
                                        shoutcastLinebreak +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // A stream result carries no artist, album or year, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first call creates the dialog in onCreateDialog; every call runs
                    // onPrepareDialog, which copies these fields into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUri(item.uri);
                }
            });
        }
    }

    /**
     * The lookup has ended, so it is no longer pending, as in showTrackInfoDialog.
     */
    void trackInfoLoadingGone() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New track info starts scrolled to the top.
     */
    void completeTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to redraw here: showDialog(DIALOG_TRACK_INFO), which follows, runs onPrepareDialog,
     * and that fills trackInfoView from the fields.
     */
    void trackInfoChanged() {
    }

    /**
     * Set in onCreate before any playlist is shown; many methods call getAdapter on it without a
     * null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore and to save the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available.
     */
    private boolean pendingRefresh;

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter starts expandPlaylist. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long playlistMaxAge) {
        Intent intent = new Intent("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.action.LOAD",
                null, this, Audio231189_PlaylistManager.class);
        intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.FILENAME",
                "Audio231189_playlist.json");
        intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.MAX_AGE_MILLISECS",
                playlistMaxAge);
        startService(intent);
    }

    // Hands a newly loaded playlist to the player service, keeping the service's current track when it is the same list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean unchanged;

                // unchanged means the local playlist is the service's own instance, or a separate
                // object equal to it in all ten compared fields; a null local playlist fails the
                // instanceof test and counts as changed.
                if (current == servicePlaylist) {
                    unchanged = true;
                } else if (current instanceof Playlist) {
                    unchanged = ObjectUtils.equal(servicePlaylist.sourceUri, current.sourceUri)
                            && ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                            && ObjectUtils.equal(servicePlaylist.title, current.title)
                            && ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    unchanged = false;
                }

                // When the local copy and the service differ, the new list takes the service's
                // place only if isSameAs calls it the same list; otherwise the method returns and
                // the service keeps its own list untouched.
                if (! unchanged) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The index is rebuilt when the service's playlist has no current index or the
                    // new list's item at it differs from what the service is playing. Example: the
                    // service plays "b.mp3" at index 1 of the old list, and the new list holds it
                    // at index 3, so the new list's cursor moves to 3.
                    if (index == -1 || ! AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();

                                // First pass: an item equal to the one the service is playing.
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // Second pass: a case-insensitive match on the uri, for an item that
                            // differs in other fields.
                            if (index == -1) {
                                String uri = currentItem.uri;

                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Only a found, in-range index moves the cursor; with no match the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state, which savePlaylistState
                // later stores by name.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service exists, also when it had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Shows the now-playing line. statusText keeps the text so it is saved and restored across
     * recreation, even when the view has not been found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the name from a fixed string, giving audio_event.
     */
    private static String getEventName() {
        String appTitle = "Audio";
        return appTitle.toLowerCase() + "_event";
    }

    /**
     * Looks up the total time view once and caches it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at position. The local cursor moves first, then the item is read from the
     * adapter's playlist; with no such item or no service, nothing is sent. The service gets this
     * playlist and a play intent carrying TRACK_INDEX through startService, so it is started as
     * well as bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = null;

        if (adapter != null) {
            clickedItem = adapter.playlist != null ? adapter.playlist.getItem(position) : null;
        }

        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so that the next updateSeekBar, which only sets the title while this field
            // is null, shows the title of the new track.
            trackTitleView = null;

            // Not bound yet: bind with the same play intent, and onServiceConnected refreshes the
            // seek bar; already bound: refresh it now.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Derives the two control tints and applies them. A headerTextColor of -1 means the accent is
     * derived from the toolbar theme colour with getContrastColor; without a toolbar_theme the
     * accent keeps its current value. The inactive tint starts equal to the accent and is then
     * muted against the toolbar colour. Play, pause, previous, next and the time and title texts
     * get the accent; shuffle and repeat get the inactive tint until their update methods retint
     * them.
     */
    private void applyThemeColors(int headerTextColor) {
        if (headerTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            accentColor = headerTextColor;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            int toolbarColor = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getMutedColor(toolbarColor, accentColor);
        }

        ImageView playButton = findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound, which needs
     * WRITE_EXTERNAL_STORAGE. The request is remembered first so the asynchronous answer can
     * finish it. With permission already granted, setAsRingtone runs at once; otherwise the system
     * request uses ringtoneType, 1 to 3, as its request code, after a rationale dialog when the
     * platform asks for one.
     */
    private void requestStoragePermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String permissionRationale = getString(R.string.file_save_permission_request);

                showConfirmDialog(permissionRationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio231189.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu's 1, 2 and 3 to RingtoneManager types; any other value sets nothing
            // but still clears the pending request.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * First step on platforms where writing system settings needs user consent: it explains why
     * and, on OK, opens the system write-settings screen for this package with request code 50.
     * onActivityResult continues from there; a decline or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;
        String permissionRationale = getString(R.string.write_settings_permission_request);

        showConfirmDialog(permissionRationale, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        int requestCode = 50;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army"));
                        startActivityForResult(intent, requestCode);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Request code 50 is the write-settings screen. The result code is not used; instead the
     * permission is checked again, and if it is now allowed, the saved request moves on to the
     * storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and select the sound type; the saved
     * track position is used because the result carries none. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, granted or not, so a stale request cannot be replayed later.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Hands one track to SetRingtoneService after checking, in order: external storage mounted, a
     * playlist, a valid index, not a live stream, and, for the ringtone type only, a device with
     * telephony. Each failed check shows a long toast instead. The service reports back through
     * broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem trackItem = null;

                if (playlist.isValidIndex(position)) {
                    trackItem = playlist.getItem(position);
                }

                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).
                                show();
                    } else {
                        boolean canSetRingtone = true;

                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            canSetRingtone = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                                    show();
                        }

                        if (canSetRingtone) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.SetRingtoneService.AUDIO_ITEM",
                                    trackItem);
                            setRingtoneIntent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            setRingtoneIntent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                            show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                        show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).
                    show();
        }
    }

    /**
     * Localised name of a RingtoneManager type for messages; only TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM are accepted, and anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneTypeName;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist
     * carrying the id, update mode, stored shuffle and repeat modes and owner class is published
     * to the manager first, then the EXPAND intent names the four arrays and asks for a save
     * afterwards. The result arrives as PLAYLIST_EXPANDED, which hides the progress again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio231189_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio231189/playlist_702922_584538_231189";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio231189_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio231189_track_files);
        intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio231189_track_titles);
        intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio231189_track_descriptions);
        intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio231189_track_types);
        intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.FILENAME",
                "Audio231189_playlist.json");
        intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the progress now, or defers it until the options menu exists.
        showRefreshButton();
    }

    /**
     * Shows the current playlist in the list: the adapter is created on first use, with this
     * activity as its selection listener and menu builder, and repointed afterwards. The scroll
     * position saved by savePlaylistState is restored.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
            } else {
                AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own preferences file, separate from the shared
            // AudioActivity file that holds the modes.
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // different list; a service playing or paused on this list is left alone.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored shuffle mode from the shared AudioActivity preferences under PLAYLIST_MODE,
     * default SEQUENTIAL. valueOf throws IllegalArgumentException for an unknown stored name, and
     * the fallbacks are reached only without a preferences object.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in this activity's preferences. With no fully visible row, NO_POSITION is stored as 0. Runs
     * on every pause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and its playlist is the same list as this screen's by isSameAs;
     * the controls, the seek bar and the player broadcasts act only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Last text sent to the title view, kept even when the view is missing; the Stopped handling
     * compares it to the no_track text.
     */
    private String statusText;

    /**
     * Dialog ids for showDialog: the waiting dialog shows while a lookup runs, the info dialog
     * shows the result.
     */
    static final int DIALOG_WAITING_HTML = 3;
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions need no runtime consent,
     * so they count as allowed.
     */
    private boolean canWriteSettings() {
        boolean permissionGranted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        } else {
            permissionGranted = true;
        }

        return permissionGranted;
    }

    /**
     * A device counts as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as having it. The ringtone menu entry and setAsRingtone depend
     * on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Content view of the info dialog, made in onCreateDialog and reused while the dialog stays
     * cached.
     */
    private View trackInfoView;

    /**
     * The refresh item; non-null only when the options menu kept it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it,
     * and it survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Shows refresh progress by expanding the item's action view, or defers it when the menu is
     * not built yet.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred request, so a later menu build does not
     * show progress again.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar and time labels from the service. The bar is looked up again on each
     * call and is enabled only while the service plays this list. Positions and durations are
     * milliseconds, and -1 from the service shows 0:00. While playing, progressUpdater is posted
     * to run 1000 ms later.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only while the view field is empty, which playTrack and
                    // onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentDuration = audioService.getCurrentPosition();

                    if (currentDuration != -1) {
                        seekBar.setProgress(currentDuration);
                        setCurrentTimeText(TimeFormatter.format(currentDuration));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list;
                        // setProgress calls from code arrive with fromUser false and never seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks up the current time view once and caches it; blinkTimer and stopBlinking use that
     * cached field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Blink tick for the paused state: shows or hides the current time, then flips blinkVisible;
     * it does nothing until the time view has been looked up.
     */
    private IntervalTimer blinkTimer = new IntervalTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Starts blinking the current time while playback is paused.
    private void startBlinking() {
        if (blinkTimer != null) {
            // The running flag keeps a second start from posting another tick while one is
            // pending.
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.tickRunnable, blinkTimer.intervalMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Removes the pending tick and leaves the time visible, whatever phase the blink was in; it
     * needs the time view to be known.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.tickRunnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time label to the service's position and, while the service is
     * playing, runs again 1000 ms later; once playback stops, the chain ends. updateSeekBar starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentDuration = audioService.getCurrentPosition();

                if (currentDuration != -1) {
                    seekBar.setProgress(currentDuration);
                    setCurrentTimeText(TimeFormatter.format(currentDuration));
                } else {
                    seekBar.setProgress(currentDuration);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Called by the adapter for a tapped row; negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getEventName();
            getString(R.string.Audio231189_activity_title);
        }
    }

    /**
     * Publishes the current playlist to the manager and asks it to save it to the JSON file; the
     * PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.action.SAVE",
                null, this, Audio231189_PlaylistManager.class);
        intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.FILENAME",
                "Audio231189_playlist.json");
        Audio231189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A background of -1 keeps the current controls colour; the header colour goes to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected final void onColorsChanged(int backgroundColor, int headerTextColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(headerTextColor);
    }

    /**
     * Fills a row's context menu. Each entry's group id is the action code that
     * onContextItemSelected switches on, and its item id is the row index. The header shows the
     * title and adds Track info (group 6) when the item exists; ringtone (1) also needs telephony,
     * and notification (2), alarm (3) and share (4) follow their flags. An invalid index gives an
     * empty menu.
     */
    @Override
    public final void buildTrackMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Names of activity classes from resources, the same array onCreate searches to find
     * classIndex.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getCategory() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio231189_activity_title);
    }

    /**
     * Static, so the result is worked out once per process and shared by every instance of this
     * activity.
     */
    private static AndromoActivity.FlagCache licenseState = new AndromoActivity.FlagCache();

    /**
     * enableLicensing compares the string none with itself and so is false; the cached value
     * therefore comes from whether LicenseHelper.getLicense returns a license.
     */
    @Override
    protected final boolean isAdEnabled() {
        if (!licenseState.computed) {
            boolean enableLicensing = ! "none".equals("none");
            licenseState.value = enableLicensing;
            if (!licenseState.value) {
                licenseState.value = LicenseHelper.getLicense((Activity) this) != null;
            }

            licenseState.computed = true;
        }

        return licenseState.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands this playlist to the service and starts it at the
     * current index, or 0 without a playlist; pause and stop send the matching actions. Previous
     * and next go to the service when it plays this list; otherwise they only move the local
     * cursor and redraw the rows. Shuffle toggles the stored mode; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio231189_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs a context menu action: the item id is the track index and the group id picks the
     * action, as laid out by buildTrackMenu. Unhandled groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedTrack = item.getItemId();
        boolean itemHandled = false;

        if (selectedTrack != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Ringtone chain: write-settings consent first if it is missing, then the storage
                // permission, then setAsRingtone; each step passes on the type and the track
                // index.
                case 1:
                    itemHandled = true;

                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, selectedTrack);
                        } else {
                            requestWriteSettingsPermission(1, selectedTrack);
                        }
                    }

                    break;

                case 2:
                    itemHandled = true;

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, selectedTrack);
                        } else {
                            requestWriteSettingsPermission(2, selectedTrack);
                        }
                    }

                    break;

                case 3:
                    itemHandled = true;

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, selectedTrack);
                        } else {
                            requestWriteSettingsPermission(3, selectedTrack);
                        }
                    }

                    break;

                case 4: {
                    itemHandled = true;

                    // Shares the track's label, or "listening to" plus this screen's title when
                    // the label is empty.
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(selectedTrack);

                            if (trackItem != null) {
                                String shareText = buildTrackLabel(trackItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, classIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                // Stores the item and shows the waiting dialog; onPrepareDialog for that dialog
                // starts the actual lookup.
                case 6: {
                    itemHandled = true;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedTrack);

                        if (trackItem != null) {
                            trackItem.trackType.isLiveStream();
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_WAITING_HTML);
                        }
                    }

                    break;
                }

                // Groups 11 and 12 download a downloadable, non-stream track; 11 asks for autoplay
                // and 12 does not. Without a bound cache service, a DOWNLOAD intent carries the
                // uri and the autoplay flag instead.
                case 11: {
                    itemHandled = true;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedTrack);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio231189_activity_title);
                        }
                    }
                    break;
                }

                case 12: {
                    itemHandled = true;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedTrack);

                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancels an active download by sending CANCEL for the uri to FileDownloader;
                // QUEUED and other states are left alone. Needs the bound cache service.
                case 13: {
                    itemHandled = true;

                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(selectedTrack);

                        if (trackItem != null) {
                            String audioFileUri = trackItem.uri;

                            if (audioCacheService.cache != null && audioFileUri != null &&
                                    audioFileUri.length() > 0)
                            {
                                CacheItem.CacheStatus status = audioCacheService.cache.getStatus(audioFileUri);

                                if (status != CacheItem.CacheStatus.QUEUED) {
                                    if (status == CacheItem.CacheStatus.DOWNLOADING) {
                                        Intent intent = new Intent("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDownloader.action.CANCEL",
                                                null, audioCacheService.getApplicationContext(),
                                                FileDownloader.class);
                                        intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.FROM_URI",
                                                audioFileUri);
                                        audioCacheService.startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both simply play the selected track.
                case 14:
                    itemHandled = true;
                    playTrack(selectedTrack);
                    getEventName();
                    getString(R.string.Audio231189_activity_title);
                    break;

                case 15:
                    itemHandled = true;
                    playTrack(selectedTrack);
                    getEventName();
                    getString(R.string.Audio231189_activity_title);
                    break;

                // Groups 16 and 17 pause or stop, but only when the selected row is the current
                // track of the list the service is playing.
                case 16: {
                    itemHandled = true;

                    if (audioService != null && playlist != null) {
                        boolean playThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack);

                        if (playThis) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    itemHandled = true;

                    if (audioService != null && playlist != null) {
                        boolean playThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack);

                        if (playThis) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Restarts a track from the beginning: the playing one seeks to 0, and the cached
                // position for its uri is reset to 0 whenever the cache service is bound. The rows
                // redraw only if something changed.
                case 18: {
                    itemHandled = true;
                    boolean itemChanged = false;

                    if (audioService != null && playlist != null) {
                        boolean playThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack);

                        if (playThis) {
                            itemChanged = true;
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(selectedTrack), 0);
                            }
                        } else if (audioCacheService != null) {
                            itemChanged = true;
                            audioCacheService.setProgress(playlist.getItemUri(selectedTrack), 0);
                        }

                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the track's cached file, through the bound service or through a DELETE
                // intent.
                case 19: {
                    itemHandled = true;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(selectedTrack);

                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.FROM_URI",
                                        trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        if (! itemHandled) {
            itemHandled = super.onContextItemSelected(item);
        }

        return itemHandled;
    }

    /**
     * Sets up the screen in a fixed order: action bar, controls inflated from their ViewStub
     * before the buttons are looked up, the RecyclerView before any playlist is shown, then this
     * class's index, restored state, the playlist and the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean trackInfoPending = false;
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio231189_activity_title);
        }

        ViewStub musicControls = findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id given in their own layout.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();

            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Looked up without a null check, so the layout must contain this view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among activity_000_classes by prefixing each entry with the package
        // name; example: entry X in package p matches a class named p.X. No match leaves -1.
        if (classIndex == -1) {
            String[] classes = getResources().
                    getStringArray(R.array.activity_000_classes);
            String activityName = getClass().getName();
            String appPackage = getPackageName() + ".";
            int topMatch = -1;
            int i = 0;
            int count = classes.length;

            while (i < count) {
                String name = appPackage + classes[i];
                boolean match = activityName.equals(name);

                if (match) {
                    topMatch = i;
                    break;
                }

                i += 1;
            }

            classIndex = topMatch;
        }

        // Restores track info, title and refresh state; a lookup still pending at save time counts
        // as info to show again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so only the refresh state is set up here.
        if (!Audio231189_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            // Expandable lists load from the saved JSON, accepting a copy up to 86400000 ms (24
            // hours) old, or with a max age of 0 while track info is showing or pending. Otherwise
            // the list is built at once from the resource arrays and shown.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio231189/playlist_702922_584538_231189";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.EXPANDED;
                Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio231189_track_files),
                        res.getStringArray(R.array.Audio231189_track_titles),
                        res.getStringArray(R.array.Audio231189_track_descriptions),
                        res.getStringArray(R.array.Audio231189_track_types));
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress.
            if (Audio231189_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the tints from the toolbar theme; onColorsChanged can apply host colours
        // later.
        applyThemeColors(-1);
    }

    /**
     * Creates each dialog once, and the activity caches it until removeDialog. The info dialog's
     * OK and cancel clear showingTrackInfo. Cancelling the waiting dialog cancels the lookup,
     * forgets the item and removes the dialog, so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_WAITING_HTML: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAITING_HTML);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share shows as an action when enabled. The refresh item stays
     * only when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.populateOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running lookup and drops the service reference; the unbind itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Share prefers the service's current track: its now-playing text,
     * unless that is the no_track text, plus the item's URL; without a service track it uses the
     * local current item's label, and as a last resort the screen title. Repeat items need a
     * playlist; refresh saves the list position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.share:
                itemHandled = true;
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(trackItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }

                break;

            case R.id.refresh:
                itemHandled = true;
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio231189_activity_title);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                itemHandled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items leave itemHandled false, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            default:
                break;
        }

        if (! itemHandled) {
            itemHandled = super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs before every show of a dialog. For the info dialog it copies each field into the view,
     * showing a section's heading, rule and text only when its field is non-empty. For the waiting
     * dialog it starts the lookup for trackInfoItem: stream metadata for live streams, ID3 tags
     * from an asset file or from the uri otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_WAITING_HTML) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // A live stream is queried only if its uri is not the last failed one; otherwise
                // the dialog shows at once with empty metadata.
                if (item.trackType.isLiveStream()) {
                    if (isNewFailedUri(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio231189_StreamInfoCallback(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Audio231189_Id3InfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetId3Task id3Task = new AssetId3Task(callback);
                        trackInfoTask = id3Task;

                        try {
                            String assetFileUri = item.uri;
                            // Assets live under the playlist's audio folder when one is set;
                            // example: folder audio and uri a.mp3 open audio/a.mp3.
                            String audioFolder = playlist.audioFolder;

                            if (audioFolder != null && ! "".equals(audioFolder)) {
                                audioFolder += "/";
                                assetFileUri = audioFolder + assetFileUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetFileUri);
                            id3Task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoItem = null;
                            trackInfoTask = null;

                            if (handler != null) {
                                // The removal is posted because showDialog shows the dialog after
                                // this method returns. Removing it here would let that show go
                                // ahead anyway. The info dialog then shows the item's own fields.
                                handler.post(new Audio231189_ItemInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UriId3Task id3Task = new UriId3Task(callback);
                        trackInfoTask = id3Task;
                        id3Task.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the waiting dialog is removed as soon as it has been
                // shown, and the failure is reported.
                if (handler != null) {
                    handler.post(new Audio231189_NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown; any shuffle mode other than SEQUENTIAL checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int checkedMode;

                switch (shuffleMode) {
                    case SEQUENTIAL:
                        checkedMode = R.id.shuffle_mode_off;
                        break;

                    default:
                        checkedMode = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem modeItem = shuffleMenu.findItem(checkedMode);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedMode;

                switch (repeatMode) {
                    case OFF:
                        checkedMode = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedMode = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedMode = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedMode = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(checkedMode);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back from the background refreshes ads and, for expandable playlists, reloads from
     * the manager's last status: EXPANDED expands again, SAVED loads the saved file with a 24-hour
     * max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio231189_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info, title and refresh state for onCreate. The pending item is stored only
     * while a lookup runs, and the dialog's scroll offset is read from the live view only while it
     * is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connects on each start: reads the playback mode, binds the player service with a START
     * intent and player type 0 unless a bind is already pending, binds the cache service,
     * registers any missing receivers, then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound is set with the request, so onStop unbinds even before the connection comes.
        if (! cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The service's state, text, position, track and error broadcasts all go to
        // AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.broadcast.STATE_CHANGED");
            filter.addAction("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.broadcast.POSITION_CHANGED");
            filter.addAction("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.broadcast.TRACK_CHANGED");
            filter.addAction("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Releases what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache task, stops blinking, unbinds both services and
     * unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio231189_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A paused player makes onServiceConnected blink the time again after the next bind.
        stopBlinking();

        // bindRequested is reset only together with an unbind, which lets the next onStart bind
        // again. A bind still waiting for onServiceConnected is released as well.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next start looks them up again and updateSeekBar
        // refreshes the title; the refresh progress is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Whether the playlist comes from the manager's JSON file rather than straight from resources;
     * restored from the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Cache reconciliation started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects player broadcasts in the controls, but only while the service plays this screen's
     * list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.STATE");
                    intent.getIntExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a state name that is not a constant and for null.
                    switch (AudioService.State.valueOf(state)) {
                        // Playing refreshes the seek bar, which restarts the progress updates, and
                        // stops any pause blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Preparing shows the new title and the pause button and resets the bar
                        // and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and time, shows play, stops blinking and clears
                        // the title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // The rows redraw after every state change, so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. While the player is stopped and the title shows
                    // something other than no_track, the new text is replaced by an empty title,
                    // which keeps the Stopped clearing in place.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String error = intent.getStringExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Both ringtone outcomes are recognised, and neither needs a UI change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. For LOADED and EXPANDED, playlistMatch is computed against
     * the old list before the field is replaced, and a service without a playlist counts as a
     * match. The stored modes override the loaded ones, then the list is synced with the service,
     * shown and, if matched, handed to the service. NOT_LOADED starts an expansion; an
     * ERROR_EXPANDING status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio231189_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Only a loaded list is saved back here; the expand intent already asks the
                    // manager to save.
                    savePlaylist();

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Only after a load do the seek bar refresh and the pause blink restart; the
                    // expansion branch skips both.
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.State audioState = audioService.getState();

                        if (audioState == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio231189_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshButton();
            } else if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.Audio231189.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the disk and the player, off
     * the main thread. It reads activity fields through its activity reference, and onStop cancels
     * it. The result is a Boolean telling whether any entry changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio231189 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String storageStatus = Environment.getExternalStorageState();
                // Read-only storage still counts as mounted, so cached files there are still
                // found.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(storageStatus) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageStatus);
                boolean isOnline = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    // With a player present, each cached entry is checked: a downloaded entry
                    // whose file is gone, or with storage unmounted, is marked not cached; a
                    // QUEUED entry starts downloading when online; a PLAYING or STREAMING entry
                    // that is not the player's item is set to STOPPED.
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem;

                    if (playlistMatch) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        // On a different list, no item counts as the player's.
                        playerItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.getCount();

                    // isCancelled is checked for each item, so a cancel from onStop ends the loop
                    // between tracks.
                    for (int i = 0; i < trackCount && ! isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean itemMatchesPlayer = false;

                            if (playerItem != null && item.uri != null && playerItem.uri != null) {
                                // URIs are compared after normalizeUri and ignoring case.
                                itemMatchesPlayer = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(playerItem.uri));
                            }

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageMounted && activity.cachedFileExists(uri);

                                    if (! fileExists) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                if (isOnline && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && ! item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (! playlistMatch || ! itemMatchesPlayer))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's item gets STREAMING or PLAYING while it plays,
                            // depending on isStreaming, or PAUSED; a stopped player leaves it as
                            // set above.
                            if (playlistMatch && itemMatchesPlayer) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the missing-file check runs.
                    int trackCount = activity.playlist.getCount();

                    for (int i = 0; i < trackCount && ! isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    ! (storageMounted && activity.cachedFileExists(uri)))
                            {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task redraws nothing; the Boolean from doInBackground is unboxed in the
         * check.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;

            if (! isCancelled() && changedResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
