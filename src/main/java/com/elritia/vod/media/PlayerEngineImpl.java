/*
 * Plays the open playlist's selected track through one MediaPlayer subclass at a time, preparing
 * it asynchronously from a downloaded file when one exists, else from the URL. play() rebuilds the
 * player whenever the selected track differs from the entry the player was built for, so next,
 * prev and skipTo only move the selection and call play(). A play() call during preparation sets
 * playAfterPrepare, and onPrepared calls play() again. setListener must run before play(), since
 * play() calls onTrackStart without a null check.
 */
package com.elritia.vod.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.elritia.fm.meiting.VodApp;
import com.elritia.vod.api.Playlist;
import com.elritia.vod.download.DownloadHelper;
import com.elritia.vod.entity.MusicData;

import java.io.File;
import java.io.IOException;

/**
 * 音频播放引擎
 */
public class PlayerEngineImpl implements PlayerEngine {

    private Handler mHandler;
    private PlayerEngineListener mPlayerEngineListener;
    private InternalMediaPlayer mCurrentMediaPlayer;
    private Playlist mPlaylist = null;
    InternalMediaPlayer mediaPlayer;
    /**
     * Reports progress in whole seconds, e.g. position 61500 ms gives 61, and reposts itself every
     * second; it stops reposting only when no listener is set.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mPlayerEngineListener != null) {
                if (mCurrentMediaPlayer != null) {
                    mPlayerEngineListener.onTrackProgress(mCurrentMediaPlayer
                            .getCurrentPosition() / 1000);
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Set by play() after start and not cleared by stop(), so getDuration keeps the last track's
     * length.
     */
    int duration = 0; // 你所播放的音频总时长（秒）
    /**
     * Failure-window state for the error listener, shared by every player this engine builds.
     */
    private long mLastFailTime = 0L;
    private long mTimesFailed = 0L;

    /**
     * A Handler made without a Looper binds to the calling thread's Looper, so the engine must be
     * constructed on a thread that has one, and the progress task runs there.
     */
    public PlayerEngineImpl() {
        mHandler = new Handler();
    }

    @Override
    public void next() {
        if (mPlaylist != null) {
            mPlaylist.selectNext();
            play();
        }
    }

    @Override
    public void openPlaylist(Playlist playlist) {
        // playlist must be non-null; an empty one clears mPlaylist, so later play, next, prev and
        // skipTo do nothing. The current player is left running either way.
        if (!playlist.isEmpty()) {
            mPlaylist = playlist;
        } else {
            mPlaylist = null;
        }
    }

    @Override
    public void pause() {
        if (mCurrentMediaPlayer != null) {
            // While preparing, only the pending start is cancelled; onTrackPause is not sent in
            // that case.
            if (mCurrentMediaPlayer.preparing) {
                mCurrentMediaPlayer.playAfterPrepare = false;
            } else {
                if (mCurrentMediaPlayer.isPlaying()) {
                    mCurrentMediaPlayer.pause();
                    if (mPlayerEngineListener != null) {
                        mPlayerEngineListener.onTrackPause();
                    }
                }
            }
        }
    }

    @Override
    public void play() {
        // The listener can veto playback by returning false.
        if (!mPlayerEngineListener.onTrackStart()) {
            return;
        }
        if (mPlaylist != null) {
            if (mCurrentMediaPlayer == null) {
                mCurrentMediaPlayer = build(mPlaylist,
                        mPlaylist.getSelectedTrack());
            }
            // Entries are compared by identity, so an equal but distinct MusicData object still
            // forces a rebuild.
            if (mCurrentMediaPlayer != null
                    && mCurrentMediaPlayer.playlistEntry != mPlaylist
                            .getSelectedTrack()) {
                cleanUp();
                mCurrentMediaPlayer = build(mPlaylist,
                        mPlaylist.getSelectedTrack());
            }
            // build returns null when setup fails, and play then does nothing more.
            if (mCurrentMediaPlayer != null) {
                if (!mCurrentMediaPlayer.preparing) {
                    if (!mCurrentMediaPlayer.isPlaying()) {
                        // Removing before posting keeps repeated play() calls from stacking
                        // several progress tasks.
                        mHandler.removeCallbacks(mUpdateTimeTask);
                        mHandler.postDelayed(mUpdateTimeTask, 1000);
                        mCurrentMediaPlayer.start();
                        // Integer division truncates, e.g. 185400 ms gives 185 seconds.
                        duration = mCurrentMediaPlayer.getDuration() / 1000;
                        mPlayerEngineListener.onTotalDuration(mCurrentMediaPlayer.getDuration() / 1000);
                        if (mPlayerEngineListener != null) {
                            mPlayerEngineListener.onPlaying();
                        }
                    }
                } else {
                    mCurrentMediaPlayer.playAfterPrepare = true;
                }
            }
        }
    }
    
    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public void prev() {
        if (mPlaylist != null) {
            mPlaylist.selectPrev();
            play();
        }
    }

    @Override
    public void skipTo(int index) {
        if (mPlaylist != null) {
            mPlaylist.select(index);
            play();
        }
    }

    @Override
    public void stop() {
        cleanUp();
        if (mPlayerEngineListener != null) {
            mPlayerEngineListener.onTrackStop();
        }
    }

