package com.meldetec.musikinstrumenindia;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the file FILENAME of the app's files folder into an AudioCacheMap and broadcasts LOADED
 * with it in AUDIO_CACHE, or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.meldetec.musikinstrumenindia.extra.FILENAME");
        Intent report = new Intent("com.meldetec.musikinstrumenindia.AudioCacheLoader.broadcast.LOADED");
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(file))) {
            report.putExtra("com.meldetec.musikinstrumenindia.extra.AUDIO_CACHE", new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
        } catch (FileNotFoundException e) {
            report.putExtra("com.meldetec.musikinstrumenindia.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | ClassNotFoundException e) {
            report.setAction("com.meldetec.musikinstrumenindia.AudioCacheLoader.broadcast.ERROR");
        }
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra("com.meldetec.musikinstrumenindia.extra.FILENAME", file);
        sendBroadcast(report);
    }
}
