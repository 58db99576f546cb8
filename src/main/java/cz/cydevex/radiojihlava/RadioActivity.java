/*
 * Main screen that controls playback held in RadioAudioService through Messenger messages. It
 * binds to the service on create, and once connected it sends MSG_STATUS. The service's MSG_PLAY
 * and MSG_STOP replies arrive in IncomingHandler, which updates isPlaying and the play/stop
 * button. The play button starts the service and sends MSG_PLAY with the stream URL, or sends
 * MSG_STOP and stops the service. The same screen also swaps between the player layout and a
 * WebView page, and offers email and call dialogs.
 */
package cz.cydevex.radiojihlava;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import cz.cydevex.radiojihlava.CallDialogListAdapter.CallItem;

public class RadioActivity extends Activity {
	/**
	 * Null until the service connects, and again after it disconnects.
	 */
	Messenger mService = null;
	/**
	 * Set as soon as bindService is called, not when the connection arrives, so doUnbindService
	 * unbinds even if onServiceConnected never ran.
	 */
	boolean mIsBound;
	Button playStopButton;

	LinearLayout mainLayout;
	// stav prehravani
	boolean isPlaying = false;
	// URL primaho vysilani
	private String playingUrl;
	private ProgressBar pb;
	WebView facebookView;

	private static final int DIALOG_EMAIL = 0;
	private static final int DIALOG_CALL = 1;

