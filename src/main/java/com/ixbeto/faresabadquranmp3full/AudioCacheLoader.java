/*
 * Loads a stored cache file in the background and hands the map to AudioCacheService, answering
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.ixbeto.faresabadquranmp3full;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file of a name into a new map and caches it in {@link AudioCacheService} under
 * that name: LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    String handle(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            AudioCacheService.putCache(fileName, readCache(fileName));
            return "LOADED";
        } catch (FileNotFoundException fnfx) {
            return "FILE_NOT_FOUND";
        } catch (IOException iox) {
            iox.printStackTrace();
            return "ERROR";
        }
    }
}
