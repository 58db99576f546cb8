/*
 * Contract the service uses to start, stop, query and release a stream player.
 */
package cz.cydevex.radiojihlava;

public interface AudioPlayer {

	public void start(String url);

	public void start();

	public void stop();

	public void release();

	public boolean isPlaying();

}
