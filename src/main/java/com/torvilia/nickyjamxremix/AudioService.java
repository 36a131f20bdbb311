package com.torvilia.nickyjamxremix;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over with setPlaylist. The screens bind to it
 * and send it the actions below with startService; it answers with broadcasts. Assets are read
 * from the playlist's asset folder, remote files from their cached file when AudioCacheService has
 * downloaded them, else, like live streams, by their URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names travel in the STATE extra and come back through valueOf. */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PLAY = "com.torvilia.nickyjamxremix.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.torvilia.nickyjamxremix.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.torvilia.nickyjamxremix.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.torvilia.nickyjamxremix.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.torvilia.nickyjamxremix.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.torvilia.nickyjamxremix.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.torvilia.nickyjamxremix.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.torvilia.nickyjamxremix.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.torvilia.nickyjamxremix.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.torvilia.nickyjamxremix.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.torvilia.nickyjamxremix.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.torvilia.nickyjamxremix.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.torvilia.nickyjamxremix.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.torvilia.nickyjamxremix.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.torvilia.nickyjamxremix.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.torvilia.nickyjamxremix.broadcast.ERROR";

    /** Position (ms) the next prepared track starts at, when it restores an earlier one; used once. */
    public int startPosition;
    /** Whether a track restored at startPosition plays by itself once prepared; else it waits paused. */
    private boolean autoPlay;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    /** Whether the loaded track comes over the network, not from an asset or a downloaded file. */
    private boolean streaming;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist the next actions apply to; what is playing goes on until then. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean hasTrack() {
        return mediaPlayer != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the loaded track comes over the network. */
    public boolean isStreaming() {
        return mediaPlayer != null && streaming;
    }

    /** -1 until the track is prepared. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** -1 until the track is prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    /** The loaded track's title, "" without one. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the playlist's track at index; an invalid index means the current track, or the first
     * one when none is current. The track already loaded is resumed when paused, else left alone.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (mediaPlayer != null && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused && prepared) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playItem(item);
    }

    /** Loads the item into a new player and prepares it; it starts playing once prepared. */
    private void playItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        streaming = item.isRemote() && (cacheService == null || !cacheService.hasFile(item.uri));
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mediaPlayer.setDataSource(streaming ? item.uri : cacheService.getFilePath(item.uri));
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /** Stops and tells the screens which track could not be played. */
    private void fail(AudioItem item) {
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + (item.title != null ? item.title : item.uri));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
            if (!autoPlay) {
                setState(PlaybackState.Paused);
                return;
            }
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on as the playlist's repeat mode says: the same track, the next, or a stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
