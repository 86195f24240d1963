package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: the sound is copied into the
 * public folder of that type, registered with the media store and set through RingtoneManager.
 * It broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Extras: AUDIO_ITEM, AUDIO_FOLDER (the playlist's asset folder, may be null) and
     * RINGTONE_TYPE (a RingtoneManager.TYPE_* constant).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";

        try {
            setSound(item, audioFolder, type);
            result = "RINGTONE_SET";
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * An asset, or a URL track's file in the audio cache, is copied. Example: folder "sounds" and
     * uri "a.mp3" become Alarms/a.mp3 for TYPE_ALARM. A URL track not in the cache fails.
     */
    private void setSound(AudioItem item, String audioFolder, int type) throws IOException {
        String folder = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
                (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.uri).getName();
        String assetPath = (audioFolder != null && ! "".equals(audioFolder)) ? audioFolder + "/" + item.uri : item.uri;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri soundUri;

        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) :
                new FileInputStream(AudioCacheMap.NONE.getFilePath(item.uri))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the folder it is given, and
                // the sound is written through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

                if (soundUri == null) {
                    throw new IOException("The media store did not take " + name);
                }

                try (OutputStream out = getContentResolver().openOutputStream(soundUri)) {
                    copy(in, out);
                }
            } else {
                // Before it, the file is written here and its path registered.
                File directory = Environment.getExternalStoragePublicDirectory(folder);
                directory.mkdirs();
                File file = new File(directory, name);

                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }

                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);

                if (soundUri == null) {
                    soundUri = Uri.fromFile(file);
                }
            }
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;

        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
