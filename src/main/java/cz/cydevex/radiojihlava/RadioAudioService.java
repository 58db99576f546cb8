package cz.cydevex.radiojihlava;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Runs playback apart from the activity. Clients talk to it through mMessenger, and replies go to
 * the last replyTo seen.
 */
public class RadioAudioService extends Service implements MusicFocusable, AudioPlayerCallback {

	private AudioPlayer audioPlayer;
	// správce notifikací
	private NotificationManager mNM;
	// identifikátor notifikace
	private int NOTIFICATION = 55;
	// URL streamu
	private String playingUrl;

	// jednoduchý popisek stavu
	enum AudioFocus {
		NoFocusNoDuck, // nemáme audiofokus, nemůžeme ztlumit hudbu
		NoFocusCanDuck, // ztraceno, ale stačí ztlumit hudbu na malou
						// hlasitost
		Focused
		// máme audiofokus
	}

	// pomocník pro audiofokus (používá se jen od API 8)
	AudioFocusHelper mAudioFocusHelper = null;

	// výchozí stav je chybějící audiofokus
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	// Konstanta pro ztlumení hlasitosti, pokud ztrácíme audiofokus, ale můžeme
	// přejít na tichý mód (1 = plná hlasitost, 0 = ztlumení)

	public final float DUCK_VOLUME = 0.1f;

	// START_STICKY: systém službu po ukončení znovu spustí
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent is ignored here. Playback starts only on MSG_PLAY.
		return START_STICKY;
	}

	@Override
	public void onCreate() {

		this.audioPlayer = new AacAudioPlayer(this);
		
		// The audio focus API exists only from SDK 8. Older systems are treated as always focused.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(),
					this);
		} else {
			// bez objektu AudioFocusHelper se audiofokus považuje za získaný
			mAudioFocus = AudioFocus.Focused;
		}

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	// zobrazení nofikační lišty, oznamuje spuštění jednoduchého rádia
	private void showNotification() {
		CharSequence text = "Playing " + getString(R.string.app_name);

		Notification notification = new Notification(R.drawable.notif_icon,
				text, System.currentTimeMillis());

		// Intent, slouží pro zobrazení aplikace, jestliže není vidět, pokud
		// uživatel klikne na lištu
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, RadioActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// nastavení informace notifikace
		text = "Open " + getString(R.string.app_name) + " application";
		notification.setLatestEventInfo(this,
				getString(R.string.app_name), text, contentIntent);

		// zobrazení notifikace
		mNM.notify(NOTIFICATION, notification);

	}

	void tryToGetAudioFocus() {
		// Asks only when not already focused. If refused, the state stays the same, and play()
		// still starts the player.
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.requestFocus()) {
			mAudioFocus = AudioFocus.Focused;
		}
	}

	void giveUpAudioFocus() {
		// Releases focus only while holding it. If the release fails, the state stays Focused.
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.abandonFocus()) {
			mAudioFocus = AudioFocus.NoFocusNoDuck;
		}
	}

	// vytvoří trvalou notifikaci v liště a spustí službu v popředí
	void setUpAsForeground() {
		Notification notification = new Notification(R.drawable.notif_icon,
				"Playing Sample Station", System.currentTimeMillis());
		PendingIntent pi = PendingIntent.getActivity(this,
				0, new Intent(getApplicationContext(), RadioActivity.class), 0);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(this,
				"Sample Station", "Open Sample Station application", pi);
		// Foreground status keeps the service from being stopped while playing. onPlayerStopped
		// undoes it.
		startForeground(NOTIFICATION, notification);

	}

	@Override
	public void onDestroy() {
		// zastaví přehrávání
		stop();
		giveUpAudioFocus();

		// Uvolni všechny audio zdroje
		audioPlayer.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onGainedAudioFocus() {
		// Getting focus back restarts the last URL.
		mAudioFocus = AudioFocus.Focused;
		play();
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck
				: AudioFocus.NoFocusNoDuck;

		// Ducking is recorded but not acted on: any loss stops playback.
		stop();
	}

	static final int MSG_PLAY = 0;
	static final int MSG_STOP = 1;
	static final int MSG_STATUS = 2;
	// client
	Messenger clientMessenger;

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Every incoming message replaces the reply target. sendMsg uses it, so at least one
			// message must have arrived first.
			clientMessenger = msg.replyTo;

			switch (msg.what) {
			case MSG_PLAY:
				// Stored so that regaining focus later can replay the same stream.
				playingUrl = (String) msg.getData().get("url");
				play();
				break;
			case MSG_STOP:
				stop();
				// A user stop gives focus up, so a later gain doesn't restart the stream.
				giveUpAudioFocus();
				break;
			case MSG_STATUS:
				if (audioPlayer != null && audioPlayer.isPlaying()) {
					// Status is answered as MSG_PLAY or MSG_STOP, so the client's play and stop
					// handling applies.
					sendMsg(MSG_PLAY);
				} else {
					sendMsg(MSG_STOP);
				}
				break;
			default:
				super.handleMessage(msg);
			}

		}
	}

	private void play() {
		tryToGetAudioFocus();
		setUpAsForeground();
		audioPlayer.start(playingUrl);
	}

	public void start() {
		audioPlayer.start(playingUrl);
	}

	private void stop() {
		audioPlayer.stop();
	}

	private void sendMsg(int msg) {
		Message message = new Message();
		message.what = msg;
		try {
			clientMessenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public void onPlayerStarted() {
		// Posts under the same NOTIFICATION id used for startForeground, replacing that
		// notification's content.
		showNotification();
		sendMsg(MSG_PLAY);		
	}

	@Override
	public void onPlayerStopped() {
		// true also removes the notification posted under the foreground id.
		stopForeground(true);
		sendMsg(MSG_STOP);
	}

}
