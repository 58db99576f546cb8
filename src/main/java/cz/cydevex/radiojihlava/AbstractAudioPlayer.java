package cz.cydevex.radiojihlava;

/**
 * Holds the playing flag and reports each change to audioPlayerCallback. Set the callback before
 * start or stop is called.
 */
public abstract class AbstractAudioPlayer implements AudioPlayer {

	protected String streamUlr;

	protected boolean isPlaying;

	protected AudioPlayerCallback audioPlayerCallback;

	public AudioPlayerCallback getAudioPlayerCallback() {
		return audioPlayerCallback;
	}

	public void setAudioPlayerCallback(AudioPlayerCallback audioPlayerCallback) {
		this.audioPlayerCallback = audioPlayerCallback;
	}

	public String getUlr() {
		return streamUlr;
	}

	public void setUlr(String ulr) {
		this.streamUlr = ulr;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public void stop() {
		isPlaying = false;
		// This runs on every stop, whether or not the player was playing.
		audioPlayerCallback.onPlayerStopped();
	}

	public void start() {
		isPlaying = true;
		audioPlayerCallback.onPlayerStarted();
	}
}
