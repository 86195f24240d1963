/*
 * Runs on the IntentService worker thread, one intent at a time, and writes the format
 * AudioCacheMap.write makes, which AudioCacheLoader reads back from the same file name.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the EXTRA_AUDIO_CACHE map to the EXTRA_FILENAME file in the app's private storage and
 * broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    public static final String SAVED =
            "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheSaver.broadcast.SAVED";
    public static final String ERROR =
            "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is rebuilt by AudioCacheMap.CREATOR from write's bytes, so it holds the entries
        // but no listener.
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        Intent broadcast = new Intent(SAVED);

        // MODE_PRIVATE replaces any earlier content of the file, and closing the stream flushes
        // the buffer; a failure while closing also reaches the catch.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException e) {
            // Only the action changes, so ERROR carries the same category and file name extra as
            // SAVED and a receiver can tell which file failed.
            broadcast.setAction(ERROR);
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
