package cz.cydevex.radiojihlava;

/**
 * Implemented by RadioAudioService. AudioFocusHelper forwards system focus changes here.
 */
public interface MusicFocusable {
	/** Signals that audio focus was gained. */
	public void onGainedAudioFocus();

	/**
	 * Signals that audio focus was lost.
	 * 
	 * @param canDuck
	 *            If true, audio can continue in "ducked" mode (low volume).
	 *            Otherwise, all audio must stop.
	 */
	public void onLostAudioFocus(boolean canDuck);
}