    /**
     * Stops only a playing player and ignores an IllegalStateException; finally always resets,
     * releases and clears the reference, so the next play() builds a fresh player.
     */
    private void cleanUp() {
        if (mCurrentMediaPlayer != null) {
            try {
                if (mCurrentMediaPlayer.isPlaying()) {
                    mCurrentMediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                // 忽略，播放器在 finally 中释放
            } finally {
                mCurrentMediaPlayer.reset();
                mCurrentMediaPlayer.release();
                mCurrentMediaPlayer = null;
            }
        }
    }

    /**
     * Returns null, the new player released, if any setup step throws. A downloaded copy is looked up by the name that
     * DownloadHelper derives from the URL. With a null or empty URL no data source is set, so
     * prepareAsync throws IllegalStateException and null is returned.
     */
    private InternalMediaPlayer build(Playlist playlist, MusicData entry) {
        try {// 优先使用本地已下载的文件，否则使用网络地址
            // The callbacks below read this field, not their mp argument, so they see whichever
            // player build created last.
            mediaPlayer = new InternalMediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            String fileSource = entry.getUrl();// 获取音频的URL
            if (fileSource != null && !fileSource.equals("")) {
                File file = new File(DownloadHelper.getDownloadAudioPath(),
                        DownloadHelper.getLocalFileName(fileSource));
                if (file.exists()) {
                    mediaPlayer.setDataSource(file.getAbsolutePath());
                } else {
                    mediaPlayer.setDataSource(fileSource);
                }
            }
            // play() and onPrepared compare this entry by identity with the playlist's selection.
            mediaPlayer.playlistEntry = entry;

            mediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Advances only while the track is not last and VodApp.currentPos is
                            // below the list length: with length 3 and currentPos 1, currentPos
                            // becomes 2 and next() runs. With currentPos already 3, neither next
                            // nor stop runs.
                            if (mPlaylist != null
                                    && !mPlaylist.isLastTrackOnList()) {
                                if(VodApp.currentPos<MediaUtil.getCurrentMusicDataListLength()){
                                    VodApp.currentPos ++;
                                    next();                                
                                }                               
                            } else {
                                stop();
                            }
                        }
                    });

            mediaPlayer
                    .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mediaPlayer.preparing = false;
                            // A player whose track is no longer selected is not started when its
                            // preparation ends.
                            if (mPlaylist.getSelectedTrack() == mediaPlayer.playlistEntry) {
                                if (mediaPlayer.playAfterPrepare) {
                                    mediaPlayer.playAfterPrepare = false;
                                    play();
                                }
                            }
                        }
                    });

            mediaPlayer
                    .setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp,
                                int percent) {
                            if (mPlayerEngineListener != null) {
                                mPlayerEngineListener.onTrackBuffering(percent);
                            }
                        }
                    });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // With what == -1, failures are counted in a 1000 ms window: failures at 0,
                    // 400 and 800 ms give counts 1, 2 and 3, and 3 exceeds 2, so playback stops. A
                    // failure more than 1000 ms after the window opened restarts the count at 1.
                    // Returning false lets MediaPlayer call the completion listener.
                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        if (mPlayerEngineListener != null) {
                            mPlayerEngineListener.onTrackStreamError();
                        }
                        stop();
                        return true;
                    } else if (what == -1) {
                        // 在时间窗口内连续失败超过允许次数时停止播放
                        long now = System.currentTimeMillis();
                        if (now - mLastFailTime > FAIL_TIME_FRAME) {
                            mTimesFailed = 1;
                            mLastFailTime = now;
                        } else {
                            mTimesFailed++;

                            if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
                                if (mPlayerEngineListener != null) {
                                    mPlayerEngineListener.onTrackStreamError();
                                }
                                stop();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            // Set before prepareAsync so that a play() call made during preparation defers instead
            // of calling start.
            mediaPlayer.preparing = true;
            mediaPlayer.prepareAsync();
            if (mPlayerEngineListener != null) {
                // onTrackChanged fires when preparation begins, before the track is ready.
                mPlayerEngineListener.onTrackChanged(mPlaylist, mPlaylist
                        .getSelectedTrack());
            }
            return mediaPlayer;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        mediaPlayer.release();
        return null;
    }

    @Override
    public Playlist getPlaylist() {
        return mPlaylist;
    }

    @Override
    public boolean isPlaying() {
        // During preparation this returns false without asking the player.
        return mCurrentMediaPlayer != null
                && !mCurrentMediaPlayer.preparing ? mCurrentMediaPlayer
                .isPlaying() : false;
    }

    @Override
    public void setListener(PlayerEngineListener playerEngineListener) {
        mPlayerEngineListener = playerEngineListener;
    }

    @Override
    public void forward(int time) {
        // time is in milliseconds and added to the current position, e.g. 30000 + 15000 seeks to
        // 45000. A current player must exist.
        mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer
                .getCurrentPosition()
                + time);
    }

    @Override
    public void rewind(int time) {
        // Seeks to the absolute position time, e.g. rewind(5000) goes to 5 s.
        mCurrentMediaPlayer.seekTo(time);
    }

    @Override
    public boolean isPreparing() {
        return mCurrentMediaPlayer != null ? mCurrentMediaPlayer.preparing
                : false;
    }

    /**
     * Playback stops after more than 2 failures within 1000 ms.
     */
    private static final int ACCEPTABLE_FAIL_NUMBER = 2;
    private static final long FAIL_TIME_FRAME = 1000;

    @Override
    public void onPlaying() {
    }

    /**
     * Adds the preparation flags and the built-for entry that the engine checks before starting
     * playback.
     */
    private class InternalMediaPlayer extends MediaPlayer {
        public boolean preparing = false;
        public boolean playAfterPrepare = false;
        public MusicData playlistEntry;
    }
}
