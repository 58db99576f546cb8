/*
 * Notifications a player sends once playback has actually started or stopped.
 */
package cz.cydevex.radiojihlava;

public interface AudioPlayerCallback {

	public void onPlayerStarted();

	public void onPlayerStopped();

}
