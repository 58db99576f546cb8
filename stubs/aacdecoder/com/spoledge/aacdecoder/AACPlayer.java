/*
 * Stand-in for the player of the native AAC decoder library (com.spoledge.aacdecoder), which no
 * registry serves. It does the real work in pure Java: JAAD (javasound-aac) decodes the ADTS
 * stream and android.media.AudioTrack plays the PCM. Only the members that AacAudioPlayer calls.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.sourceforge.jaad.SampleBuffer;
import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

/**
 * Plays an ADTS AAC stream from a URL on a thread of its own.
 */
public class AACPlayer {

	private final PlayerCallback callback;
	// the thread that plays now; null when stopped
	private volatile Thread player;
	private volatile InputStream input;

	public AACPlayer(PlayerCallback callback) {
		this.callback = callback;
	}

	/**
	 * Stops what plays and starts the URL. Returns at once; the callback tells the rest.
	 */
	public void playAsync(final String url) {
		stop();
		player = new Thread("AACPlayer") {
			@Override
			public void run() {
				play(url, this);
			}
		};
		player.start();
	}

	/**
	 * Stops playback. From another thread it waits until the player has called playerStopped.
	 */
	public void stop() {
		Thread t = player;
		player = null;
		if (t == null) {
			return;
		}
		close(input);
		if (t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void play(String url, Thread self) {
		AudioTrack track = null;
		long samples = 0;
		int sampleRate = 0;
		Throwable failure = null;
		try {
			input = new URL(url).openStream();
			if (player != self) {
				// stopped while connecting, before stop() could close the stream
				throw new EOFException();
			}
			ADTSDemultiplexer adts = new ADTSDemultiplexer(input);
			Decoder decoder = Decoder.create(adts.getDecoderInfo());
			SampleBuffer buffer = new SampleBuffer();
			buffer.setBigEndian(false);
			while (player == self) {
				decoder.decodeFrame(adts.readNextFrame(), buffer);
				byte[] pcm = buffer.getData();
				if (track == null) {
					sampleRate = buffer.getSampleRate();
					int channels = buffer.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO
							: AudioFormat.CHANNEL_OUT_STEREO;
					int size = Math.max(pcm.length * 4, AudioTrack.getMinBufferSize(
							sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT));
					track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels,
							AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
					track.play();
					callback.playerStarted();
				}
				track.write(pcm, 0, pcm.length);
				samples += pcm.length / 2 / buffer.getChannels();
			}
		} catch (Throwable t) {
			// A stop closes the stream under the reader, and the end of a stream that has played
			// is its normal end. Anything else is a failure, also an end before any frame.
			if (player == self && (track == null || !(t instanceof EOFException))) {
				failure = t;
			}
		}
		if (player == self) {
			player = null;
		}
		close(input);
		release(track);
		if (failure != null) {
			callback.playerException(failure);
		} else {
			callback.playerStopped(sampleRate == 0 ? 0 : (int) (samples * 1000 / sampleRate));
		}
	}

	private static void release(AudioTrack track) {
		if (track != null) {
			track.stop();
			track.release();
		}
	}

	private static void close(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
