/*
 * Keeps a per-file map of audio items for the app and runs downloads, saves and loads of that map
 * by starting separate worker services and reacting to their local broadcasts. The active map is
 * cacheMap and belongs to the cache file named by currentFileName. startDownload hands each URL to
 * FileDownloader, and that service's broadcasts update item status, the pending set and a counter
 * that holds the service in the foreground. Saves and loads go to AudioCacheSaver and
 * AudioCacheLoader, and savingFileName and loadingFileName guard against starting the same job
 * twice. Maps are shared with those services through the static caches, keyed by file name, and
 * every item status change is rebroadcast through LocalBroadcastManager.
 */
package com.ixbeto.faresabadquranmp3full;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves callers in two ways: through a binder that exposes the AudioCacheControl methods, and
 * through action intents handled in onStartCommand. Each path acts on whichever map is active when
 * the call arrives.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Counts downloads handed on while the service is in the foreground.
     * startForegroundNotification raises it. DOWNLOADED, CANCELLED and ERROR results lower it, and
     * so do updater results, and each decrement clamps it at zero. When it reaches zero the map is
     * saved if it changed and the notification is removed.
     */
    private int activeDownloadCount;
    /**
     * URLs of downloads not yet finished. The set is null rather than empty: every removal path
     * sets it to null once it empties, and isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Created on first use and then reused, so each progress update rebuilds the same notification
     * and keeps its title, channel and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // Preference key prefix marking cache files as not found
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Sent by startDownload in place of a download when overwrite is false and the cached file
     * still exists on disk.
     */
    final static String BROADCAST_ALREADY_IN_CACHE = "com.ixbeto.faresabadquranmp3full.AudioCache.broadcast.ALREADY_IN_CACHE";

    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager localBroadcastManager;

    @SuppressWarnings("WeakerAccess")
    String currentFileName = "";

    // Cache maps kept in memory, keyed by cache file name
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Optional extra listener. It is called after the status broadcast and only when it is
     * non-null.
     */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Set only when the saver reports SAVED for the file being saved. Together with lastChangeTime
     * it decides hasChangesSinceSave.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change of the attached map and after each load, which marks the map
     * dirty. Example: a change at 1000 and a save at 1200 leave it clean, and a further change at
     * 1300 makes it dirty again.
     */
    private long lastChangeTime;

    /**
     * Given to every map this service attaches. It turns the map's delete result into a DELETED
     * broadcast on success, or on failure into an ERROR broadcast whose message includes the file
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (targetKey, filePath, success) -> {
        if (success) {
            broadcastDeleted(targetKey, filePath);
        } else
            broadcastErrorMessage(targetKey, getString(R.string.unable_to_delete_file, filePath));
    };

    /**
     * Built when the service object is constructed, with the default capacity of 1024 but no
     * status listener. onCreate attaches cacheStatusListener before any broadcast can reach this
     * map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    /**
     * Fires for each item status change of the attached map. It marks the map dirty, broadcasts
     * the key together with the status enum's name() string, and then forwards the change to
     * statusListener. Receivers must therefore compare against enum names, not ordinals.
     */
    private AudioCacheControl.StatusListener cacheStatusListener = (key, status) -> {

        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this same instance, so every client works
        // on the same shared state.
        return new ServiceBinder<>(this);
    }

    // For startForeground, activeDownloadCount >= 1
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount ++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Key of the save in flight, or empty. startSaver refuses a second save of the same key while
     * it is set. Saver results for any other key are ignored, and each result handled resets the
     * field to empty.
     */
    private String savingFileName;
    /**
     * Key of the load in flight, or empty. loadCache refuses to start the same name twice. Loader
     * results for a normal load are matched against this field, and handling a result resets it.
     */
    private String loadingFileName;

    /**
     * Ignores null and empty keys. A null cache removes the entry for the key, and the backing map
     * is created on the first call.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(key, cache);
                else
                    caches.remove(key);
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the key, in the private preferences file named by TAG.
     * apply updates the in-memory preferences at once and writes to disk in the background.
     * Nothing in this service clears the mark.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + key, true);
                    editor.apply(); // asynch
                }
            }
        }
    }

    /**
     * Skips empty keys, null maps and a key already being saved. A different key can still start
     * while another save runs, because savingFileName then takes the newer key and results for the
     * older one no longer match. The map is stored under the key first, so the saver finds the
     * current contents.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);

            // first, make sure that the AudioCacheMap for this file is being cached with
            // up-to-date changes prior to starting the saver.
            putCache(key, cache);
            saver.putExtra(EXTRA_FILENAME, key);
            savingFileName = key;
            // ContextCompat picks startForegroundService on Android O and later and plain
            // startService on older versions.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Returns null for an empty key, and also before any map has been stored.
     */
    public static AudioCacheMap getCache(String key) {
        return (key != null && key.length() > 0 && caches != null) ? caches.get(key) : null;
    }

    /**
     * Saves the active map under currentFileName only when it is dirty. An empty currentFileName
     * makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Always saves the active map, under whatever file name is passed, even one other than
     * currentFileName.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    // File to load once the running save has finished
    private String queuedFileName = "";

    /**
     * Ignores empty names and the name already loading. The loader is started with plain
     * startService, not as a foreground service, and its outcome arrives later in
     * AudioCacheLoaderReceiver. Clearing a matching queued name stops the same file from being
     * loaded a second time once a save ends.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(loader);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * All three saver outcomes share the same bookkeeping: a result counts only when it matches
     * savingFileName, which then frees the save slot and starts any queued load. Only SAVED stamps
     * lastSaveTime and is rebroadcast as this service's BROADCAST_SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixbeto.faresabadquranmp3full.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String targetKey = intent.getStringExtra(EXTRA_FILENAME);
                if (targetKey != null && targetKey.equals(savingFileName)) {
                    // Stamped when the report arrives, so every change stamped earlier counts as
                    // saved. Example: a change at 1050 and the SAVED report at 1100 give 1050 >
                    // 1100, which is false, so the map reads as clean.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, targetKey);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixbeto.faresabadquranmp3full.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String targetKey = intent.getStringExtra(EXTRA_FILENAME);
                if (targetKey != null && targetKey.equals(savingFileName)) {
                    // Passes the cancel on to listeners under this service's own CANCELLED action,
                    // keyed by file name.
                    broadcastCancelled(targetKey);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixbeto.faresabadquranmp3full.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String targetKey = intent.getStringExtra(EXTRA_FILENAME);
                if (targetKey != null && targetKey.equals(savingFileName)) {
                    // Sends the generic ERROR broadcast, with an empty file extra and no message.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Strict comparison. Both times start at 0, so a new service is clean until its first change.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles two kinds of load. Normal loads replace the active map once its file has been read.
     * "Merge and delete" loads fold another file's map into the active map and then remove that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixbeto.faresabadquranmp3full.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // there may be both normal and "merge and delete" loads at a time
                String targetKey = intent.getStringExtra(EXTRA_FILENAME);
                if (targetKey != null && targetKey.length() > 0 ) {
                    // The flag travels with the loader's result, so the receiver can tell which
                    // kind of load finished.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                            false);
                    // A merge never targets the current file itself. It works on the map stored
                    // under targetKey in the static caches and does nothing if that map is
                    // missing.
                    if (mergeAndDelete) {
                        if (targetKey != null && targetKey.length() > 0 && !targetKey
                                .equals(currentFileName)) {

                            AudioCacheMap cache = getCache(targetKey);
                            if (cache != null) {

                                // attach the loaded map and merge the current one into it
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = cacheStatusListener;
                                // The current map is merged into the loaded one, and the loaded
                                // map then becomes active. So the loaded map is the base and the
                                // current items are added into it. Merging is skipped when both
                                // are the same object.
                                if (cache != cacheMap && cacheMap != null)
                                    cache.mergeFrom(cacheMap);
                                cacheMap = cache;
                                // The merged map is stored under the current name, so later saves
                                // and switchCache calls find it there.
                                putCache(currentFileName, cacheMap);

                                // the merged file is no longer needed
                                File pathFile = getFileStreamPath(targetKey);
                                String filePath = pathFile.getAbsolutePath();
                                if (pathFile.exists()) {
                                    FileDeleter deleter =
                                            new FileDeleter(new FileDeleter.DeleteResultListener() {
                                                @Override
                                                public void onDeleteResult(boolean success) {
                                                }
                                            });
                                    deleter.execute(filePath);
                                }
                                // The merged file is recorded as not found and dropped from the
                                // static caches. After this, only the entry under the current name
                                // refers to its contents.
                                markNotFound(AudioCacheService.this, targetKey);

                                if (targetKey != null && targetKey.length() > 0 && caches != null)
                                    caches.remove(targetKey);

                                // Marks the merged map dirty, so the next saveIfChanged writes it
                                // out under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(targetKey);
                            }
                        }
                    } else {
                        // Accepted only when the file is still current. If the user switched files
                        // during the load, the result is dropped here.
                        if (targetKey.equals(currentFileName)) {
                            // Because the loaded map now sits in the static caches, switchCache
                            // finds it. When it differs from the active map, switchCache merges
                            // the active map into it, so items added during the load survive.
                            // Example: loading "a" starts from an empty placeholder; if the
                            // loader's map replaced it under "a", that map becomes active with the
                            // placeholder's items added.
                            switchCache(targetKey, true);
                            if (targetKey.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Marked dirty so that the combined map gets saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(targetKey);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixbeto.faresabadquranmp3full.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String targetKey = intent.getStringExtra(EXTRA_FILENAME);
                if (targetKey != null && targetKey.equals(loadingFileName)) {
                    broadcastCancelled(targetKey);
                    loadingFileName = "";
                }
            } else if ("com.ixbeto.faresabadquranmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String targetKey = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, targetKey);
                } else {
                    if (targetKey != null && targetKey.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixbeto.faresabadquranmp3full.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String targetKey = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (targetKey != null && targetKey.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Every download broadcast carries the cache file name it was started for. A broadcast for
     * another file is still applied to the active map when that map holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Set to 1 only in the DOWNLOADED branch, where it decides whether that download gives
            // back one unit of activeDownloadCount.
            int decrement = 0;

            String action = intent.getAction();
            String targetKey = intent.getStringExtra("com.ixbeto.faresabadquranmp3full.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (targetKey != null && targetKey.equals(currentFileName));
            // Sets the DOWNLOADING status, adds the URL to the pending set, and rebroadcasts under
            // this service's action with the source URL and target path.
            if ("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // in all cases, add pending download to manage notification
                    addPending(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, filePath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The flag is set before the status, so a listener woken by the status change
                    // already sees the item flagged.
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // handle auto play if this was flagged with auto play
                        boolean autoPlay = intent.getBooleanExtra("com.ixbeto.faresabadquranmp3full.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixbeto.faresabadquranmp3full.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled throws CanceledException,
                                    // which is ignored, so autoplay silently does nothing.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // if targetKey is the current file or the download is pending (not yet complete)
                        if (isCurrent || isPending(fromUri)) {
                            decrement = 1;
                        }

                        // always remove, even if this item is not pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, filePath);

                        // Example: two downloads started gives a count of 2. The first DOWNLOADED
                        // leaves 1 and the notification stays. The second leaves 0, so a dirty map
                        // is saved and stopForeground(true) removes the notification.
                        if (decrement > 0) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads that belong to another cache file are handed to AudioCacheUpdater,
                    // which updates that file. This happens even when the active map also holds
                    // the URL.
                    if (!isCurrent) {
                        // update the cache file the download belongs to
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (targetKey != null && targetKey.length() > 0 && filePath != null && filePath.length() > 0 &&
                                fromUri != null && fromUri.length() > 0) {
                            Intent updaterIntent = new Intent("com.ixbeto.faresabadquranmp3full.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater receives all of the downloader's extras, including
                                // the autoplay flag and its PendingIntent. The three extras that
                                // follow set the file name, the URL and the path explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixbeto.faresabadquranmp3full.extra.AUDIO_CACHE_FILENAME", targetKey);
                            updaterIntent.putExtra("com.ixbeto.faresabadquranmp3full.extra.KEY", fromUri); // from url
                            updaterIntent.putExtra("com.ixbeto.faresabadquranmp3full.extra.PATH", filePath); // to path

                            // Started as a foreground service through ContextCompat. Its SAVED,
                            // CANCELLED or ERROR result comes back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress only updates the shared notification and sends no broadcast.
            if ("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.ixbeto.faresabadquranmp3full.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixbeto.faresabadquranmp3full.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                    // show only the file name part of the path
                    String fileName = "";
                    if (filePath != null) {
                        fileName = filePath;
                        int i = fileName.lastIndexOf('/');
                        if (i < 0) {
                            i = fileName.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            i++;
                            fileName = fileName.substring(i);
                        }
                    }

                    // The third argument, false, makes the bar determinate, with totalBytes as the
                    // maximum and progressBytes as the current value.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posted under the foreground notification's id, so it replaces that
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Sets the CANCELLED status and sends no broadcast of its own. A unit of the counter
            // is released only for the current file or a pending URL.
            if ("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A specific message is passed on when the downloader supplied one. Otherwise the
            // generic error with an empty file is sent.
            if ("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent primaryErrorIntent = new Intent();
                        primaryErrorIntent.setAction(BROADCAST_ERROR);
                        primaryErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        primaryErrorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        localBroadcastManager.sendBroadcast(primaryErrorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The channel id must match the "audio_cache" channel created in onCreate. setOnlyAlertOnce
     * stops repeated progress updates from alerting again. The builder is shared, so the text from
     * the last progress update remains until startDownload resets it to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Backed by an ArraySet, so a URL added twice, for example by startDownload and again by its
     * DOWNLOADING broadcast, is stored only once.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    // This does not set dirty;
    @SuppressWarnings("SameParameterValue")
    void switchCache(String key, boolean create) {

        AudioCacheMap newCache = getCache(key);
        if (newCache == null) {
            // no map is cached for this file yet: attach an empty one and request the file
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            putCache(key, cacheMap);
            loadCache(key);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = cacheStatusListener;
            // When create is true, the old active map's items are carried into the new one. The
            // single call here passes true.
            if (create && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }

        currentFileName = key;
    }

    /**
     * Returns true when the URL is already pending, when the file is already cached and present,
     * or when the download has been handed on. Returns false for a missing map, an empty URL, or
     * no network. The pending check comes first and is null-safe, so repeated requests for the
     * same URL start nothing.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent
            intent) {
        if (isPending(url))
            return true;

        if (cacheMap == null || url == null || url.length() == 0) {
            return false;
        }

        // A cached entry whose file has been deleted from disk is downloaded again.
        if (!overwrite && cacheMap.isCached(url)) {
            String existingFilePath = cacheMap.getItemPath(url);
            File cachedFile = new File(existingFilePath);
            if (cachedFile.exists()) {
                // already in cache, and the file exists
                cacheMap.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, existingFilePath);
                return true;
            }
        }

        // Network availability is checked only once the download is actually needed, so cached
        // files are still served while offline.
        if (ConnectivityChecker.isNetworkAvailable()) {
            cacheMap.setStatus(url, CacheItem.Status.QUEUED);

            // Makes sure the map's directory exists before the downloader writes into it.
            new File(cacheMap.getDirectory()).mkdirs();
            // The temp path is recorded on the item before the item path is read for the
            // downloader's target.
            String filePath = cacheMap.createTempPath(url);
            cacheMap.setTempPath(url, filePath);
            Intent primaryDownloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            primaryDownloadIntent.putExtra(EXTRA_FROM_URI, url);
            primaryDownloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(url));
            primaryDownloadIntent.putExtra("com.ixbeto.faresabadquranmp3full.extra.ACCEPT_HEADER", "audio/*");
            primaryDownloadIntent.putExtra("com.ixbeto.faresabadquranmp3full.extra.AUTOPLAY", autoPlay);
            // The download carries the file name that was current when it started. Its results can
            // then be matched to that file even if the user switches in the meantime.
            primaryDownloadIntent.putExtra("com.ixbeto.faresabadquranmp3full.extra.AUDIO_CACHE_FILENAME", currentFileName);
            primaryDownloadIntent.putExtra("com.ixbeto.faresabadquranmp3full.extra.TIMESTAMP", System.currentTimeMillis());
            if (intent != null)
                primaryDownloadIntent.putExtra("com.ixbeto.faresabadquranmp3full.extra.AUTOPLAY_INTENT", intent);
            primaryDownloadIntent.putExtra("com.ixbeto.faresabadquranmp3full.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();

            // reject html pages returned instead of audio
            unacceptableTypes.add("text/html");
            primaryDownloadIntent.putStringArrayListExtra("com.ixbeto.faresabadquranmp3full.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableTypes);
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The counter is raised only for a download that is handed on, so each raise is taken
            // back by that download's DOWNLOADED, CANCELLED or ERROR broadcast, or updater result.
            startForegroundNotification(notification);
            // Started only after the service is already in the foreground. The URL is marked
            // pending once the downloader has been asked to start.
            startService(primaryDownloadIntent);
            addPending(url);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. Creating this one once here
        // lets every notification the builder makes use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY placeholder with a new map, and always attaches this
        // service's status listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixbeto.faresabadquranmp3full.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixbeto.faresabadquranmp3full.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixbeto.faresabadquranmp3full.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Sets the guard to empty rather than null, so comparisons against it match no
                // key.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixbeto.faresabadquranmp3full.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixbeto.faresabadquranmp3full.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixbeto.faresabadquranmp3full.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixbeto.faresabadquranmp3full.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixbeto.faresabadquranmp3full.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixbeto.faresabadquranmp3full.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixbeto.faresabadquranmp3full.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Results of the AudioCacheUpdater runs started for downloads of non-current files. The KEY
     * extra is the download URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixbeto.faresabadquranmp3full.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String targetFile = intent.getStringExtra("com.ixbeto.faresabadquranmp3full.extra.KEY");
                if (targetFile != null && targetFile.length() > 0 ) {
                    String filePath = intent.getStringExtra("com.ixbeto.faresabadquranmp3full.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.ixbeto.faresabadquranmp3full.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixbeto.faresabadquranmp3full.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // if targetFile is pending (not yet complete) finish the download
                    if (isPending(targetFile)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(targetFile);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(targetFile, filePath);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(targetFile, filePath);
                    }
                }
            }
            else if ("com.ixbeto.faresabadquranmp3full.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String targetFile = intent.getStringExtra("com.ixbeto.faresabadquranmp3full.extra.KEY");
                // Releases the pending URL and the counter and sends no broadcast. A URL that is
                // not pending is ignored.
                if (targetFile != null && targetFile.length() > 0 && isPending(targetFile)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(targetFile);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ixbeto.faresabadquranmp3full.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String targetFile = intent.getStringExtra("com.ixbeto.faresabadquranmp3full.extra.KEY");
                // Handled the same way as a cancel: the pending URL and the counter are released
                // and no error is broadcast.
                if (targetFile != null && targetFile.length() > 0 && isPending(targetFile)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(targetFile);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        // detach the listeners from the map, it may outlive this service in the static caches
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    /**
     * START_NOT_STICKY keeps the system from restarting the service after it is killed, so it is
     * never called again with a null intent. Each action reads its own extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals(Action.START)) {

            // nothing to do

        } else if (action.equals(Action.SAVE_CACHE)) {
            String targetFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((targetFileName == null || targetFileName.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0)
                targetFileName = currentFileName;

            // With EXTRA_ONLY_IF_CHANGED false the map is always saved. With it true, the save
            // happens only if something changed after the last SAVED report.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangesSinceSave()) {
                saveCache(targetFileName);
            }
        } else if (action.equals(Action.LOAD_CACHE)) {
            String targetFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((targetFileName == null || targetFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                targetFileName = currentFileName;
            loadCache(targetFileName);
        } else if (action.equals(Action.SET_ITEM)) {

            // not handled

        } else if (action.equals(Action.DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.ixbeto.faresabadquranmp3full.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixbeto.faresabadquranmp3full.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixbeto.faresabadquranmp3full.extra.AUTOPLAY_INTENT");
            // The result of startDownload is not reported back through this path.
            startDownload(uri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals(Action.DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }

        return START_NOT_STICKY;
    }


    /**
     * Returns false when there is no map, the key is empty, there is no network, or the item is
     * not cached. When the file exists it is deleted asynchronously, and the item's flag and
     * status are reset only if the deletion succeeds. A missing file resets them at once without a
     * DELETED broadcast. An empty path returns true and changes nothing.
     */
    public final boolean deleteItem(String key) {
        if (cacheMap == null)
            return false;
        if (key == null || key.length() == 0)
            return false;
        if (!ConnectivityChecker.isNetworkAvailable())
            return false;
        if (!cacheMap.isCached(key)) {
            return false;
        }

        String path = cacheMap.getItemPath(key);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean didDelete) {
                        if (didDelete) {
                            cacheMap.setFlag(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
            } else {
                cacheMap.setFlag(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * This and the accessors below fall back to empty values, or do nothing, once onDestroy has
     * set cacheMap to null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        }
        return "";
    }

    public final String getTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        }
        return "";
    }

    public final void setItemProgress(String key, int prog) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, prog);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgressStatus(String key, int prog, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, prog, status);
        }
    }

    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, value);
        }
    }

    /**
     * Same as startDownload without overwrite, autoplay or a PendingIntent.
     */
    public final boolean enqueueDownload(String url) {
        return startDownload(url,false, false,null);
    }

    /**
     * Every broadcast from this service adds CATEGORY_DEFAULT, so a receiver's IntentFilter must
     * list that category to match.
     */
    void broadcastDownloaded(String fromUri, String filePath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, fromUri);
        alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    void broadcastDeleted(String key, String filePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, key);
        deletedIntent.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Carries both the message and the key, which lets listeners tell which item failed.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        errorIntent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The generic error carries an empty file extra and no message.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE,"");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastLoaded(String targetFileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, targetFileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Null-safe for both a null key and an empty pending set.
     */
    boolean isPending(String key) {
        return (key != null && pendingDownloads != null && pendingDownloads.contains(key));
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * These are the actions this service broadcasts to its own listeners. They are separate from
     * the FileDownloader, AudioCacheSaver and AudioCacheLoader actions that it receives.
     */
    public static final String BROADCAST_SAVED = "com.ixbeto.faresabadquranmp3full.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.ixbeto.faresabadquranmp3full.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.ixbeto.faresabadquranmp3full.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.ixbeto.faresabadquranmp3full.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.ixbeto.faresabadquranmp3full.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.ixbeto.faresabadquranmp3full.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "com.ixbeto.faresabadquranmp3full.AudioCache.broadcast.LOADED";

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are accepted, but only SAVE_CACHE,
     * LOAD_CACHE, DOWNLOAD and DELETE do any work.
     */
    protected static interface Action {
        public static final String PREFIX = "com.ixbeto.faresabadquranmp3full.AudioCache.action.";
        public static final String SAVE_CACHE = PREFIX + "SAVE_CACHE";
        public static final String LOAD_CACHE = PREFIX + "LOAD_CACHE";
        public static final String START = PREFIX + "START";
        public static final String SET_ITEM = PREFIX + "SET_ITEM";
        public static final String DOWNLOAD = PREFIX + "DOWNLOAD";

        // DELETE triggers BROADCAST_DELETED
        public static final String DELETE = PREFIX + "DELETE";
    }

    public static final String BROADCAST_STATUS_CHANGE = "com.ixbeto.faresabadquranmp3full.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS = "com.ixbeto.faresabadquranmp3full.extra.STATUS";

    // also the name of the shared preferences file
    private static final String TAG = "AudioCacheService";
    public static final String EXTRA_FROM_URI = "com.ixbeto.faresabadquranmp3full.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixbeto.faresabadquranmp3full.extra.TO_PATH";

    public static final String EXTRA_FILENAME = "com.ixbeto.faresabadquranmp3full.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ixbeto.faresabadquranmp3full.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixbeto.faresabadquranmp3full.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.ixbeto.faresabadquranmp3full.extra.FILE";
    /**
     * When true on a loader result, the file was loaded to be folded into the current map and then
     * deleted, rather than to replace it.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.ixbeto.faresabadquranmp3full.extra.MERGE_AND_DELETE";

    /**
     * The capacity of every AudioCacheMap that this service and the cache file services create.
     */
    static int getDefaultCapacity() { return 1024; }

}
