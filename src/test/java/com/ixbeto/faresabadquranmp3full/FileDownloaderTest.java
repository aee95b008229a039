/*
 * Tests FileDownloader against two local HTTP servers: one serves a 3 MiB audio body, the other an
 * HTML page whose reply waits on a latch. Each test starts the service with FROM_URI and TO_PATH
 * extras and checks the recorded broadcasts by their action suffix. Cases covered are a full
 * download with progress, a directory as target, keeping an existing file, missing parameters,
 * HTTP errors, a refused MIME type and cancelling a download that is running. tearDown opens the
 * latch so that a reply still held back is released before the servers stop.
 */
package com.ixbeto.faresabadquranmp3full;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String BROADCAST = "com.ixbeto.faresabadquranmp3full.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ixbeto.faresabadquranmp3full.extra.";
    /**
     * At 3 MiB the download is large enough to report PROGRESS twice before DOWNLOADED.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024];

    /**
     * The page server holds its reply until this latch counts down. The cancel test depends on
     * this to keep a download running while the cancel request arrives.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer audioServer;
    private HttpServer pageServer;
    private List<Intent> broadcasts;
    private File target;
    private ServiceController<FileDownloader> downloader;

    @Before
    public void setUp() throws Exception {
        // Filling the array again on every run gives the same content each time.
        Arrays.fill(AUDIO, (byte) 7);
        audioServer = TestSupport.serve("audio/mpeg", AUDIO, null);
        pageServer = TestSupport.serve("text/html; charset=utf-8", "<html/>".getBytes("UTF-8"), gate);
        broadcasts = TestSupport.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
        // The default target is a.mp3 in the app's cache directory. Tests that check failures
        // assert that this file is never created.
        target = new File(TestSupport.app().getCacheDir(), "a.mp3");
        downloader = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        gate.countDown();
        audioServer.stop(0);
        pageServer.stop(0);
    }

    private Intent request(String url) {
        return new Intent(TestSupport.app(), FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", target.getPath());
    }

    private void start(Intent intent) {
        // A fresh intent goes through the same created service each time, so a later command (such
        // as CANCEL) reaches the service that is already downloading.
        downloader.withIntent(intent).startCommand(0, 1);
    }

    private List<String> actions() {
        // Strips the broadcast prefix so that sequences can be compared as short names such as
        // DOWNLOADING.
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    @Test
    public void downloadsAUrlToAFile() throws Exception {
        start(request(TestSupport.url(audioServer, "/a.mp3")));
        Intent downloaded = TestSupport.await(broadcasts, BROADCAST + "DOWNLOADED");
        assertEquals(target.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        // A PROGRESS broadcast carries TOTAL_BYTES equal to the whole body length.
        assertEquals((long) AUDIO.length, TestSupport.await(broadcasts, BROADCAST + "PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    @Test
    public void namesTheFileAfterTheUrlInADirectoryTarget() {
        // When TO_PATH is a directory, the file takes the last segment of the URL as its name:
        // /b.mp3 becomes b.mp3 in that directory.
        start(request(TestSupport.url(audioServer, "/b.mp3")).putExtra(EXTRA + "TO_PATH", target.getParent()));
        assertEquals(new File(target.getParent(), "b.mp3").getPath(),
                TestSupport.await(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        // With OVERWRITE false, the existing one-byte file is kept, yet DOWNLOADED is still
        // broadcast.
        Files.write(target.toPath(), new byte[] {1});
        start(request(TestSupport.url(audioServer, "/a.mp3")).putExtra(EXTRA + "OVERWRITE", false));
        TestSupport.await(broadcasts, BROADCAST + "DOWNLOADED");
        assertEquals(1, target.length());
    }

    @Test
    public void reportsMissingParametersAndHttpErrors() {
        // An intent with neither FROM_URI nor TO_PATH is answered with the
        // error_invalid_parameters message.
        start(new Intent(TestSupport.app(), FileDownloader.class));
        assertEquals(TestSupport.app().getString(R.string.error_invalid_parameters),
                TestSupport.await(broadcasts, BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        broadcasts.clear();
        // A path the server does not serve gives an error message that contains the 404 status,
        // and no file is written.
        start(request(TestSupport.url(audioServer, "/missing")));
        assertTrue(TestSupport.await(broadcasts, BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(target.exists());
    }

    @Test
    public void refusesAnUnacceptableMimeType() {
        // The latch is opened first so the page replies at once; its text/html type is on the
        // refused list, so the download ends in an error that names the type.
        gate.countDown();
        start(request(TestSupport.url(pageServer, "/a.mp3"))
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        assertTrue(TestSupport.await(broadcasts, BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(target.exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        String url = TestSupport.url(pageServer, "/a.mp3");
        // Because the latch stays closed, the download blocks after DOWNLOADING. The CANCEL intent
        // names the same URL, and no CANCELLED is reported until the blocked read continues.
        start(request(url));
        TestSupport.await(broadcasts, BROADCAST + "DOWNLOADING");
        downloader.withIntent(new Intent("com.ixbeto.faresabadquranmp3full.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        assertFalse(actions().contains("CANCELLED"));
        gate.countDown();
        // the running download reports it once, when its next block is read
        assertEquals(url, TestSupport.await(broadcasts, BROADCAST + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(actions().contains("DOWNLOADED"));
        // A cancelled download leaves no partial file at the target.
        assertFalse(target.exists());
    }
}