	/**
	 * Built on the thread that initialises the activity's fields, so it can update views directly.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The service sends this both in reply to a status query and when the player really
			// starts, so the progress bar shown by playStop is hidden here.
			case RadioAudioService.MSG_PLAY:
				pb.setVisibility(View.INVISIBLE);
				isPlaying = true;
				setButton();
				break;
			case RadioAudioService.MSG_STOP:
				isPlaying = false;
				setButton();
				break;
			case RadioAudioService.MSG_STATUS:
				// An arg1 of 0 counts as playing; any other value counts as stopped.
				if (msg.arg1 == 0) {
					isPlaying = true;
				} else {
					isPlaying = false;
				}
				setButton();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Asks for status right away, so the button matches a service that was already playing before
	 * this activity existed.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			checkStatus();
		}

		// With the service gone no playback can be reported, so the button falls back to play.
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			isPlaying = false;
			setButton();
		}
	};

	void doBindService() {
		// navázání na službu (pro komunikaci služby a UI)
		bindService(new Intent(this, RadioAudioService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindService() {
		// Guards against unbinding twice, which Android rejects with an exception.
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Volume keys on this screen change the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Read once from resources and sent with every MSG_PLAY.
		playingUrl = getString(R.string.streamUrl);
		// připojení na službu
		doBindService();

		pb = (ProgressBar) findViewById(R.id.progress);
		pb.setVisibility(View.INVISIBLE);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		facebookView = (WebView) findViewById(R.id.facebookView);
		facebookView.setVisibility(View.INVISIBLE);
		// Keeps link navigation inside this WebView and shows the progress bar while each page
		// loads.
		facebookView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pb.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pb.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}
		});

		playStopButton = (Button) findViewById(R.id.playPauseButton);
		playStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With false, the action depends on isPlaying: start when idle, otherwise stop.
				playStop(false);
			}
		});
		setButton();

		// vypnutí (zastavení přehrávání a ukončení aplikace)
		ImageButton offButton = (ImageButton) findViewById(R.id.offButton);
		offButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// true forces the stop branch even when idle, and onDestroy then unbinds after
				// finish.
				playStop(true);
				finish();
			}
		});

		Button listenButton = (Button) findViewById(R.id.listenButton);
		listenButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns to the player layout; the web page stays loaded behind it.
				mainLayout.setVisibility(View.VISIBLE);
				facebookView.setVisibility(View.INVISIBLE);
			}
		});

		Button emailButton = (Button) findViewById(R.id.emailButton);
		emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_EMAIL);
			}
		});

		Button callButton = (Button) findViewById(R.id.callButton);
		callButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_CALL);
			}
		});

		Button facebookButton = (Button) findViewById(R.id.facebookButton);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reloads the page on every tap.
				facebookView.loadUrl(getString(R.string.facebookUrl));
				mainLayout.setVisibility(View.INVISIBLE);
				facebookView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * showDialog calls this once per id and Android caches the result, so each dialog is built
	 * only on its first use.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// These three arrays are parallel: index 0 pairs the studio label, phone and icon, and
		// index 1 the traffic service.
		String[] rowStrings = { getString(R.string.studio),
				getString(R.string.dopravniServis) };
		String[] rowPhones = { getString(R.string.phoneNumber),
				getString(R.string.dopravniServisPhone) };
		int[] rowImages = { R.drawable.studiocall, R.drawable.trafficcall };

		switch (id) {
		case DIALOG_EMAIL:
			builder.setTitle(getString(R.string.write_us));
			builder.setMessage(getString(R.string.write_email_q));
			builder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							final Intent emailIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent
									.putExtra(
											android.content.Intent.EXTRA_EMAIL,
											new String[] { getString(R.string.email) });
							startActivity(Intent.createChooser(emailIntent,
									getString(R.string.write_email)));
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			break;
		case DIALOG_CALL:

			builder.setTitle(getString(R.string.phone));

			CallItem[] items = new CallItem[2];

			// The bound of 1 matches the two entries in each parallel array. Adding a row means
			// growing all three arrays and items.
			for (int i = 0; i <= 1; i++) {
				items[i] = new CallItem(rowStrings[i], rowImages[i], rowPhones[i]);
			}

			CallDialogListAdapter adapter = new CallDialogListAdapter(
					RadioActivity.this, R.layout.call_dialog_row,
					R.id.callDialogRowText, items);

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// which is the clicked row index, so the row's phone string is parsed as the
					// whole URI and must include its scheme.
					callIntent.setData(Uri.parse(items[which].number));
					startActivity(callIntent);
				}
			});

			break;
		default:
			break;
		}

		// An unknown id still yields an empty dialog from the builder.
		return builder.create();
	}

	/**
	 * Asks the service for the playback status.
	 */
	private void checkStatus() {
		Message msg = Message.obtain(null, RadioAudioService.MSG_STATUS);
		// The service stores replyTo as its client and answers there with MSG_PLAY or MSG_STOP.
		msg.replyTo = mMessenger;
		try {
			// Before the connection exists the query is dropped; onServiceConnected sends it
			// again.
			if (mService != null)
				mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nastaví styl hlavního tlačítka PLAY a STOP
	 */
	private void setButton() {
		if (isPlaying) {
			playStopButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.stop_button));
		} else {
			playStopButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.play_button));
		}
	}

	/**
	 * Spustí nebo zastaví přehrávání proudu; při spuštění nastartuje servis
	 * pro příjem zvuku, při zastavení ho ukončí.
	 * 
	 * @param off
	 *            - vypnout
	 * 
	 */
	public void playStop(boolean off) {
		try {
			// Starts only when idle and not switching off. Every other case, including a tap while
			// playing, falls to stop.
			if (!isPlaying && !off) {
				pb.setVisibility(View.VISIBLE);
				// startService keeps the service alive on its own, so playback continues after
				// this activity unbinds.
				startService(new Intent(this, RadioAudioService.class));
				Message msg = Message.obtain(null, RadioAudioService.MSG_PLAY);
				msg.replyTo = mMessenger;
				Bundle data = new Bundle();
				data.putString("url", playingUrl);
				msg.setData(data);
				mService.send(msg);
				// Set before the service confirms. The service's MSG_PLAY later hides the progress
				// bar, and its MSG_STOP resets this flag.
				isPlaying = true;
				setButton();
			} else {
				// isPlaying is not cleared here. It waits for the service's MSG_STOP, which the
				// player's stop callback sends.
				Message msg = Message.obtain(null, RadioAudioService.MSG_STOP);
				msg.replyTo = mMessenger;
				mService.send(msg);
				// While this activity is still bound, stopService does not destroy the service, so
				// the queued MSG_STOP is still handled.
				stopService(new Intent(this, RadioAudioService.class));

				pb.setVisibility(View.INVISIBLE);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		doUnbindService();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// Resyncs the button when the screen returns. A restart is followed by onResume, so the
		// query goes out twice then.
		checkStatus();
		super.onRestart();
	}

	@Override
	protected void onResume() {
		checkStatus();
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back steps through the WebView's history even while the player layout is showing. Only
		// when there is no history does it fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && facebookView.canGoBack()) {
			facebookView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, keyEvent);
		}
	}
}
