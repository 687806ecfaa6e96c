/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, the folder and the sound type from the extras and opens the track as an asset or through
 * a URL. It then hands the stream to store, which writes the copy and its media store row. The URI
 * that store returns becomes the system default for that type. A request that ends normally, or
 * with an IOException or RuntimeException, sends one local broadcast.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. The track (an asset, a file or a
 * URL) is copied into the shared Ringtones, Notifications or Alarms folder, added to the media
 * store and made the default sound of its type. The outcome is broadcast locally as RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps051.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type defaults to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default has been set, so a failure at any
        // step before that broadcasts ERROR.
        String action = BROADCAST_ERROR;

        try {
            InputStream in;
            // Tracks that are not assets are opened with java.net.URL, so item.uri must be an
            // absolute URL, such as a file or http one.
            if (item.isAsset()) {
                // The asset path is folder + "/" + uri, or the URI alone with no folder.
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
                action = BROADCAST_RINGTONE_SET;
            } finally {
                // The source is closed even when storing or setting the default fails.
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a missing item extra, which throws
            // NullPointerException, still ends in the ERROR broadcast.
            e.printStackTrace();
        }
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the sound into the shared folder of its type and returns its media store URI. From
     * Android 10 the media store makes the file; before, it goes into the public folder by path.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than alarm or notification is filed under Ringtones.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the URI's last segment, so a track at podcasts/chime.wav is stored as
        // chime.wav.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // An empty or null title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        OutputStream out;
        // From Android 10 the row is inserted first, with a relative path such as Ringtones, and
        // the media store supplies the stream to write into.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = resolver.openOutputStream(uri);
        } else {
            // On earlier releases the public folder is created if needed and the file is written
            // by path, with DATA recording where it is.
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            out = new FileOutputStream(file);
        }
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream. The input
            // stays open here, because the caller closes it.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        return uri;
    }
}
