/*
 * Callbacks the engine sends about track changes, progress and length in seconds, buffering,
 * pause, stop and errors; returning false from onTrackStart cancels play.
 */
package com.elritia.vod.media;

import com.elritia.vod.api.Playlist;
import com.elritia.vod.entity.MusicData;

public interface PlayerEngineListener {

	void onTrackChanged(Playlist playlist, MusicData musicData);

	void onTrackProgress(int currentSec);
	
	void onTotalDuration(int durSec);

	void onTrackBuffering(int bufferPercentage);

	void onTrackStop();

	void onTrackPause();

	void onTrackStreamError();

	boolean onTrackStart();

	void onPlaying();
}
