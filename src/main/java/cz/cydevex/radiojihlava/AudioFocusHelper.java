package cz.cydevex.radiojihlava;

import android.content.Context;
import android.media.AudioManager;

/**
 * Convenience class to deal with audio focus. This class deals with everything
 * related to audio focus: it can request and abandon focus, and will intercept
 * focus change events and deliver them to a MusicFocusable interface (which, in
 * our case, is implemented by {@link RadioAudioService}).
 * 
 * This class can only be used on SDK level 8 and above, since it uses API
 * features that are not available on previous SDK's.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	AudioManager mAM;
	MusicFocusable mFocusable; // focus listener

	/**
	 * Constructs an instance of this class. Call this when you create the
	 * audio service.
	 * 
	 * @param ctx
	 *            The Context to use
	 * @param focusable
	 *            The MusicFocusable object that wants focus events delivered
	 */
	public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
		mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}

	/**
	 * Requests audio focus. Call this only when you want to play music.
	 * 
	 * @return whether the request was granted
	 */
	public boolean requestFocus() {

		// Asks for lasting focus on the music stream. A refusal returns false, and the caller's
		// state is left alone.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Abandons audio focus. Call this only if you had previously requested
	 * focus.
	 * 
	 * @return whether the request was granted
	 */
	public boolean abandonFocus() {

		// Returns false if the system did not grant the release. The caller then keeps treating
		// focus as held.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM
				.abandonAudioFocus(this);
	}

	/**
	 * Called by AudioManager when our focus status changes. This is the OS
	 * notifying us that we gained or lost audio focus.
	 */
	public void onAudioFocusChange(int focusChange) {

		// Focus events that arrive while no listener is set are dropped.
		if (mFocusable == null)
			return;

		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			mFocusable.onGainedAudioFocus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			mFocusable.onLostAudioFocus(false);
			break;
		// A short loss is handled like a permanent one, so playback stops instead of pausing.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			mFocusable.onLostAudioFocus(false);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Only this case lets the listener lower the volume instead of stopping.
			mFocusable.onLostAudioFocus(true);
			break;
		// Any other focus code is ignored.
		default:
		}
	}
}
