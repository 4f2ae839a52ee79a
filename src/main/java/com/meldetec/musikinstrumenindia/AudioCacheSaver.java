package com.meldetec.musikinstrumenindia;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the file FILENAME in the app's files
 * folder, then broadcasts SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.meldetec.musikinstrumenindia.extra.AUDIO_CACHE");
        String result = "com.meldetec.musikinstrumenindia.AudioCacheSaver.broadcast.SAVED";
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(file, MODE_PRIVATE))) {
            out.writeObject(cache.snapshot());
        } catch (IOException e) {
            result = "com.meldetec.musikinstrumenindia.AudioCacheSaver.broadcast.ERROR";
        }
        Intent report = new Intent(result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra("com.meldetec.musikinstrumenindia.extra.FILENAME", file);
        sendBroadcast(report);
    }
}
