/*
 * Thread-safe, size-bounded map from url to CacheItem, kept in access order so the least recently
 * read or written item is evicted first. Each insertion past capacity drops the eldest entry and,
 * if that item was cached, deletes its file on a background task, reporting through the volatile
 * DeleteCallback. Setters create a missing item on demand, and the status setters notify the
 * volatile StatusListener after releasing the lock. Whole maps move between instances and files by
 * copying under the lock, then merging or serializing outside it.
 */
package com.ixbeto.faresabadquranmp3full;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by url. It holds at most its capacity: past that, the least recently
 * used item is dropped and its file deleted.
 */
final class AudioCacheMap {

    /**
     * Hears how the delete of a dropped item's file went.
     */
    interface DeleteCallback {
        void onDeleted(String key, String filePath, boolean success);
    }

    /**
     * Capacity 0: any item put here is dropped at once, and its file is deleted if it was cached.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    /**
     * Guarded by this. Because of access order, a get also reorders the entries, so reads need the
     * lock too.
     */
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The access-order flag makes both get and put move an entry to the end. With capacity 2:
        // put a, put b, get a, put c drops b, not a.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this after the new entry is added, so a size of capacity plus one
                // means one entry must go.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String filePath = item.path;
        // An item that was never cached, or has no recorded path, has no file to delete; its entry
        // is dropped either way.
        if (item.cached && filePath.length() > 0) {
            new FileDeleter(success -> {
                // The callback is read when the delete finishes on the main thread, so a callback
                // set after the eviction still hears of it.
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(key, filePath, success);
                }
            }).execute(filePath);
        }
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The item, or null where there is none.
     */
    synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * Flags the item as cached or not; once cached, its file is the one that it was downloaded to.
     */
    synchronized void setFlag(String key, boolean cached) {
        // Creates the item if it is absent, and that insertion can itself evict the eldest item.
        CacheItem item = item(key);
        item.cached = cached;
        // Moves the download path into the cached path; an empty temp path keeps whatever path was
        // there.
        if (cached && (item.tempPath.length() > 0)) {
            item.path = item.tempPath;
        }
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Runs outside the lock, so other threads aren't blocked while the listener works.
        tellStatus(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setProgressStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        tellStatus(key, status);
    }

    /**
     * The cached file, or where the item is downloaded to while it isn't cached; "" for no item.
     */
    synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        // Example: an item still downloading returns its temp path, and a cached one returns its
        // final path.
        return (item == null) ? "" : (item.cached ? item.path : item.tempPath);
    }

    synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return (item == null) ? "" : item.tempPath;
    }

    synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    /**
     * A file in the cache directory for the url: its hash and the file name that it gives.
     */
    String createTempPath(String key) {
        // The url's hash in hex keeps apart urls that end in the same file name: a url ending in
        // track.mp3 gives a name of the form hex_track.mp3.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The folder that the audio is downloaded into, in the app's cache dir.
     */
    String getDirectory() {
        // Uses the process's application context, so no caller context is needed.
        return new File(ConnectivityChecker.applicationContext().getCacheDir(), "audio").getPath();
    }

    /**
     * Puts the other map's items in this one, in place of this one's under the same urls.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies the other map under its own lock, then puts the copy under this map's lock, so
        // the two locks are never held at once.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so a merge past capacity evicts items and deletes their
            // files as usual.
            items.putAll(copy);
        }
    }

    /**
     * Writes every item, as a serialized map of urls to items.
     */
    void writeTo(OutputStream out) throws IOException {
        Map<String, CacheItem> copy;
        synchronized (this) {
            // Serializes a snapshot outside the lock, so a slow stream doesn't block the map.
            copy = new LinkedHashMap<>(items);
        }
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(copy);
        // Flushed because ObjectOutputStream buffers its output and the caller closes only the
        // underlying stream.
        objects.flush();
    }

    /**
     * Adds the items that writeTo wrote.
     */
    @SuppressWarnings("unchecked")
    void readFrom(InputStream in) throws IOException {
        Map<String, CacheItem> read;
        try {
            read = (Map<String, CacheItem>) new ObjectInputStream(in).readObject();
        } catch (ClassNotFoundException | ClassCastException ex) {
            // A stream holding a different type of object is reported as an IOException, the same
            // as a damaged file.
            throw new IOException(ex);
        }
        synchronized (this) {
            items.putAll(read);
        }
    }

    /**
     * Every caller holds the lock. A missing key gets a fresh item, which may evict the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void tellStatus(String key, CacheItem.Status status) {
        // Read once, so a concurrent change of listener can't null the field between the check and
        // the call.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
