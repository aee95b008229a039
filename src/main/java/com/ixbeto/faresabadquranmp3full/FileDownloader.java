package com.ixbeto.faresabadquranmp3full;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a URI and writes it to
 * file. The downloaded file path is broadcast on completion.
 *
 * <p>Broadcast actions:</p>
 * <ul>
 * <li>com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.PROGRESS</li>
 * <li>com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.CANCELLED</li>
 * <li>com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.DOWNLOADING</li>
 * <li>com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.ERROR</li>
 * <li>com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.DOWNLOADED</li>
 * </ul>
 *
 * @see IntentService
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ixbeto.faresabadquranmp3full.FileDownloader.action.CANCEL";

    private static final String ACTION_PROGRESS = "com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED = "com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_DOWNLOADING = "com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_ERROR = "com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.ERROR";
    private static final String ACTION_DOWNLOADED = "com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.DOWNLOADED";

    private static final String EXTRA_ERROR_MESSAGE = "com.ixbeto.faresabadquranmp3full.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.ixbeto.faresabadquranmp3full.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixbeto.faresabadquranmp3full.extra.TO_PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.ixbeto.faresabadquranmp3full.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ixbeto.faresabadquranmp3full.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.ixbeto.faresabadquranmp3full.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixbeto.faresabadquranmp3full.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.ixbeto.faresabadquranmp3full.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.ixbeto.faresabadquranmp3full.extra.TIMESTAMP";

    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;     //just in case cancellation is attempted from another thread
    private volatile String fromUri;        //just in case cancellation is attempted from another thread
    private volatile long timestamp;        //just in case cancellation is attempted from another thread
    ProgressBroadcaster progressBroadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the file that is referenced by the supplied Intent
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in volatile fields because onStartCommand runs on the main thread while this runs
        // on the worker thread, and cancel requests are matched against these values.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        String accept_header = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && path != null) {
            File result = downloadFile(fromUri, path, accept_header, unacceptable_mime_types, overwrite, intent);
            // Checked only after download returns. A cancelled run reports CANCELLED even if the
            // file finished.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                // A null result means an IOException already sent an ERROR broadcast, so nothing
                // more is sent.
                if (result != null) {
                    broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
                }
            }
        } else {
            // fromUri may be null here, and then the ERROR broadcast carries a null source.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returning the cancelled flag from publishProgress lets the downloader stop at its next
     * progress report. No PROGRESS broadcast is sent once cancelled is set.
     */
    final class ProgressBroadcaster implements UrlDownloader.ProgressListener {
        private String fromUri;
        private Intent sourceIntent;
        /**
         * Stays 0 until setTotalBytes is called, so early progress reports carry a total of 0.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean publishProgress(long progress) {
            if (!cancelled) {
                broadcastProgress(fromUri, progress, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total, but never below 2 MiB (2097152 bytes). A 100 MB file gives 5 MB,
            // and a 10 MB file gives 0.5 MB, raised to 2 MiB.
            return (int) Math.max(totalBytes * 0.05, 2097152);
        }
    }

    private File downloadFile(String from_uri, String path, String accept_header, Collection<String> unacceptable_mime_types, boolean overwrite, Intent sourceIntent) {
        File to_file = null;
        if (from_uri != null && path != null) {
            to_file = new File(path);
            // For a directory target, the file name is guessed from the uri and the file is placed
            // inside that directory.
            if (to_file.isDirectory()) {
                String fname = URLUtil.guessFileName(from_uri, null, null);
                if (fname == null) {
                    // Thrown rather than broadcast, so it leaves onHandleIntent and no ERROR is
                    // sent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                to_file = new File(to_file, fname);
            }

            if (!overwrite && to_file.exists()) {
                // Returns the existing file, so DOWNLOADED is broadcast with no DOWNLOADING before
                // it.
                return to_file;               //do not download, just pass the result of this work back
            }

            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,"Acme-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it whatever
                    // happens.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        // If the lock can't be taken, the download still goes ahead without it.
                        ex.printStackTrace();
                    }
                }
                String to_path = to_file.getAbsolutePath();
                broadcastDownloading(from_uri, to_path, sourceIntent);
                // Progress broadcasts use a copy of the source intent.
                progressBroadcaster = new ProgressBroadcaster(from_uri, new Intent(sourceIntent));
                UrlDownloader.download(from_uri,to_file,accept_header,unacceptable_mime_types,progressBroadcaster);
            } catch (IOException ex) {
                // Null tells onHandleIntent not to send DOWNLOADED for this run.
                to_file = null;
                ex.printStackTrace();
                broadcastError(from_uri, ex.getMessage(), sourceIntent);
            }
            finally {
                // Released only if held, since acquire may have failed.
                if (wifiLock!=null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return to_file;
    }

    /**
     * Broadcasts download in-progress status
     * @param from_uri the uri source
     * @param progress_bytes the current number of bytes downloaded
     * @param total_bytes the total number of bytes to download
     * @param sourceIntent the originating Intent for this download
     */
    private void broadcastProgress(String from_uri, long progress_bytes, long total_bytes, Intent sourceIntent) {
        Intent broadcastPacket = new Intent();
        broadcastPacket.setAction(ACTION_PROGRESS);
        broadcastPacket.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extra = sourceIntent.getExtras();
            if (extra != null) {
                // Caller extras go in first, so the status extras put below override any caller
                // value under the same keys.
                broadcastPacket.putExtras(extra);
            }
        }
        broadcastPacket.putExtra(EXTRA_FROM_URI, from_uri);
        broadcastPacket.putExtra(EXTRA_PROGRESS_BYTES, progress_bytes);
        broadcastPacket.putExtra(EXTRA_TOTAL_BYTES, total_bytes);
        broadcastManager.sendBroadcast(broadcastPacket);
    }

    /**
     * Broadcasts download cancellation status
     * @param from_uri the uri source
     * @param sourceIntent the originating Intent for this download
     */
    private void broadcastCancelled(String from_uri, Intent sourceIntent) {
        Intent broadcastPacket = new Intent();
        broadcastPacket.setAction(ACTION_CANCELLED);
        broadcastPacket.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extra = sourceIntent.getExtras();
            if (extra != null) {
                broadcastPacket.putExtras(extra);
            }
        }
        broadcastPacket.putExtra(EXTRA_FROM_URI, from_uri);
        broadcastManager.sendBroadcast(broadcastPacket);
    }

    /**
     * Broadcasts download initiation status
     * @param from_uri the uri source
     * @param to_path the local path to save the resulting file as
     * @param sourceIntent the originating Intent for this download
     */
    private void broadcastDownloading(String from_uri, String to_path, Intent sourceIntent) {
        Intent broadcastPacket = new Intent();
        broadcastPacket.setAction(ACTION_DOWNLOADING);
        broadcastPacket.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extra = sourceIntent.getExtras();
            if (extra != null) {
                broadcastPacket.putExtras(extra);
            }
        }
        broadcastPacket.putExtra(EXTRA_FROM_URI, from_uri);
        broadcastPacket.putExtra(EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(broadcastPacket);
    }

    /**
     * Broadcasts download error status
     * @param from_uri the uri source
     * @param error_msg the error text
     * @param sourceIntent the originating Intent for this download
     */
    private void broadcastError(String from_uri, String error_msg, Intent sourceIntent) {
        Intent broadcastPacket = new Intent();
        broadcastPacket.setAction(ACTION_ERROR);
        broadcastPacket.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extra = sourceIntent.getExtras();
            if (extra != null) {
                broadcastPacket.putExtras(extra);
            }
        }
        broadcastPacket.putExtra(EXTRA_FROM_URI, from_uri);
        broadcastPacket.putExtra(EXTRA_ERROR_MESSAGE, error_msg);
        broadcastManager.sendBroadcast(broadcastPacket);
    }

    /**
     * Broadcasts download completion status
     * @param from_uri the uri source
     * @param to_path the local path to save the resulting file as
     * @param sourceIntent the originating Intent for this download
     */
    private void broadcastDownloaded(String from_uri, String to_path, Intent sourceIntent) {
        Intent broadcastPacket = new Intent();
        broadcastPacket.setAction(ACTION_DOWNLOADED);
        broadcastPacket.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            Bundle extra = sourceIntent.getExtras();
            if (extra != null) {
                broadcastPacket.putExtras(extra);
            }
        }
        broadcastPacket.putExtra(EXTRA_FROM_URI, from_uri);
        broadcastPacket.putExtra(EXTRA_TO_PATH, to_path);
        broadcastManager.sendBroadcast(broadcastPacket);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a running download stops at its next progress report and
        // onHandleIntent reports it as cancelled.
        cancelled = true;
        if (progressBroadcaster != null) {
            progressBroadcaster.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * For receiving cancellation requests
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here on the main thread right away, since onHandleIntent
        // only runs after the current download ends.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean valid = true;
                // A timestamp of 0 on either side skips this check. With a current request at
                // 2000, a cancel stamped 1500 is ignored.
                if (ts != 0 && timestamp != 0) {
                    if (ts < timestamp) {
                        valid = false;  //the cancel request is marked for an older request with the same uri
                    }
                }
                // && binds tighter than ||, so a null uri cancels whatever is running without the
                // timestamp check. Otherwise the uri must be non-empty, match the current
                // download, and pass the timestamp check.
                if (uri == null || uri.length() > 0 && uri.equals(fromUri) && valid) {
                    cancelled = true;
                    if (progressBroadcaster != null) {
                        progressBroadcaster.cancelled = true;
                    }
                    // A download that has begun reports CANCELLED from onHandleIntent when it
                    // returns, so it is reported here only when none has begun.
                    if (fromUri == null) {
                        broadcastCancelled(fromUri, intent);
                    }
                    stopSelf();
                }
            }
        }
        // Cancel intents still go to super and are queued like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }
}
