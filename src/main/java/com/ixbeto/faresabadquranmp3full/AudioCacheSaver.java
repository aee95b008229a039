/*
 * Saves the cache map that AudioCacheService keeps for a file name back to that file, running as a
 * foreground service. A name with no map in memory answers ERROR.
 */
package com.ixbeto.faresabadquranmp3full;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that {@link AudioCacheService} caches under a file name to the app's file of
 * that name: SAVED, or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground on creation, before any request runs.
        startForeground();
    }

    @Override
    String handle(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            return "ERROR";
        }
        try {
            writeCache(cache, fileName);
            return "SAVED";
        } catch (IOException iox) {
            iox.printStackTrace();
            return "ERROR";
        }
    }
}
