/*
 * Stand-in for the phone: Robolectric is the host. It runs RadioActivity with native graphics,
 * does the system's part (creates RadioAudioService and answers bindService with its binder) and
 * takes typed taps from standard input. It is no test; the test run does not pick it up.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cz.cydevex.radiojihlava.R;
import cz.cydevex.radiojihlava.RadioActivity;
import cz.cydevex.radiojihlava.RadioAudioService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Lines: a view id of R.id taps that view; back presses Back; item N picks row N of the open
 * dialog; yes and no press its buttons. Each line prints the screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	private Application app;
	private RadioActivity activity;
	private Intent lastIntent;

	public static void main(String[] args) {
		for (Failure failure : new JUnitCore().run(Phone.class).getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(0);
	}

	/** The system's part, which Robolectric leaves out: creates the service and answers bindService with it. */
	public static RadioAudioService bindService(Application app) {
		RadioAudioService service = Robolectric.buildService(RadioAudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RadioAudioService.class), service.onBind(null));
		return service;
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		RadioAudioService service = bindService(app);
		activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; !activity.isFinishing() && (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			try {
				type(words);
			} catch (Exception e) {
				System.out.println("not understood: " + line + " (" + e + ")");
			}
			settle();
		}
		service.onDestroy();
	}

	private void type(String[] words) throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (words[0].equals("back")) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (words[0].equals("item")) {
			shadowOf(dialog).clickOnItem(Integer.parseInt(words[1]));
		} else if (words[0].equals("yes") || words[0].equals("no")) {
			dialog.getButton(words[0].equals("yes") ? DialogInterface.BUTTON_POSITIVE
					: DialogInterface.BUTTON_NEGATIVE).performClick();
		} else {
			activity.findViewById(R.id.class.getField(words[0]).getInt(null)).performClick();
		}
	}

	/** Runs the main looper for a second, so that the service and the player answer, then shows the screen. */
	private void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			lastIntent = i;
		}
		View button = activity.findViewById(R.id.playPauseButton);
		System.out.println("button: " + (shadowOf(button.getBackground()).getCreatedFromResId()
				== R.drawable.stop_button ? "stop" : "play"));
		System.out.println("spinner: " + (activity.findViewById(R.id.progress).isShown() ? "shown" : "hidden"));
		WebView web = (WebView) activity.findViewById(R.id.facebookView);
		System.out.println("panel: " + (web.isShown() ? "web page " + shadowOf(web).getLastLoadedUrl() : "player"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			CharSequence message = shadowOf(dialog).getMessage();
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + (TextUtils.isEmpty(message) ? "" : " / " + message));
			ListAdapter rows = dialog.getListView() == null ? null : dialog.getListView().getAdapter();
			for (int i = 0; rows != null && i < rows.getCount(); i++) {
				View row = rows.getView(i, null, dialog.getListView());
				System.out.println("  item " + i + ": " + ((TextView) row.findViewById(R.id.callDialogRowText)).getText());
			}
		}
		if (lastIntent != null) {
			Intent inner = lastIntent.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("last intent: " + lastIntent.toUri(0) + (inner == null ? ""
					: " around " + inner.toUri(0) + " to " + Arrays.toString(inner.getStringArrayExtra(Intent.EXTRA_EMAIL))));
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			System.out.println("notification: " + n.tickerText);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/screen.png" + (activity.isFinishing() ? " (the screen finished)" : ""));
		System.out.println();
	}
}
