/*
 * Contract for the audio player: a playlist is opened, then play, next, prev and skipTo act on its
 * selected track, and events go to the listener given to setListener.
 */
package com.elritia.vod.media;

import com.elritia.vod.api.Playlist;

public interface PlayerEngine {

	public abstract void openPlaylist(Playlist list);

	public abstract void play();

	public abstract void pause();

	public abstract void next();

	public abstract void prev();

	public abstract void skipTo(int i);

	public abstract Playlist getPlaylist();

	public abstract void stop();

	public abstract int getDuration();

	public abstract boolean isPlaying();

	public abstract boolean isPreparing();

	public abstract void forward(int time);

	public abstract void rewind(int time);

	public abstract void setListener(PlayerEngineListener listener);

	public void onPlaying();
}
