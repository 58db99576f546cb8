/*
 * Stand-in for the callback of the native AAC decoder library (com.spoledge.aacdecoder), which no
 * registry serves. Only the members that AacAudioPlayer implements.
 */
package com.spoledge.aacdecoder;

/**
 * Hears from AACPlayer. Every call comes on the player's own thread.
 */
public interface PlayerCallback {

	/** The audio track plays the first decoded frame. */
	public void playerStarted();

	/** The state of the PCM buffer; the stand-in does not report it. */
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
			int audioBufferCapacityMs);

	/** stop() was called or the stream ended; the argument is the milliseconds played. */
	public void playerStopped(int playedMs);

	/** The stream could not be opened or decoded. */
	public void playerException(Throwable t);
}
