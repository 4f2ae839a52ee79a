package com.meldetec.musikinstrumenindia;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of a playlist with a MediaPlayer: a bundled file by its asset file
 * descriptor (in the playlist's folder), any other by its URL. The screens bind it to hand over
 * their playlist and start it with the actions get*Action() return; it tells them what it does
 * by the STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR
 * broadcasts. At the end of a track it goes on by the playlist's repeat mode and play order.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.meldetec.musikinstrumenindia.audio.action.";
	private static final String BROADCAST = "com.meldetec.musikinstrumenindia.broadcast.";
	private static final String EXTRA = "com.meldetec.musikinstrumenindia.extra.";

	/** The track PLAY starts when the request names none. */
	public int startIndex;
	private boolean playOnLoad;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem item;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list the next requests play; with play-on-load set it starts at startIndex. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playOnLoad) {
			play(startIndex);
		}
	}

	public void setPlayOnLoad(boolean playOnLoad) {
		this.playOnLoad = playOnLoad;
	}

	public PlaybackState getPlaybackState() {
		return state;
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

	/** The track comes over the network. */
	public boolean isStreaming() {
		return item != null && !item.isAsset() && !isStopped();
	}

	/** A track is loaded, so its duration and position are known. */
	public boolean hasTrack() {
		return prepared;
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	public String getTrackTitle() {
		return item != null ? item.title : "";
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex));
		} else if (getPauseAction().equals(action)) {
			if (isPlaying()) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (playlist != null && getPreviousAction().equals(action)) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (playlist != null && getNextAction().equals(action)) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/** Plays the track at index (startIndex when index is none); a paused track resumes. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(startIndex) ? startIndex : 0;
		}
		if (isPaused() && playlist.get(index) == item) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		release();
		playlist.setCurrentIndex(index);
		item = playlist.get(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
		try {
			if (item.isAsset()) {
				try (AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder))) {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	/** Stops and broadcasts ERROR, naming the track that could not be played. */
	private void fail() {
		stop();
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, item.title)));
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Repeat one plays the track again; repeat off stops after the last; otherwise the next. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int index = playlist.getCurrentIndex();
		if (getRepeatMode() != Playlist.RepeatMode.ONE_TRACK) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			if (playlist.getCurrentIndex() == index && getRepeatMode() == Playlist.RepeatMode.OFF) {
				stop();
				return;
			}
		}
		play(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}
}
