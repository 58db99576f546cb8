/*
 * Adapts the library's AACPlayer to the AudioPlayer contract. start only launches asynchronous
 * playback, and isPlaying and the started callback change only once the library calls
 * playerStarted.
 */
package cz.cydevex.radiojihlava;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class AacAudioPlayer extends AbstractAudioPlayer implements
		PlayerCallback {

	private AACPlayer aacPlayer;

	public AacAudioPlayer(AudioPlayerCallback callback) {
		aacPlayer = new AACPlayer(this);
		this.audioPlayerCallback = callback;
	}

	@Override
	public void start() {
		this.start(streamUrl);
	}

	@Override
	public void start(String url) {
		aacPlayer.playAsync(url);
	}

	@Override
	public void stop() {
		aacPlayer.stop();
		super.stop();
	}

	@Override
	public void release() {
	}

	@Override
	public void playerException(Throwable t) {
		if (aacPlayer != null && isPlaying()) {
			aacPlayer.stop();
		}
		super.stop();
	}

	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
			int audioBufferCapacityMs) {
	}

	@Override
	public void playerStarted() {
		super.start();
	}

	/**
	 * Goes through stop, which also asks aacPlayer to stop and then fires onPlayerStopped.
	 */
	@Override
	public void playerStopped(int playedMs) {
		stop();
	}

}
