package com.ixbeto.faresabadquranmp3full;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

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
        startForeground();
    }

    @Override
    String handle(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null) {
            return "ERROR";
        }
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeTo(out);
            return "SAVED";
        } catch (IOException iox) {
            iox.printStackTrace();
            return "ERROR";
        }
    }
}
