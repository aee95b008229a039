/*
 * Tests the playlist manager service by starting it with actions and waiting for the broadcast
 * each action ends with. It also reads the status that the manager records. The static current
 * playlist is set before each test to a single-track playlist with an artist, and the manager's
 * results are read back from it. Tests cover saving, loading fresh, stale, missing and malformed
 * files, expanding from resource arrays (with and without saving), the expander on its own,
 * failures when there is no playlist or no file name, and cancelling. EXTRA uses a different
 * prefix from the action and broadcast names.
 */
package com.ixbeto.faresabadquranmp3full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA = "com.ixbeto.faresabadquranmp3full.PlaylistManager.extra.";

    private List<Intent> broadcasts;
    private ServiceController<Audioplayer_1591580565_a5a55263d8_PlaylistManager> manager;

    @Before
    public void setUp() {
        // The current playlist is static, so every test replaces it before running.
        broadcasts = TestSupport.record(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        manager = Robolectric.buildService(Audioplayer_1591580565_a5a55263d8_PlaylistManager.class).create();
        Playlist playlist = new Playlist("surahs", "Surahs");
        playlist.artist = "Reciter";
        playlist.tracks.add(new Playlist.Track("http://example.invalid/1.mp3", "One", null, "audio"));
        Audioplayer_1591580565_a5a55263d8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Intent request(String action) {
        // Holds the action and an explicit component; the data URI is null.
        return new Intent(PREFIX + "action." + action, null, TestSupport.app(), Audioplayer_1591580565_a5a55263d8_PlaylistManager.class);
    }

    private Intent run(Intent intent, String broadcast) {
        // All requests go to the same created service, so CANCEL still affects the requests that
        // follow it.
        manager.withIntent(intent).startCommand(0, 1);
        return TestSupport.await(broadcasts, broadcast);
    }

    private PlaylistStatus status() {
        // The status is read back through the manager from app storage, not from the broadcast.
        return Audioplayer_1591580565_a5a55263d8_PlaylistManager.readStatus(TestSupport.app());
    }

    private Intent expandRequest() {
        // Framework string arrays supply the files, titles, descriptions and track types; the
        // expanded playlist has one track per entry of the files array.
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
    }

    @Test
    public void savesTheCurrentPlaylist() {
        // The SAVED broadcast echoes the file name, the recorded status becomes SAVED, and the
        // file is not empty.
        assertEquals("list.json", run(request("SAVE").putExtra(EXTRA + "FILENAME", "list.json"), SAVED).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(TestSupport.app().getFileStreamPath("list.json").length() > 0);
    }

    @Test
    public void loadsASavedPlaylistAsFresh() throws Exception {
        // The playlist is saved directly and the current one cleared, so the LOADED result can
        // only have come from the file.
        new Playlist.PlaylistFile(Audioplayer_1591580565_a5a55263d8_PlaylistManager.getCurrentPlaylist()).save(TestSupport.app(), "list.json");
        Audioplayer_1591580565_a5a55263d8_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(Audioplayer_1591580565_a5a55263d8_PlaylistManager.loadIntent(TestSupport.app(), "list.json"), LOADED);
        assertEquals("surahs", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audioplayer_1591580565_a5a55263d8_PlaylistManager.getCurrentPlaylist();
        // Loading makes the same instance current for AudioService too, and a null description
        // stays null after the round trip.
        assertSame(playlist, AudioService.playlist);
        assertEquals("Reciter", playlist.artist);
        assertNull(playlist.description);
        assertEquals("http://example.invalid/1.mp3", playlist.tracks.get(0).file);
        assertEquals("audio", playlist.tracks.get(0).type);
    }

    @Test
    public void loadReportsAStaleFile() throws Exception {
        new Playlist.PlaylistFile(Audioplayer_1591580565_a5a55263d8_PlaylistManager.getCurrentPlaylist()).save(TestSupport.app(), "old.json");
        // A file last modified two days ago is not loaded; it is reported as STALE.
        TestSupport.app().getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);

        Intent notLoaded = run(request("LOAD").putExtra(EXTRA + "FILENAME", "old.json"), NOT_LOADED);
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReportsAMissingOrUnreadableFile() throws Exception {
        // A missing file reports NOT_FOUND, and a file that is not valid JSON reports
        // ERROR_LOADING.
        Intent notLoaded = run(Audioplayer_1591580565_a5a55263d8_PlaylistManager.loadIntent(TestSupport.app(), "none.json"), NOT_LOADED);
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        broadcasts.clear();
        try (FileOutputStream out = TestSupport.app().openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        notLoaded = run(Audioplayer_1591580565_a5a55263d8_PlaylistManager.loadIntent(TestSupport.app(), "bad.json"), NOT_LOADED);
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        // Expanding keeps the artist of the playlist it started from. With SAVE_AFTER_EXPANDING
        // set, EXPANDED is followed by SAVED and the file is written.
        Intent expanded = run(expandRequest().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"), EXPANDED);
        assertEquals("surahs", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1591580565_a5a55263d8_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        String[] files = TestSupport.app().getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[3], playlist.tracks.get(3).file);
        assertEquals("Reciter", playlist.artist);

        TestSupport.await(broadcasts, SAVED);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(TestSupport.app().getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expanderTakesArraysOfUnequalLengthAndBuildsNothingOnceCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        // Worked example: files {a,b}, titles {A}, no descriptions and types {x,y,z} give two
        // tracks, one per file. Track 0 has title A; track 1 has no title and type y. The third
        // type is not used.
        Playlist playlist = expander.expand(new String[] {"a", "b"}, new String[] {"A"}, new String[0], new String[] {"x", "y", "z"}).build();
        assertEquals("A", playlist.tracks.get(0).title);
        assertNull(playlist.tracks.get(1).title);
        assertEquals("y", playlist.tracks.get(1).type);

        // Once the expander is cancelled, build returns null.
        expander.cancel();
        assertNull(expander.build());
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylist() {
        // With no current playlist, expanding fails with ERROR_EXPANDING, and saving fails with
        // ERROR_SAVING, which is also recorded as the status.
        Audioplayer_1591580565_a5a55263d8_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING", run(expandRequest(), ERROR).getStringExtra(EXTRA + "STATUS"));

        broadcasts.clear();
        assertEquals("ERROR_SAVING", run(request("SAVE").putExtra(EXTRA + "FILENAME", "list.json"), ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void saveFailsWithoutAFileName() {
        // A save without a FILENAME extra fails with ERROR_SAVING even though a playlist is
        // present.
        assertEquals("ERROR_SAVING", run(request("SAVE"), ERROR).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        // CANCEL is sent before anything runs. Both the load and the expand that follow it report
        // cancellation, and CANCELLED_EXPANDING becomes the recorded status.
        manager.withIntent(request("CANCEL")).startCommand(0, 1);
        assertEquals("CANCELLED_LOADING", run(Audioplayer_1591580565_a5a55263d8_PlaylistManager.loadIntent(TestSupport.app(), "list.json"), ERROR)
                .getStringExtra(EXTRA + "STATUS"));

        broadcasts.clear();
        assertEquals("CANCELLED_EXPANDING", run(expandRequest(), ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
