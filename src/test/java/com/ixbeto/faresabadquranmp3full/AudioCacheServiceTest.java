/*
 * Tests the audio cache service against a local HTTP server. Each download goes through
 * enqueueDownload, then the service it starts is run by hand, and the test waits on the broadcasts
 * recorded along the way. Other tests cover deleting an entry, saving and loading a named cache
 * map, merging another map file through AudioCacheLoader, recording a download in a map that is
 * not the current one, and evicting entries once a map is over capacity. The service's static
 * caches field is reset before each test. Each test binds a fresh service, which tearDown destroys
 * along with the server.
 */
package com.ixbeto.faresabadquranmp3full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body the server returns; the tests compare the cached file with it byte for byte, and
     * its length is the expected maximum of the progress notification.
     */
    private static final byte[] AUDIO = "ID3 some audio".getBytes();
    /**
     * Prefix of the service's extra keys; tests append names such as FROM_URI or TO_PATH to it.
     */
    private static final String EXTRA = "com.ixbeto.faresabadquranmp3full.extra.";

    private HttpServer server;
    private List<Intent> broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Clears the static map of caches so that no map loaded or stored by an earlier test is
        // seen by this one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // The null argument is where FileDownloaderTest passes its gate latch, so this server's
        // replies are not held back.
        server = TestSupport.serve("audio/mpeg", AUDIO, null);
        // Records every status broadcast the service can send. Helpers clear the list before the
        // step whose broadcasts they check.
        broadcasts = TestSupport.record(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR);
        service = bindNewService();
    }

    @After
    public void tearDown() {
        // savedMapLoadsBack replaces controller with a new one, so this always destroys the most
        // recently created service.
        controller.destroy();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bindNewService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service is created and bound but never started here; the cast is unchecked because
        // the binder's type argument is erased at runtime.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private String download(String path) throws Exception {
        // Clears old broadcasts first so that statuses() reports only this download. The service
        // started by enqueueDownload does not run until runNextStartedService is called, and the
        // helper returns only after DOWNLOADED arrives.
        String url = TestSupport.url(server, path);
        broadcasts.clear();
        assertTrue(service.enqueueDownload(url));
        TestSupport.runNextStartedService();
        TestSupport.await(broadcasts, AudioCacheService.BROADCAST_DOWNLOADED);
        return url;
    }

    /** The current map is main.cache, which has no file yet. */
    private void switchToMainCache() throws Exception {
        // With no file for main.cache yet, the switch ends in BROADCAST_ERROR. The helper waits
        // for that error and then clears it so later assertions do not see it.
        service.switchCache("main.cache", false);
        TestSupport.runNextStartedService();
        TestSupport.await(broadcasts, AudioCacheService.BROADCAST_ERROR);
        broadcasts.clear();
    }

    private List<String> statuses() {
        // Keeps only the EXTRA_STATUS values of status-change broadcasts, in the order they
        // arrived; broadcasts with other actions are skipped.
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    @Test
    public void cachesADownloadedUrl() throws Exception {
        // At every progress broadcast the receiver copies the current download notification, so
        // the test can inspect its progress maximum later.
        final NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> progress = new ArrayList<>();
        IntentFilter progressBroadcasts = new IntentFilter("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.PROGRESS");
        // The filter needs CATEGORY_DEFAULT to match progress intents that carry that category.
        progressBroadcasts.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(TestSupport.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressBroadcasts);

        String url = download("/1.mp3");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(service.isCached(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        // The first progress notification already has the full byte count as its maximum.
        assertEquals(AUDIO.length, shadowOf(progress.get(0)).getMax());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A URL that is already cached is answered with ALREADY_IN_CACHE, which carries the URL,
        // and no download runs.
        assertTrue(service.enqueueDownload(url));
        assertEquals(url, TestSupport.await(broadcasts, AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA + "FROM_URI"));
        // A request that needs no download doesn't hold the foreground: the next download ends it.
        download("/2.mp3");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadNeedsANetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, enqueueDownload refuses the request: it returns false, shows
        // no foreground notification and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(TestSupport.url(server, "/1.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("/1.mp3");
        File file = new File(service.getItemPath(url));
        // Unlike save, delete is handled inside the start command itself, so no started service
        // has to be run before waiting.
        controller.withIntent(new Intent(AudioCacheService.Action.DELETE).putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        // DELETED reports the path of the removed file, and the entry is also gone from the map.
        assertEquals(file.getPath(), TestSupport.await(broadcasts, AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedMapLoadsBack() throws Exception {
        switchToMainCache();
        // Adds an entry that is flagged and marked DOWNLOADED without any real file, which is
        // enough for it to count as cached.
        service.setItemFlag("http://example.invalid/1.mp3", true);
        service.setItemStatus("http://example.invalid/1.mp3", CacheItem.Status.DOWNLOADED);
        // Saving runs in a started service; SAVED names the file that was written.
        controller.withIntent(new Intent(AudioCacheService.Action.SAVE_CACHE)).startCommand(0, 2);
        TestSupport.runNextStartedService();
        assertEquals("main.cache", TestSupport.await(broadcasts, AudioCacheService.BROADCAST_SAVED).getStringExtra(EXTRA + "FILENAME"));

        // Destroys the service and drops the in-memory map, so the new service can only get the
        // entry back by reading main.cache from disk. This time the switch ends in LOADED instead
        // of ERROR.
        controller.destroy();
        AudioCacheService.putCache("main.cache", null);
        service = bindNewService();
        service.switchCache("main.cache", false);
        TestSupport.runNextStartedService();
        TestSupport.await(broadcasts, AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.isCached("http://example.invalid/1.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://example.invalid/1.mp3").status);
    }

    @Test
    public void mergeAndDeleteLoadFoldsAnotherFilesMapIn() throws Exception {
        // A separate map with the default capacity and no delete callback is written to the app's
        // private files as other.cache. It flags other.mp3 and holds shared.mp3 unflagged.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        other.setFlag("http://example.invalid/other.mp3", true);
        other.setFlag("http://example.invalid/shared.mp3", false);
        try (OutputStream out = TestSupport.app().openFileOutput("other.cache", 0)) {
            other.writeTo(out);
        }
        switchToMainCache();
        // The current map flags shared.mp3, so the merge must keep this value over the other
        // file's unflagged one.
        service.setItemFlag("http://example.invalid/shared.mp3", true);

        // Starts AudioCacheLoader directly with merge-and-delete set; LOADED names the source
        // file.
        Intent merge = new Intent(TestSupport.app(), AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "other.cache")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        assertEquals("other.cache", TestSupport.await(broadcasts, AudioCacheService.BROADCAST_LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://example.invalid/other.mp3"));
        // the current map's items win over the other file's
        assertTrue(service.isCached("http://example.invalid/shared.mp3"));
        // The source file is deleted some time after the merge. The loop idles the main looper and
        // sleeps 5 ms per pass, for at most 200 passes (about one second), before checking.
        for (int i = 0; i < 200 && TestSupport.app().getFileStreamPath("other.cache").exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse(TestSupport.app().getFileStreamPath("other.cache").exists());
        // After the merge, no map is registered under the deleted file's name.
        assertNull(AudioCacheService.getCache("other.cache"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInItsMap() throws Exception {
        switchToMainCache();
        // A DOWNLOADED broadcast tagged for old.cache while main.cache is current. Idling the main
        // looper delivers it, and the started service then writes the entry into old.cache.
        LocalBroadcastManager.getInstance(TestSupport.app()).sendBroadcast(
                new Intent("com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.DOWNLOADED")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "old.cache")
                        .putExtra(EXTRA + "FROM_URI", "http://example.invalid/3.mp3")
                        .putExtra(EXTRA + "TO_PATH", "/audio/3.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.runNextStartedService();
        assertEquals("/audio/3.mp3", TestSupport.await(broadcasts, AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH"));

        // Reading old.cache back shows the entry and its path are stored there, while the current
        // map never received it.
        AudioCacheMap stored = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (FileInputStream in = TestSupport.app().openFileInput("old.cache")) {
            stored.readFrom(in);
        }
        assertTrue(stored.isCached("http://example.invalid/3.mp3"));
        assertEquals("/audio/3.mp3", stored.getItemPath("http://example.invalid/3.mp3"));
        assertFalse(service.hasItem("http://example.invalid/3.mp3"));
    }

    @Test
    public void pastItsCapacityTheMapDeletesTheOldestFile() throws Exception {
        // A map of capacity 1 that uses the service's own delete callback. Flagging "missing"
        // makes two flagged entries, so "oldest" is evicted: its file is deleted and DELETED is
        // broadcast.
        AudioCacheMap map = new AudioCacheMap(1, ReflectionHelpers.getField(service, "deleteCallback"));
        File oldest = new File(TestSupport.app().getCacheDir(), "oldest.mp3");
        new FileOutputStream(oldest).close();
        map.setTempPath("oldest", oldest.getPath());
        map.setFlag("oldest", true);
        map.setTempPath("missing", "/missing/file.mp3");
        map.setFlag("missing", true);
        assertEquals(oldest.getPath(), TestSupport.await(broadcasts, AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(oldest.exists());
        assertFalse(map.hasItem("oldest"));

        // Flagging "newest" evicts "missing", whose file does not exist, so the callback
        // broadcasts an ERROR with the unable_to_delete_file message for that path.
        map.setFlag("newest", true);
        assertEquals(TestSupport.app().getString(R.string.unable_to_delete_file, "/missing/file.mp3"),
                TestSupport.await(broadcasts, AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }
}
