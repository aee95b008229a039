/*
 * Holds the playlist last handed over by a load or an expansion; the field is volatile so other
 * threads see the latest one.
 */
package com.ixbeto.faresabadquranmp3full;

/**
 * The audio player's playback service is not part of this source. This keeps what the playlist
 * manager hands it: the playlist that the player is to play.
 */
final class AudioService {

	static volatile Playlist playlist;

	private AudioService() {
	}

	static void newPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
