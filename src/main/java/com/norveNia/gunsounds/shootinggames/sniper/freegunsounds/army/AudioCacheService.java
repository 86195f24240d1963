/*
 * Runs the audio cache as an Android service. It holds an AudioCacheMap, answers CacheContract
 * queries from it, and hands downloads, saves and loads to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services through start intents. Those services report back by broadcast. Three
 * inner receivers, registered in onCreate, match each report against the file or URI in progress,
 * update the cache and the state fields, and re-send the outcome under this service's own actions.
 * The fields savingFile, loadingFile and pendingLoadFile tie the steps together: a load of a file
 * still being saved is held until the save ends, and a finished load replaces the whole map. On
 * destroy the receivers are removed and the cache is saved to the file it was last loaded from.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Cache Service for the audio cache.
 * 
 * This is the Service class which sets and retrieve
 * data from the audio cache.
 * 
 * It manages the caching to the file system 
 * and manages broadcasts between related Services.
 *
 */
public class AudioCacheService extends Service implements CacheContract  {
	
	/**
	 * An internal class to manage saving an AudioCache to a file.
	 *
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		// ---------------------------------------------------------------
	    // CLASS VARIABLES
	    // ---------------------------------------------------------------

	    // Operations
	    public static final String SAVE_COMPLETE = 
	    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheSaver.broadcast.SAVED";
	    public static final String SAVE_CANCELLED = 
	    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheSaver.broadcast.CANCELLED";
	    public static final String SAVE_ERROR = 
	    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheSaver.broadcast.ERROR";

            
        // ---------------------------------------------------------------
        // BROADCAST RECEIVER OVERRIDES
        // ---------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on reports whose filename matches savingFile, so a report for an earlier
            // or different save is ignored. All three outcomes end the save the same way and then
            // run any load that loadCache deferred.
            String action = intent.getAction();

            if (SAVE_COMPLETE.equals(action)) {
            	String filename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	
                if (filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFile = "";
                    
                    // A load of this same file that arrived during the save waits here and now
                    // runs against the finished file. Clearing pendingLoadFile afterwards also
                    // drops it when loadCache returns early, for instance because that file is
                    // already loading.
                    if (pendingLoadFile != null && 
                    		pendingLoadFile.length() > 0) {
                    	loadCache(pendingLoadFile);
                    	pendingLoadFile = "";
                    }
                }
            }
            else if (SAVE_CANCELLED.equals(action)) {
            	String filename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	
                if (filename != null && filename.equals(savingFile)) {
                    // Cancelled saves go out under SAVE_CANCELLED, the same action
                    // broadcastCancelled uses for cancelled loads.
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    
                    if (pendingLoadFile != null && 
                    		pendingLoadFile.length() > 0) {
                    	loadCache(pendingLoadFile);
                    	pendingLoadFile = "";
                    }
                }
            }
            else if (SAVE_ERROR.equals(action)) {
            	String filename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	
                if (filename != null && filename.equals(savingFile)) {
                    // Save errors are reported with the generic DOWNLOAD_ERROR action; the
                    // filename of the failed save is not passed on.
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingLoadFile != null && 
                    		pendingLoadFile.length() > 0) {
                    	loadCache(pendingLoadFile);
                    	pendingLoadFile = "";
                    }
                }
            }
        }
	}

	/**
	 * An internal class to manage loading a serialized AudioCache.
	 *
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		// ---------------------------------------------------------------
	    // CLASS VARIABLES
	    // ---------------------------------------------------------------

	    // Operations
	    public static final String LOAD_COMPLETE = 
	    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheLoader.broadcast.LOADED";
	    public static final String LOAD_CANCELLED = 
	    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheLoader.broadcast.CANCELLED";
	    public static final String LOAD_ERROR = 
	    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheLoader.broadcast.ERROR";

            
        // ---------------------------------------------------------------
        // BROADCAST RECEIVER OVERRIDES
        // ---------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches reports against loadingFile, so only the load most recently started by
            // loadCache is acted on.
            String action = intent.getAction();

            if (LOAD_COMPLETE.equals(action)) {
            	String filename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	
                if (filename != null && filename.equals(loadingFile)) {
                    // Recording the filename here is what lets onDestroy save the cache back to
                    // the file it came from.
                    cacheFileName = filename;
					// The loaded map replaces the current cache entirely, and items held before
					// the load are no longer reachable through this service. The cast requires the
					// loader to send an AudioCacheMap under EXTRA_AUDIO_CACHE.
					cache = (AudioCacheMap)
					intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					
                    // Drops a pending request for the file just loaded, since its contents are now
                    // in memory.
                    if (filename.equals(pendingLoadFile)) {
                    	pendingLoadFile = "";
                    }

					// The new map arrives without the service's listener, so the listener is
					// attached again here, mirroring onCreate. Without it, status changes in the
					// new map would reach neither broadcastStatus nor the client's listener.
					cache.setListener(new CacheListener() {
						 @Override
						 public void onCacheChange(String itemKey, 
								 CacheStatus status) {
							 broadcastStatus(itemKey, status);
							 if (null != listener) {
								 listener.onCacheChange(itemKey, status);
							 }
	                   	}
					});
					
                    // Sent after the new map and its listener are in place, so a receiver reacting
                    // to LOAD_COMPLETE already queries the loaded cache.
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if (LOAD_CANCELLED.equals(action)) {
            	String filename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	
                if (filename != null && filename.equals(loadingFile)) {
                    // Cancelled loads reuse broadcastCancelled. The current cache and
                    // cacheFileName stay as they were.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if (LOAD_ERROR.equals(action)) {
            	String filename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	
                if (filename != null && filename.equals(loadingFile)) {
                	// A failed load leaves the current cache and cacheFileName untouched and only
                	// clears the loading state.
                	broadcastError();
                	loading = false;
                	loadingFile = "";
                }
            }
        }
	}
	
	/**
	 * An internal class to manage downloads from the FileDownloader.
	 *
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		// ---------------------------------------------------------------
	    // CLASS VARIABLES
	    // ---------------------------------------------------------------

	    // Operations
	    public static final String FILE_DOWNLOADED = 
	    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDownloader.broadcast.DOWNLOADED";
	    public static final String FILE_DOWNLOADING = 
	    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDownloader.broadcast.DOWNLOADING";
	    private static final String DOWNLOAD_CANCELLED = 
	    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDownloader.broadcast.CANCELLED";
	    private static final String DOWNLOAD_ERROR = 
	    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDownloader.broadcast.ERROR";

            
        // ---------------------------------------------------------------
        // BROADCAST RECEIVER OVERRIDES
        // ---------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each report is acted on only for a non-empty URI that the cache already has an item
            // for. Reports for other URIs are ignored without any broadcast.
            String action = intent.getAction();

            if (FILE_DOWNLOADING.equals(action)) {
            	String fromuri =
            			intent.getStringExtra(EXTRA_FROM_URI);
            	
                if (fromuri != null && fromuri.length() > 0 && cache.contains(fromuri)) {
                    String topath =
                			intent.getStringExtra(EXTRA_TO_PATH);

					cache.setStatus(fromuri, CacheStatus.DOWNLOADING);

                    broadcastDownloading(fromuri, topath);
                }
            }
            if (FILE_DOWNLOADED.equals(action)) {
            	String fromuri =
            			intent.getStringExtra(EXTRA_FROM_URI);
            	
                if (fromuri != null && fromuri.length() > 0 && cache.contains(fromuri)) {
                    String topath =
                			intent.getStringExtra(EXTRA_TO_PATH);

                    // The item is flagged cached before its status becomes DOWNLOADED, so anything
                    // that checks isCached after seeing that status finds it true.
                    cache.setCached(fromuri, true);
					cache.setStatus(fromuri, CacheStatus.DOWNLOADED);

					// Autoplay is carried from the downloader's report into the DOWNLOAD_COMPLETE
					// broadcast, and is false when the extra is missing.
					boolean autoplay = 
							intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    broadcastDownloaded(fromuri, topath, autoplay);
                }
            }
            else if (DOWNLOAD_CANCELLED.equals(action)) {
            	String fromuri =
            			intent.getStringExtra(EXTRA_FROM_URI);
            	
                if (fromuri != null && fromuri.length() > 0 && cache.contains(fromuri)) {
                	// A cancelled download only changes the item's status. This service sends no
                	// broadcast of its own for it here.
                	cache.setStatus(fromuri, CacheStatus.CANCELLED);
                }
            }
            else if (DOWNLOAD_ERROR.equals(action)) {
            	String fromuri =
            			intent.getStringExtra(EXTRA_FROM_URI);
            	
                if (fromuri != null && fromuri.length() > 0 && cache.contains(fromuri)) {
                	cache.setStatus(fromuri, CacheStatus.ERROR);
                	
                	String message =
                			intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                	
                	// Example: an error message of "timeout" goes out through
                	// broadcastError("timeout"). A null or empty message falls back to the form
                	// without a message.
                	if (message != null && message.length() > 0) {
                		broadcastError(message);
                	}
                	else {
                		broadcastError();
                	}
                }
            }
        }
	}
	
	// ========================================================
    // CONSTANTS
	// ========================================================
	
    public final static String ACTION_START = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.action.START";
    public final static String ACTION_DOWNLOAD = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.action.DELETE";
    public final static String ACTION_SET = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.action.SET_ITEM";
    public final static String ACTION_SAVE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.action.LOAD_CACHE";

    public final static String DOWNLOAD_ALREADY_CACHED = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String DOWNLOAD_COMPLETE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.broadcast.DOWNLOADED";
    public final static String DOWNLOAD_DOWNLOADING = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.broadcast.DOWNLOADING";
    public final static String DOWNLOAD_ERROR = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.broadcast.ERROR";
    /**
     * Cancelled loads are also sent under this action, since no separate load-cancelled action
     * exists.
     */
    public final static String SAVE_CANCELLED = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.broadcast.CANCELLED";
    public final static String SAVE_COMPLETE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.broadcast.SAVED";
    public final static String LOAD_COMPLETE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.broadcast.LOADED";
    public final static String DOWNLOAD_DELETE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.broadcast.DELETED";
    /**
     * Shares its action string with DOWNLOAD_ERROR, so receivers tell the two apart by their
     * extras. Only this delete error sets EXTRA_ERROR_MESSAGE; the other error broadcasts set only
     * EXTRA_DOWNLOADING_FILE.
     */
    public final static String DELETE_ERROR = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.broadcast.ERROR";
    public final static String STATUS_CHANGE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCache.broadcast.STATUS_CHANGE";
    
