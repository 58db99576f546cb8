/*
 * Holds the URL, playing flag and callback that players share. Subclasses call start and stop here
 * to flip the flag and notify the callback, which must be set beforehand because both methods
 * dereference it.
 */
package cz.cydevex.radiojihlava;

public abstract class AbstractAudioPlayer implements AudioPlayer {

	protected String streamUrl;

	protected boolean isPlaying;

	protected AudioPlayerCallback audioPlayerCallback;

	public AudioPlayerCallback getAudioPlayerCallback() {
		return audioPlayerCallback;
	}

	public void setAudioPlayerCallback(AudioPlayerCallback audioPlayerCallback) {
		this.audioPlayerCallback = audioPlayerCallback;
	}

	public String getUrl() {
		return streamUrl;
	}

	public void setUrl(String url) {
		this.streamUrl = url;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public void stop() {
		isPlaying = false;
		audioPlayerCallback.onPlayerStopped();
	}

	public void start() {
		isPlaying = true;
		audioPlayerCallback.onPlayerStarted();
	}
}
