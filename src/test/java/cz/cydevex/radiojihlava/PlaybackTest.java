/*
 * Drives RadioActivity and a bound RadioAudioService through Robolectric against a local HTTP
 * stream from RadioStation, and checks the play button's drawable, the spinner, the notification
 * and the audio-focus calls. Each test starts from setUp, which binds the service, builds the
 * screen and starts the station, and ends in tearDown, which stops both. The player and the
 * station run on threads of their own, so checks go through waitUntil, which keeps idling the main
 * looper so that the replies they post get handled.
 */
package cz.cydevex.radiojihlava;

import static cz.cydevex.radiojihlava.RadioActivityTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Phone;
import stubs.RadioStation;

/**
 * The playback jobs against the stand-in station: play, stop, failed or ended stream,
 * status on return, audio focus, notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Application app;
	private RadioAudioService service;
	private ActivityController<RadioActivity> controller;
	private RadioActivity activity;
	private RadioStation station;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Registers the service's binder for bindService, so it must come before the activity's
		// setup() below, which is when the screen can bind.
		service = Phone.bindService(app);
		controller = Robolectric.buildActivity(RadioActivity.class).setup();
		activity = controller.get();
		// Runs the messages posted during setup, so the first status exchange with the service is
		// over before a test starts.
		shadowOf(Looper.getMainLooper()).idle();
		startStation();
	}

	private void startStation() throws Exception {
		// The port comes from streamUrl, so the app connects to this server. A URL without a port
		// gives -1, and binding then fails. The server reuses its address, so the same port can be
		// bound again after stop().
		station = new RadioStation(new File("stubs/sample.aac"),
				new URL(app.getString(R.string.streamUrl)).getPort());
	}

	@After
	public void tearDown() {
		// Stopping the station closes its server socket, which frees the port for the next test's
		// setUp.
		station.stop();
		service.onDestroy();
	}

	/** Runs the main looper until done, or fails after 10 s. */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more after the loop, so a condition that turns true on the last idle still
		// passes.
		assertTrue(done.getAsBoolean());
	}

	private static void waitForButton(RadioActivity screen, int drawable) throws InterruptedException {
		View button = screen.findViewById(R.id.playPauseButton);
		waitUntil(() -> background(button) == drawable);
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when no notification with id 55 is posted; the play test checks that the
		// service's foreground id is the same 55.
		return shadowOf(nm).getNotification(55);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	/** Taps play and waits for MSG_PLAY back, which hides the spinner. */
	private void play() throws InterruptedException {
		view(R.id.playPauseButton).performClick();
		// Checked before any idle, so the click itself must show the spinner.
		assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
		waitUntil(() -> view(R.id.progress).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void playShowsStopAndNotification() throws Exception {
		play();
		assertEquals(R.drawable.stop_button, background(view(R.id.playPauseButton)));
		assertEquals("Playing " + app.getString(R.string.app_name), notification().tickerText.toString());
		assertEquals(55, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(R.drawable.notif_icon, shadowOf(service).getLastForegroundNotification().icon);
	}

	@Test
	public void stopRemovesNotificationAndShowsPlay() throws Exception {
		play();
		view(R.id.playPauseButton).performClick();
		waitForButton(activity, R.drawable.play_button);
		// After a stop, the notification with id 55 is gone.
		assertEquals(null, notification());
		assertEquals(new ComponentName(app, RadioAudioService.class),
				shadowOf(app).getNextStoppedService().getComponent());
		// the user's stop gives up audio focus, so a later gain can't restart the stream
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(shadowOf(am).getLastAudioFocusRequest().listener, shadowOf(am).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void stationDownOrEndedShowsPlay() throws Exception {
		// With the server closed the connection fails, and the button must still come back to
		// play.
		station.stop();
		view(R.id.playPauseButton).performClick();
		waitForButton(activity, R.drawable.play_button);

		startStation();
		play();
		// Here the stream breaks after frames have played, which is the ended case rather than a
		// failure to connect.
		station.stop();
		waitForButton(activity, R.drawable.play_button);
	}

	@Test
	public void returningScreenAsksStatus() throws Exception {
		play();
		// The first screen stays stopped while the other screen runs, so it gets no replies and
		// keeps its stop drawable.
		controller.pause().stop();
		// a second screen opens on the playing service, then stops it; the replies go to it alone
		RadioActivity other = Robolectric.buildActivity(RadioActivity.class).setup().get();
		waitForButton(other, R.drawable.stop_button);
		other.findViewById(R.id.playPauseButton).performClick();
		waitForButton(other, R.drawable.play_button);
		assertEquals(R.drawable.stop_button, background(view(R.id.playPauseButton)));

		// On its return the screen asks for the status and learns that the other screen stopped
		// the stream.
		controller.restart().start().resume();
		waitForButton(activity, R.drawable.play_button);
	}

	@Test
	public void anyFocusLossStopsAndGainPlaysAgain() throws Exception {
		play();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		// Each kind of loss is followed by a gain, so the loop also proves that every gain
		// restarts the stream after that kind of loss.
		for (int loss : new int[] { AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK }) {
			focus.onAudioFocusChange(loss);
			waitForButton(activity, R.drawable.play_button);
			focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
			waitForButton(activity, R.drawable.stop_button);
		}
	}

	@Test
	public void notificationOpensScreen() throws Exception {
		play();
		// Sending the PendingIntent queues a start that only the looper's idle makes visible to
		// the shadow.
		notification().contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ComponentName(app, RadioActivity.class),
				shadowOf(app).getNextStartedActivity().getComponent());
	}
}