    /**
     * These extra keys are shared with the downloader, saver and loader. The same keys are written
     * into their start intents, read back from their reports, and reused in this service's own
     * broadcasts.
     */
    public final static String EXTRA_FROM_URI = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.TO_PATH";
    public final static String EXTRA_DOWNLOADING_FILE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.FILE";
    public final static String EXTRA_AUTOPLAY = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.AUTOPLAY";
    public final static String EXTRA_FILENAME = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.FILENAME";
    public final static String EXTRA_STATUS = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.STATUS";
    public final static String EXTRA_ERROR_MESSAGE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.ERROR_MESSAGE";
    public final static String EXTRA_OVERWRITE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.OVERWRITE";
    public final static String EXTRA_ACCEPT_HEADER = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_AUDIO_CACHE = 
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.extra.AUDIO_CACHE";

    /**
     * Used by ACTION_SAVE and ACTION_LOAD when the request has no filename or an empty one.
     */
    public static final String DEFAULT_CACHE_FILE_NAME =
    		"com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army_cache.dat";

    // ========================================================
    // DATA MEMBERS
    // ========================================================
	
    /** Handler */
    private final Handler handler = new Handler();
    
    /** The audio cache */
    CacheContract cache = new AudioCacheMap();
    
    /** Flag for when a save is in progress */
    private boolean saving;
    
