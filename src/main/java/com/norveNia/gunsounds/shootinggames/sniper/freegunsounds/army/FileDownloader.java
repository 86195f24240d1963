package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads a file through a temp file next to it, one download at a time, and broadcasts its
 * progress to AudioCacheService. ACTION_CANCEL stops the running download at once.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL =
            "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDownloader.action.CANCEL";

    public static final String DOWNLOADING =
            "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDownloader.broadcast.DOWNLOADING";
    public static final String DOWNLOADED =
            "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDownloader.broadcast.DOWNLOADED";
    public static final String CANCELLED =
            "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDownloader.broadcast.CANCELLED";
    public static final String ERROR =
            "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.FileDownloader.broadcast.ERROR";

    /** The URI being downloaded, null between downloads; guarded by this */
    private String downloadingUri;

    /** The temp file of the running download; guarded by this */
    private File downloadingTemp;

    /** Set when the running download is cancelled; guarded by this */
    private boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel takes effect here, on the main thread, rather than behind the running download
     * in the queue. It still goes through the queue, where it does nothing, so the service stops
     * once its last intent is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stop the download of the URI if it is the running one: its temp file is deleted and
     * CANCELLED broadcast. Any other URI is ignored.
     */
    private void cancel(String fromUri) {
        File temp;

        synchronized (this) {
            if (fromUri == null || ! fromUri.equals(downloadingUri)) {
                return;
            }

            cancelled = true;
            temp = downloadingTemp;
        }

        temp.delete();

        sendBroadcast(newBroadcast(CANCELLED, fromUri));
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        File target = new File(toPath);

        // An existing file is kept and reported as downloaded unless overwriting is asked.
        if (target.exists() && ! intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        File temp = new File(toPath + ".tmp");

        synchronized (this) {
            downloadingUri = fromUri;
            downloadingTemp = temp;
            cancelled = false;
        }

        Intent downloading = newBroadcast(DOWNLOADING, fromUri);
        downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(downloading);

        try {
            copy(intent, fromUri, temp);

            // The file is moved into place under the lock, so a cancel comes either before it,
            // and no file is left, or after it, and is ignored.
            synchronized (this) {
                if (cancelled) {
                    temp.delete();
                    return;
                }

                if (! temp.renameTo(target)) {
                    throw new IOException("Unable to move " + temp + " to " + target);
                }

                downloadingUri = null;
            }

            broadcastDownloaded(fromUri, toPath, autoplay);
        } catch (IOException e) {
            temp.delete();

            if (! isCancelled()) {
                broadcastError(fromUri, e.toString());
            }
        } finally {
            synchronized (this) {
                downloadingUri = null;
            }
        }
    }

    /**
     * Copy the URI's content to the temp file until it ends or the download is cancelled.
     */
    private void copy(Intent intent, String fromUri, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

        try {
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);

            // The MIME type is compared without its parameters, as in "text/html; charset=UTF-8".
            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);

                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
                }
            }

            OutputStream out = new FileOutputStream(temp);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while (! isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        return intent;
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = newBroadcast(DOWNLOADED, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = newBroadcast(ERROR, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
