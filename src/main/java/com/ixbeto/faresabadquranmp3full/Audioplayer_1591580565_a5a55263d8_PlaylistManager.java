/*
 * Runs playlist work on a background worker thread: intents with load, expand, save or cancel
 * actions are handled one at a time in onHandleIntent, while cancel is also caught in
 * onStartCommand so it reaches a job already running. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the isXxx helpers without a service instance. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name. The loaded or expanded playlist lives
 * in a static field that expand and save read, so a successful load or a call to
 * setCurrentPlaylist must come first.
 */
package com.ixbeto.faresabadquranmp3full;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591580565_a5a55263d8_PlaylistManager extends IntentService {
	/**
	 * Callers can match the action and broadcast names below by this shared prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.";
	}

	/**
	 * Dispatched in onHandleIntent; CANCEL is also checked in onStartCommand before the intent is
	 * queued.
	 */
	private static final String ACTION_LOAD = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.action.CANCEL";

	/**
	 * Sent through the local broadcast manager only; ERROR carries the status name in
	 * EXTRA_STATUS, so receivers can tell a cancel from a failure.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ixbeto.faresabadquranmp3full.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; an intent without this
	 * extra gets one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixbeto.faresabadquranmp3full.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixbeto.faresabadquranmp3full.PlaylistManager.extra.STATUS";

	/**
	 * Resource ids of the string arrays read during expansion; missing extras default to 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ixbeto.faresabadquranmp3full.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixbeto.faresabadquranmp3full.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixbeto.faresabadquranmp3full.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixbeto.faresabadquranmp3full.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when EXTRA_FILENAME is not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixbeto.faresabadquranmp3full.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.ixbeto.faresabadquranmp3full.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preference file holding the last status under PREF_STATUS, read by the static helpers below.
	 */
	private static final String PREFS_NAME = "com.ixbeto.faresabadquranmp3full.Audioplayer_1591580565_a5a55263d8.PlaylistManager";

	public static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The expander and file object of the current job, kept in fields so a cancel can reach them
	 * while the worker thread is inside them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	/** Whether 'cancel' has been called */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it is shared by every instance and stays set after one service instance is
	 * destroyed and another created.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A reference to the currently loaded playlist.
	 *
	 * @return The current playlist, or <code>null</code> if none
	 *         has been loaded or expanded yet.
	 */
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return (result);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted value rather than the field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Creates an intent to load the playlist from the file with the
	 * specified filename, if there is such a file. No maximum age is applied.
	 */
	static Intent loadIntent(Context context, String playlistFileName) {
		// Zero means loadPlaylist accepts a file of any age.
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1591580565_a5a55263d8_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (result);
	}

	public Audioplayer_1591580565_a5a55263d8_PlaylistManager() {
		// Name given to the worker thread.
		super("Audioplayer_1591580565_a5a55263d8_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needed by onHandleIntent and every broadcast helper.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        // A playlist file name was specified? Try to load the playlist from that file.
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
        final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
        if ( (playlistFileName != null) && ! "".equals(playlistFileName) ) {
          Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMilliseconds);

          // Checks the flag set by onStartCommand and the states of the file and the expander; a
          // cancelled load is reported even if loading finished, so it never replaces the current
          // playlist.
          if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          } else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers calling getCurrentPlaylist already see the
              // new playlist.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Here status is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
              // LOADING when the file object ended FAILED or cancelled.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          // Reached for a null or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist != null) {
          // Captured so the error broadcasts below can name the playlist being expanded.
          final String playlistId = currentPlaylist.id;
          boolean saveAfterExpanding = false;
          Playlist expandedPlaylist = null;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
          // Example: a null filename with the flag true gives true, since "".equals(null) is
          // false; savePlaylist then rejects the null name and reports ERROR_SAVING.
          saveAfterExpanding = (! "".equals(playlistFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived before this point skips the expansion entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          } else {
            Resources resources = this.getResources();
            if (resources != null) {
              // Stored in the field before expanding, so a cancel from onStartCommand or onDestroy
              // can stop it mid-run.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (expander != null) {
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata of the playlist being expanded is copied onto the expanded result.
                expander.artist = currentPlaylist.artist;
                expander.album = currentPlaylist.album;
                expander.imageUrl = currentPlaylist.imageUrl;
                expander.description = currentPlaylist.description;
                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
              }
            }
          }

          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the current playlist is replaced and receivers are
            // notified.
            AudioService.playlistExpanded(expandedPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (saveAfterExpanding) {
              // Runs on the same worker thread after the broadcast; its SAVED or ERROR_SAVING
              // status replaces EXPANDED.
              savePlaylist(expandedPlaylist, playlistFileName);
            }
          } else if (! cancelled) {
            // A cancel before the expansion was already reported as CANCELLED_EXPANDING above.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Nothing is loaded to expand, so the broadcast carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist or an empty filename, savePlaylist reports ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // nothing to do here; cancelling is handled in onStartCommand
      }
    }
  }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as each intent arrives, so a cancel reaches the running job at
		// once instead of waiting in the queue behind it.
		if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Passing every intent on queues it, so ACTION_CANCEL also reaches onHandleIntent, where
		// it does nothing.
		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy() {
		// Marks a pending or running load as cancelled on destruction; skipped while SAVING so a
		// save in progress is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING)
						|| (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING))) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// Likewise stops an expansion still pending or running.
		if ((expander != null)
				&& ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
						|| (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null on cancel, failure, stale or missing file, or read error; the status set here
	 * tells which. Example: maxAge one day and a file 25 hours old give age 90,000,000 >
	 * 86,400,000, so STALE. A timestamp in the future gives a negative age, also STALE unless
	 * maxAge is zero or less.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, playlistFileName);
				if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
					// NOP --> nothing to do here
				} else {
					long age = (now - playlistFile.timestamp);
					if ( (maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)) ) {
						result = new Playlist(this.playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent makes it
						// current.
						AudioService.newPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfx) {
				// Caught before IOException because it is a subclass; a missing file is NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (result);
	}

	/**
	 * Sets the supplied playlist to be the 'current' playlist.
	 *
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFileName) {
		boolean saved = false;
		// A null playlist, null name or empty name falls through to the error branch below.
		if ((playlist != null) && (playlistFileName != null) && !"".equals(playlistFileName)) {
			this.setStatus(PlaylistStatus.SAVING);

			// Replaces the field, so onDestroy sees this save's file object; the SAVING status
			// keeps it from being marked cancelled there.
			this.playlistFile = new Playlist.PlaylistFile(playlist);

			if (this.playlistFile == null) {
				return;
			}

			try {
				this.playlistFile.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFileName);
				// Set only after save returns without an exception.
				saved = true;
			} catch (IOException iox) {
				iox.printStackTrace();
			}
		}
		// Covers both rejected input and a failed write; the broadcast includes the filename only
		// when it is not null.
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

	/**
	 * Each change is persisted right away so readStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		saveStatusPref(PREF_STATUS, playlistStatus);
	}

	private void broadcastPlaylistSaved(String playlistFileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String playlistFileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field at send time, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the calling thread, the worker thread in every
				// call here.
				prefsEditor.commit();
			}
		}
	}
}
