/*
 * Marks one url as downloaded in a named cache and writes that cache to its file, running as a
 * foreground service. It uses the map AudioCacheService holds for the name if there is one,
 * otherwise reads the file, otherwise starts an empty map.
 */
package com.ixbeto.faresabadquranmp3full;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in the stored map of another cache file than the current one: marks
 * KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME and saves it: SAVED, or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    String handle(Intent intent) {
        String fileName = intent.getStringExtra("com.ixbeto.faresabadquranmp3full.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixbeto.faresabadquranmp3full.extra.KEY");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            if (cache == null) {
                // Checking for the file first means a missing file starts a fresh map instead of
                // failing with FileNotFoundException.
                cache = getFileStreamPath(fileName).exists() ? readCache(fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // The path is set as the temp path first, because setFlag copies a nonempty temp path
            // into the cached path; in the other order the item would be flagged cached with no
            // path.
            cache.setTempPath(key, intent.getStringExtra("com.ixbeto.faresabadquranmp3full.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            writeCache(cache, fileName);
            return "SAVED";
        } catch (IOException iox) {
            iox.printStackTrace();
            return "ERROR";
        }
    }
}