    /** Flag for when a load is in progress */
    private boolean loading;
    
    /** Filename of the cache being saved */
    private String savingFile;
    
    /** Filename of the pending cache being loaded */
    String pendingLoadFile = "";

    /** Filename of the last loaded cache, saved again on destroy */
	String cacheFileName = "";
	
    /** Filename of the cache being loaded */
    private String loadingFile;

    /** Listener for when a cached item changes status */
	private CacheListener listener;
	
	// The FileDownloaderReceiver instance
    private FileDownloaderReceiver downloaderReceiver;
    
    // The AudioCacheSaverReceiver instance
    private AudioCacheSaverReceiver saverReceiver;

    // The AudioCacheLoaderReceiver instance
    private AudioCacheLoaderReceiver loaderReceiver;

	// ========================================================
	// METHODS
	// ========================================================

	/**
     * Called when a service is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action must be non-null, because equals is called on it. Each branch maps one
        // request onto a method below, and the return value of those methods is not used here.
        final String action = intent.getAction();
        
        if (action.equals(ACTION_START)) {
        	// Nothing to do, starting the service is enough
		}
        else if (action.equals(ACTION_SAVE)) {
        	String filename =
        			intent.getStringExtra(EXTRA_FILENAME);
        	
        	// Example: an ACTION_SAVE or ACTION_LOAD intent without EXTRA_FILENAME works on
        	// DEFAULT_CACHE_FILE_NAME.
        	if (null == filename || filename.length() == 0) {
        		filename = DEFAULT_CACHE_FILE_NAME;
        	}
        	
        	saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD)) {
        	String filename =
        			intent.getStringExtra(EXTRA_FILENAME);
        	
        	if (null == filename || filename.length() == 0) {
        		filename = DEFAULT_CACHE_FILE_NAME;
        	}
        	
        	loadCache(filename);
        }
        else if (action.equals(ACTION_SET)) {
        	// Unused
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
        	// A missing URI is passed on as null; download then returns false and does nothing.
        	String from =
        			intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = 
					intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = 
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        	
			download(from, overwrite, autoplay);
        }
        else if (action.equals(ACTION_DELETE)) {
        	// A missing URI makes delete return false without touching the cache.
        	String from =
        			intent.getStringExtra(EXTRA_FROM_URI);
			
			delete(from);
        }

        // If the system kills the service, it is not recreated until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Return the communication channel to the service.
     *
     * @param intent The Intent that was used to bind to this service
     * @return Return an IBinder through which clients can call on to the
     *         service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Keep the binding so clients can rebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all of them have unbound.
        return true;
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        // The field initializer already creates a map, so this replaces only a null cache or the
        // AudioCacheMap.NONE instance.
        if (null == cache || cache == AudioCacheMap.NONE) {
			this.cache = new AudioCacheMap();
        }

		// The map reports status changes to this single listener. It broadcasts STATUS_CHANGE and
		// forwards the change to the listener a client set through setListener, so clients never
		// register with the map itself.
		cache.setListener(new CacheListener() {
			 @Override
			 public void onCacheChange(String itemKey, 
					 CacheStatus status) {
				 broadcastStatus(itemKey, status);
				 if (null != listener) {
					 listener.onCacheChange(itemKey, status);
				 }
          	}
		});

		// Each receiver is registered only when its field is null, so a repeated call does not
		// register it twice. onDestroy nulls these fields after unregistering.
		if (null == downloaderReceiver) {
            // Setup the set of actions we are interested in
            IntentFilter filter = new IntentFilter(FileDownloaderReceiver.FILE_DOWNLOADED);
            filter.addAction(FileDownloaderReceiver.FILE_DOWNLOADING);
            filter.addAction(FileDownloaderReceiver.DOWNLOAD_CANCELLED);
            filter.addAction(FileDownloaderReceiver.DOWNLOAD_ERROR);
            // Every broadcast this class sends adds CATEGORY_DEFAULT. A filter matches only
            // intents whose categories it all lists, so the reporting services must send with no
            // category or with this one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }
		
		if (null == saverReceiver) {
            // Setup the set of actions we are interested in
            IntentFilter filter = new IntentFilter(AudioCacheSaverReceiver.SAVE_COMPLETE);
            filter.addAction(AudioCacheSaverReceiver.SAVE_CANCELLED);
            filter.addAction(AudioCacheSaverReceiver.SAVE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);

            // Save state starts cleared, so the first save of any filename passes the savingFile
            // check in saveCache.
            saving = false;
            savingFile = "";
        }

		if (null == loaderReceiver) {
            // Setup the set of actions we are interested in
            IntentFilter filter = new IntentFilter(AudioCacheLoaderReceiver.LOAD_COMPLETE);
            filter.addAction(AudioCacheLoaderReceiver.LOAD_CANCELLED);
            filter.addAction(AudioCacheLoaderReceiver.LOAD_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);

            // Load state starts cleared, so the first load of any filename passes the loadingFile
            // check in loadCache.
            loading = false;
            loadingFile = "";
        }
    }
    
    /**
     * Register a receiver for broadcasts sent from within this application.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The overload with an export flag exists from API 33. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app. On older versions the two-argument form registers
        // without that limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Receivers are removed before the cache is released, so no report can touch a null cache.
        // Reports from work still running are then no longer received.
        if (downloaderReceiver != null) {
        	unregisterReceiver(downloaderReceiver);        	
        	downloaderReceiver = null;
        }

        if (saverReceiver != null) {
        	unregisterReceiver(saverReceiver);        	
        	saverReceiver = null;
        	
            // Clearing savingFile here also keeps saveCache below from skipping the final save
            // when the same file was already being saved.
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
        	unregisterReceiver(loaderReceiver);        	
        	loaderReceiver = null;
        	
            loading = false;
            loadingFile = "";
        }

        // Saves to the file the cache was last loaded from. If nothing has been loaded,
        // cacheFileName is empty and saveCache does nothing. This must come before cache is
        // nulled, because saveCache needs the cache.
        saveCache(cacheFileName);
        
        if (null != cache) {
	        // Detaching the listener stops the map from calling back into this destroyed service.
	        cache.setListener(null);
        }
        cache = null;
    }
	
	/**
	 * Broadcast an error
	 */
	void broadcastError() {
		// Sends the generic error action without a description. Failed saves, failed loads and
		// download errors without a message all end here.
		Intent intent = new Intent();
		intent.setAction(DOWNLOAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_DOWNLOADING_FILE, "");
		sendBroadcast(intent);
	}

