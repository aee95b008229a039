/*
 * Playlist model with two helpers. PlaylistFile reads or writes a playlist as UTF-8 JSON in the
 * app's private files, and PlaylistExpander builds one from parallel arrays of file names, titles,
 * descriptions and types. Both track their progress in a volatile state field that another thread
 * may read, or set to CANCELLED, while they run. A loaded PlaylistFile is passed to the Playlist
 * constructor to get its playlist; the expander returns its result through build.
 */
package com.ixbeto.faresabadquranmp3full;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The audio player's playlist: its details and its tracks.
 */
final class Playlist {

	String id;
	String title;
	String artist;
	String album;
	String imageUrl;
	String description;
	final ArrayList<Track> tracks = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * The playlist that the file was loaded from.
	 */
	Playlist(PlaylistFile file, Context context) {
		// The file must be loaded first, because json stays null until load succeeds.
		JSONObject json = file.json;
		// A missing key reads as null. Save leaves out null values, because JSONObject.put drops a
		// key given null, so a round trip keeps them null.
		id = json.optString("id", null);
		title = json.optString("title", null);
		artist = json.optString("artist", null);
		album = json.optString("album", null);
		imageUrl = json.optString("imageUrl", null);
		description = json.optString("description", null);
		JSONArray list = json.optJSONArray("tracks");
		// A missing tracks array gives a playlist with no tracks.
		for (int i = 0; (list != null) && (i < list.length()); i++) {
			JSONObject track = list.optJSONObject(i);
			tracks.add(new Track(track.optString("file", null), track.optString("title", null),
					track.optString("description", null), track.optString("type", null)));
		}
	}

	static final class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * A playlist's file in the app's files dir, a JSON text.
	 */
	static final class PlaylistFile {

		enum PlaylistFileState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		/**
		 * Volatile, so a state set from another thread, such as CANCELLED, is seen by the thread
		 * doing the work.
		 */
		volatile PlaylistFileState state = PlaylistFileState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		long timestamp;
		private JSONObject json;
		private Playlist playlist;

		/** A file to load. */
		PlaylistFile() {
		}

		/** A file to save the playlist to. */
		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/**
		 * Reads the named file; a file that was cancelled before reads nothing.
		 *
		 * @throws java.io.FileNotFoundException where there is no such file
		 * @throws IOException where it can't be read
		 */
		void load(Context context, String fileName) throws IOException {
			// A cancelled file stays unread and keeps its null json.
			if (isCancelled()) {
				return;
			}
			state = PlaylistFileState.RUNNING;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				// Reads the whole file in 8 KB chunks before decoding, so a multibyte character
				// split across two chunks still decodes correctly.
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					text.write(buffer, 0, count);
				}
				json = new JSONObject(text.toString("UTF-8"));
			} catch (IOException | JSONException ex) {
				// Marks the file FAILED before the error leaves, so anything watching state sees
				// the failure.
				throw failed(ex);
			}
			finish(context, fileName);
		}

		/**
		 * Writes the playlist to the named file.
		 */
		void save(Context context, String fileName) throws IOException {
			// Unlike load, save doesn't check for a cancel first, so a save always runs.
			state = PlaylistFileState.RUNNING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONArray list = new JSONArray();
				for (Track track : playlist.tracks) {
					list.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				out.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("artist", playlist.artist).put("album", playlist.album)
						.put("imageUrl", playlist.imageUrl).put("description", playlist.description)
						.put("tracks", list).toString().getBytes("UTF-8"));
			} catch (IOException | JSONException ex) {
				throw failed(ex);
			}
			finish(context, fileName);
		}

		private IOException failed(Exception ex) {
			state = PlaylistFileState.FAILED;
			// A JSONException is wrapped, so callers handle a single exception type.
			return (ex instanceof IOException) ? (IOException) ex : new IOException(ex);
		}

		private void finish(Context context, String fileName) {
			// The file's modification time, or 0 when the file doesn't exist.
			timestamp = context.getFileStreamPath(fileName).lastModified();
			// A cancel that arrived during the work is kept rather than overwritten with FINISHED.
			if (!isCancelled()) {
				state = PlaylistFileState.FINISHED;
			}
		}
	}

	/**
	 * Builds a playlist with a track for each file of a playlist's resource arrays.
	 */
	static final class PlaylistExpander {

		enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		String artist;
		String album;
		String imageUrl;
		String description;
		private final Playlist playlist;

		PlaylistExpander(String id, String title) {
			playlist = new Playlist(id, title);
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Adds one track per file, with the title, description and type at the file's index;
		 * where an array is shorter, that value is null.
		 */
		PlaylistExpander expand(String[] filenames, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel made before expand keeps the state at CANCELLED.
			if (!isCancelled()) {
				state = ExpanderState.RUNNING;
			}
			// Checks for a cancel before each track, so a cancel partway through stops adding
			// tracks.
			for (int i = 0; (i < filenames.length) && !isCancelled(); i++) {
				// With three file names and two titles, the third track's title is null.
				playlist.tracks.add(new Track(filenames[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
			}
			if (!isCancelled()) {
				state = ExpanderState.FINISHED;
			}
			return this;
		}

		/**
		 * The expanded playlist with this expander's details, or null once cancelled.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			// Details are copied at build time, so values set after expand still apply.
			playlist.artist = artist;
			playlist.album = album;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			return playlist;
		}

		private static String itemAt(String[] items, int index) {
			return (index < items.length) ? items[index] : null;
		}
	}
}
