/*
 * Checks the parts of RadioActivity that need no stream: the views on opening, the off button, the
 * web panel and Back, the e-mail dialog and the call dialog. setUp binds the service before
 * building the screen and idles the looper, so the status request and its answer have been
 * handled. Results are read through Robolectric shadows: queued started and stopped intents,
 * dialog contents, and the resource ids that drawables were made from. background is static and
 * package-visible so that PlaybackTest can use it too.
 */
package cz.cydevex.radiojihlava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Phone;

/**
 * The screen's jobs that need no stream: open, off, web page, e-mail, call.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {
	private Application app;
	private RadioAudioService service;
	private RadioActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Phone.bindService(app);
		activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
		// Handles the status reply that the service posted while the screen was set up.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void pressBack() {
		// The platform acts on Back only when an up follows a tracked down, so both events are
		// sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static int background(View button) {
		// Compares drawables by the resource id they were loaded from, so a test can check which
		// button image is set.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	@Test
	public void opensBoundAndStopped() {
		for (int id : new int[] { R.id.linearLayout1, R.id.textView1, R.id.offButton,
				R.id.relativeLayout1, R.id.mainLayout, R.id.imageView1, R.id.playPauseButton,
				R.id.linearLayout2, R.id.listenButton, R.id.facebookButton, R.id.emailButton,
				R.id.callButton }) {
			// isShown is true only when the view and every one of its ancestors are visible, so
			// this also checks the layout parents.
			assertTrue(view(id).isShown());
		}
		// MSG_STATUS reached the service, which answered MSG_STOP
		assertNotNull(service.clientMessenger);
		assertEquals(R.drawable.play_button, background(view(R.id.playPauseButton)));
		assertEquals(View.INVISIBLE, view(R.id.progress).getVisibility());
		// The web panel starts hidden, behind the player.
		assertEquals(View.INVISIBLE, view(R.id.facebookView).getVisibility());
	}

	@Test
	public void offStopsServiceAndFinishes() {
		view(R.id.offButton).performClick();
		idle();
		// Off must leave the foreground, queue a stop of the service and finish the screen.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(new ComponentName(app, RadioAudioService.class),
				shadowOf(app).getNextStoppedService().getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webPageShowsAndBackWalksItsHistory() {
		WebView web = (WebView) view(R.id.facebookView);
		view(R.id.facebookButton).performClick();
		assertEquals(activity.getString(R.string.facebookUrl), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.mainLayout).getVisibility());

		// a link opens inside the view, and Back returns from it before it closes the screen
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://m.facebook.com/a"));
		assertEquals("https://m.facebook.com/a", shadowOf(web).getLastLoadedUrl());
		// Two history entries let the view go back, so Back calls goBack once instead of finishing
		// the screen.
		shadowOf(web).pushEntryToHistory(activity.getString(R.string.facebookUrl));
		shadowOf(web).pushEntryToHistory("https://m.facebook.com/a");
		pressBack();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// The listen button swaps the two panels back.
		view(R.id.listenButton).performClick();
		assertEquals(View.VISIBLE, view(R.id.mainLayout).getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());
	}

	@Test
	public void backWithoutPageHistoryClosesScreen() {
		pressBack();
		// With the web panel hidden and no history, Back finishes the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emailYesStartsChooserAndNoCloses() {
		view(R.id.emailButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.write_us), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.write_email_q), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.write_email), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps an ACTION_SEND intent that carries the single address from the email
		// resource.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { activity.getString(R.string.email) },
				send.getStringArrayExtra(Intent.EXTRA_EMAIL));

		view(R.id.emailButton).performClick();
		// The second tap shows the same dialog object again.
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The earlier read emptied the queue, so null here means that No started nothing.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void callShowsBothRowsAndCallsThePickedOne() {
		view(R.id.callButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.phone), shadowOf(dialog).getTitle());
		ListAdapter rows = dialog.getListView().getAdapter();
		assertEquals(2, rows.getCount());
		// The expected texts and icons, in row order: studio first, traffic service second.
		int[] texts = { R.string.studio, R.string.dopravniServis };
		int[] icons = { R.drawable.studiocall, R.drawable.trafficcall };
		for (int i = 0; i < 2; i++) {
			View row = rows.getView(i, null, dialog.getListView());
			assertEquals(activity.getString(texts[i]),
					((TextView) row.findViewById(R.id.callDialogRowText)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.callDialogRowImage))
					.getDrawable()).getCreatedFromResId());
		}

		// Row 1 is the traffic service, so the call's data must be exactly its phone resource.
		shadowOf(dialog).clickOnItem(1);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(activity.getString(R.string.dopravniServisPhone), call.getDataString());
	}
}
