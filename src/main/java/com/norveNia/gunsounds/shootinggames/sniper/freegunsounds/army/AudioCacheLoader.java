package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the EXTRA_FILENAME file in the app's private storage and broadcasts
 * LOADED with it in EXTRA_AUDIO_CACHE, or ERROR when the file cannot be read. A missing file
 * loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public static final String LOADED =
            "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheLoader.broadcast.LOADED";
    public static final String ERROR =
            "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent broadcast = new Intent(LOADED);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException e) {
            broadcast.setAction(ERROR);
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