	/**
	 * Broadcast an error
	 */
	void broadcastError(String message) {
		// The message travels under EXTRA_DOWNLOADING_FILE, not EXTRA_ERROR_MESSAGE, which only
		// the delete error sets.
		Intent intent = new Intent();
		intent.setAction(DOWNLOAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_DOWNLOADING_FILE, message);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast a cancelled operation
	 * 
	 * @param filename
	 */
	void broadcastCancelled(String filename) {
		// Serves both save and load cancellations, so a receiver can tell them apart only by
		// filename.
		Intent intent = new Intent();
		intent.setAction(SAVE_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, 
				filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcast a saved operation
	 * 
	 * @param filename
	 */
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(SAVE_COMPLETE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, 
				filename);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast a loaded operation
	 * 
	 * @param filename
	 */
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(LOAD_COMPLETE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, 
				filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcast a downloading operation
	 * 
	 * @param fromuri
	 * @param topath 
	 */
	void broadcastDownloading(String fromuri, String topath) {
		Intent intent = new Intent();
		intent.setAction(DOWNLOAD_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromuri);
		intent.putExtra(EXTRA_TO_PATH, topath);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast a downloaded operation
	 * 
	 * @param fromuri
	 * @param topath
	 * @param autoplay 
	 */
	void broadcastDownloaded(String fromuri, String topath,
			boolean autoplay) {
		Intent intent = new Intent();
		// Carries the same extras as the ALREADY_IN_CACHE broadcast in download, so a receiver can
		// handle both as the file being ready at topath.
		intent.setAction(DOWNLOAD_COMPLETE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromuri);
		intent.putExtra(EXTRA_TO_PATH, topath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	/**
	 * Broadcast a status change of a cached item
	 * 
	 * @param fromuri
	 * @param status
	 */
	void broadcastStatus(String fromuri, CacheStatus status) {
		// The status goes as its enum constant name, and the key goes under EXTRA_DOWNLOADING_FILE
		// rather than EXTRA_FROM_URI.
		Intent intent = new Intent();
		intent.setAction(STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_DOWNLOADING_FILE, fromuri);
		sendBroadcast(intent);
	}
	
	// ========================================================
	// CacheContract Implementation
	// ========================================================
	    
    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#contains(java.lang.String)
	 */
	@Override
	public boolean contains(String key) {
		// Each query goes to the current map, which a finished load can swap out. After onDestroy
		// the map is null, and the queries return neutral values: false, CacheStatus.NONE, an
		// empty string or CacheItem.getNone().
		return (null != cache) ? cache.contains(key) : false;
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#isCached(java.lang.String)
	 */
	@Override
	public boolean isCached(String key) {
		return (null != cache) ? cache.isCached(key) : false;
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#getStatus(java.lang.String)
	 */
	@Override
	public CacheStatus getStatus(String key) {
		return (null != cache) ? cache.getStatus(key) : CacheStatus.NONE;
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#getFilePath(java.lang.String)
	 */
	@Override
	public String getFilePath(String key) {
		return (null != cache) ? cache.getFilePath(key) : "";
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#getFileName(java.lang.String)
	 */
	@Override
	public String getFileName(String key) {
		return (null != cache) ? cache.getFileName(key) : "";
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#getTempPath(java.lang.String)
	 */
	@Override
	public String getTempPath(String key) {
		return (null != cache) ? cache.getTempPath(key) : "";
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#getItem(java.lang.String)
	 */
	@Override
	public CacheItem getItem(String key) {
		return (null != cache) ? cache.getItem(key) : CacheItem.getNone();
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#setListener(com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract.CacheListener)
	 */
	@Override
	public void setListener(CacheListener listener) {
		// The listener stays with the service and is not handed to the map. It therefore survives
		// a load that replaces the map, and the map's own listener forwards to it.
		this.listener = listener;
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#setProgress(java.lang.String, int)
	 */
	@Override
	public void setProgress(String desturi, int percent) {
		// This and the setters below do nothing once the cache is null.
		if (null != cache) {
			cache.setProgress(desturi, percent);
		}
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#setStatusWithProgress(java.lang.String, int, com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheItem.CacheStatus)
	 */
	@Override
	public void setStatusWithProgress(String key, int percent,
									  CacheStatus status) {
		if (null != cache) {
			cache.setStatusWithProgress(key, percent, status);
		}
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#setStatus(java.lang.String, com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheItem.CacheStatus)
	 */
	@Override
	public void setStatus(String key, CacheStatus status) {
		if (null != cache) {
			cache.setStatus(key, status);
		}
	}

	/* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#setTempPath(java.lang.String, java.lang.String)
	 */
	@Override
	public void setTempPath(String key, String temppath) {
		if (null != cache) {
			cache.setTempPath(key, temppath);
		}
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#setCached(java.lang.String, boolean)
	 */
	@Override
	public void setCached(String key, boolean cached) {
		if (null != cache) {
			cache.setCached(key, cached);
		}
	}

    /* (non-Javadoc)
	 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.CacheContract#getCacheDirectory()
	 */
	@Override
	public String getCacheDirectory() {
		return (null != cache) ? cache.getCacheDirectory() : "";
	}

	/**
	 * Download a file into the cache, or report it as already cached
	 * 
	 * @param fromuri
	 * @param overwrite
	 * @param autoplay
	 * @return true if the file is cached or its download was started
	 */
	public boolean download(String fromuri, boolean overwrite,
			boolean autoplay) {
		
		// A null or empty URI, or a destroyed service, returns false at once with no status
		// change.
		if (null != cache && null != fromuri && fromuri.length() > 0) {
			// Example: a request without overwrite for a cached URI whose file exists ends here
			// with status READY and an ALREADY_IN_CACHE broadcast, returning true. If that file is
			// gone from disk, the method goes on and downloads it again.
			if (!overwrite && cache.isCached(fromuri)) {
				String topath = cache.getFilePath(fromuri);
	            File file = new File(topath);
	            
	            if (file.exists()) {
	            	cache.setStatus(fromuri, 
							CacheStatus.READY);

	            	Intent intent = new Intent();
		            intent.setAction(DOWNLOAD_ALREADY_CACHED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FROM_URI, fromuri);
		            intent.putExtra(EXTRA_TO_PATH, topath);
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(intent);
					
					return true;
	            }
			}
			
			// Without a network the method returns false, leaves the item's status unchanged and
			// sends no broadcast.
			if (NetworkUtils.isAvailable()) {
				cache.setStatus(fromuri, 
						CacheStatus.QUEUED);

				// The cache directory is created before the downloader starts, so the target path
				// has a parent directory.
				File cachedir = new File(cache.getCacheDirectory());
				
				if (!cachedir.exists()) {
					cachedir.mkdirs();
				}
				
				// The temp path the map derives for this URI is stored back on the item.
				String temppath = cache.getTempPath(fromuri);
				cache.setTempPath(fromuri, temppath);

	            Intent intent = new Intent(this, FileDownloader.class);
	            intent.putExtra(EXTRA_FROM_URI, fromuri);
	            // The target is the item's final file path. The caller's flag bypasses the cached
	            // copy and lets the downloader replace its file.
	            intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromuri));
	            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
	            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
	            intent.putExtra(EXTRA_OVERWRITE, overwrite);
	            
	            ArrayList<String> mimetypes = new ArrayList<String>();
	            mimetypes.add("text/html");
	            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimetypes);
	            
	            this.startService(intent);
				
	            // True means only that the download was started. Its outcome arrives later through
	            // FileDownloaderReceiver.
	            return true;
			}
		}
		
		return false;
	}

	/**
	 * Save the AudioCache to a specified file
	 * @param filename
	 */
	void saveCache(String filename) {
		// A request for the file already being saved is dropped, so repeated ACTION_SAVE intents
		// start one saver run. A save of another file replaces savingFile, and the saver receiver
		// then ignores the report for the earlier file.
		if (null != filename && filename.length() > 0 &&
				null != cache && !filename.equals(savingFile)) {
	    	Intent intent = new Intent(this, AudioCacheSaver.class);
	    	// The cast requires the cache to be an AudioCacheMap, which every assignment in this
	    	// class keeps. The map goes to the saver as an intent extra.
	    	intent.putExtra(
	    			EXTRA_AUDIO_CACHE, 
	    			(AudioCacheMap) cache);
			intent.putExtra(EXTRA_FILENAME, 
					filename);
			
			// saving and savingFile are set before the saver starts, so a loadCache call that
			// arrives meanwhile sees the save and defers.
			saving = true;
			savingFile = filename;
			
			startService(intent);
		}
	}

	/**
	 * Load the AudioCache from a specified file
	 * @param filename
	 */
	void loadCache(String filename) {
		// A request for the file already loading is dropped. Example: while "a.dat" is being
		// saved, loadCache("a.dat") only stores the name in pendingLoadFile, and the saver
		// receiver calls it again once that save completes, is cancelled or fails.
		// loadCache("b.dat") starts at once.
		if (null != filename && filename.length() > 0 &&
				null != cache && !filename.equals(loadingFile)) {
			// A load of the file being saved waits in pendingLoadFile until the save has ended.
			if (saving && filename.equals(savingFile)) {
				pendingLoadFile = filename;
				return;
			}

	    	Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME,
					filename);
			
			loading = true;
			loadingFile = filename;
			
			startService(intent);
			
			// A deferred request that has now started is removed, so the saver receiver does not
			// start it a second time.
			if (filename.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * Delete a cached file and mark its item as not cached
	 * 
	 * @param fromuri
	 * @return true if the item was cached
	 */
	public boolean delete(String fromuri) {
		// Returns true whenever the item is cached, before any asynchronous delete has finished.
		// Returns false for a missing URI, an uncached item or a destroyed service.
		if (null != cache && null != fromuri && fromuri.length() > 0) {
			if (cache.isCached(fromuri)) {
				final String path = cache.getFilePath(fromuri);
				
				// For a cached item with no file path, nothing changes, yet the method still
				// returns true.
				if (null != path && path.length() > 0) {
					final String uri = fromuri;
		            File f = new File(path);

		            if (f.exists()) {
			            // The deletion runs in FileDeleteTask, and the cache and broadcasts are
			            // updated in its callback. The URI is copied into a final local so the
			            // anonymous listener can use it.
			            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
							
							/* (non-Javadoc)
							 * @see com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDeleteTask.DeleteListener#onDeleted(boolean)
							 */
							@Override
							public void onDeleted(boolean success) {
								// On success the item is marked not cached with status READY, and
								// DOWNLOAD_DELETE is sent. On failure DELETE_ERROR is sent with
								// the unable_to_delete_file string formatted with the path.
								if (success) {
					        		cache.setCached(uri, false);
					        		cache.setStatus(uri, 
				        				CacheStatus.READY);
				        			broadcastDeleted(uri, path);
				        		}
								else {
									String message = getString(R.string.unable_to_delete_file, path);
				        			broadcastError(message, uri);
					        	}
							}
						});
			            deleteTask.execute(path);
		            }
		            else {
		            	// A file already missing from disk counts as deleted at once. It gets the
		            	// same cache changes, but no DOWNLOAD_DELETE broadcast is sent.
		            	cache.setCached(fromuri, false);
		            	cache.setStatus(fromuri, 
	        				CacheStatus.READY);
		            }
				}
		            
				return true;
			}
		}
		
		return false;
	}

	/*
	 * Broadcast a deleted operation
	 * 
	 * @param fromuri
	 * @param path
	 */
	void broadcastDeleted(String fromuri, String path) {
		Intent intent = new Intent();
		intent.setAction(DOWNLOAD_DELETE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromuri);
		intent.putExtra(EXTRA_TO_PATH, path);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast a deleted operation error
	 * 
	 * @param error
	 * @param fromuri
	 */
	void broadcastError(String error, String fromuri) {
		// Unlike the other two broadcastError forms, this one uses DELETE_ERROR, puts the text
		// under EXTRA_ERROR_MESSAGE and puts the URI under EXTRA_DOWNLOADING_FILE.
		Intent intent = new Intent();
		intent.setAction(DELETE_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		intent.putExtra(EXTRA_DOWNLOADING_FILE, fromuri);
		sendBroadcast(intent);
	}
}
