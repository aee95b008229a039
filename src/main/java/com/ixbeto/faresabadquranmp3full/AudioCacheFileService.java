/*
 * Shared base for the cache's file workers. IntentService runs each request in order on one worker
 * thread, and onHandleIntent calls the subclass's handle and broadcasts its result string locally.
 * The request in progress is kept in a volatile field, so onDestroy on the main thread can answer
 * it CANCELLED if the service stops mid-request. readCache and writeCache serialize an
 * AudioCacheMap through the app's private files.
 */
package com.ixbeto.faresabadquranmp3full;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The base of the services that read and write the audio cache's files. Each request is answered
 * by a local broadcast named after the service and the result, with the request's extras; a
 * request that the service is stopped before it finishes is answered CANCELLED.
 */
abstract class AudioCacheFileService extends IntentService {

    private final String name;
    private volatile Intent request;

    AudioCacheFileService(String name) {
        super(name);
        this.name = name;
    }

    /**
     * Does the request's work and returns its result: the last part of the broadcast's action.
     */
    abstract String handle(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Set before handle and cleared before the broadcast, so a stop after the work is done
        // sends no second, CANCELLED answer.
        request = intent;
        String result = handle(intent);
        request = null;
        broadcast(result, intent);
    }

    /**
     * Goes to the foreground, as Android requires of a service started with
     * startForegroundService, in the audio cache's notification channel.
     */
    final void startForeground() {
        // The service name's hash is the notification id, so each service keeps a single
        // notification.
        startForeground(name.hashCode(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * A new map with the items of the app's file of that name.
     *
     * @throws java.io.FileNotFoundException where there is no such file
     */
    final AudioCacheMap readCache(String fileName) throws IOException {
        // The map has no delete callback: items dropped past capacity while reading still have
        // their files deleted, but nothing is told of it.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = openFileInput(fileName)) {
            cache.readFrom(in);
        }
        return cache;
    }

    /**
     * Writes the map's items to the app's file of that name.
     */
    final void writeCache(AudioCacheMap cache, String fileName) throws IOException {
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cache.writeTo(out);
        }
    }

    @Override
    public void onDestroy() {
        Intent running = request;
        if (running != null) {
            broadcast("CANCELLED", running);
        }
        super.onDestroy();
    }

    private void broadcast(String result, Intent request) {
        // For example, AudioCacheLoader answering LOADED sends the action
        // com.ixbeto.faresabadquranmp3full.AudioCacheLoader.broadcast.LOADED.
        Intent intent = new Intent("com.ixbeto.faresabadquranmp3full." + name + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, such as the file name, so a receiver can tell which request
        // this answers.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
