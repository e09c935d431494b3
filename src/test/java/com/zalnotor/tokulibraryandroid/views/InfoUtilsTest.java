/*
 * Tests for the dialog helper that an ABaseActivity hands out: each dialog is shown, a button is
 * clicked or the dialog cancelled, and the choice the listener receives is recorded in order. The
 * progress dialog and message dialogs hide each other, the same progress dialog object is reused,
 * and destroying the activity closes both, while a detach before a posted request lands means no
 * dialog is created.
 */
package com.zalnotor.tokulibraryandroid.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.zalnotor.tokulibraryandroid.activities.ABaseActivity;
import com.zalnotor.tokulibraryandroid.views.InfoUtils.IDialogListener.EChoice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** InfoUtils dialogs of a base activity: message, rate and progress dialogs. */
@RunWith(RobolectricTestRunner.class)
public class InfoUtilsTest {
	/**
	 * Minimal concrete host so Robolectric can build an activity that owns an InfoUtils.
	 */
	public static class Host extends ABaseActivity {}

	/**
	 * Every listener in a test appends here, so one final assertion checks the order of all
	 * choices.
	 */
	private final List<EChoice> aChoices = new ArrayList<>();

	private static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Listener delivery may be posted, so the main looper is idled after the click before results
	 * are checked.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void messageAndRateDialogsReportTheButtonPressed() {
		InfoUtils infoUtils = Robolectric.buildActivity(Host.class).setup().get().getInfoUtils();

		infoUtils.showInfo("Delete?", "Yes", "No", aChoices::add);
		AlertDialog question = latestAlert();
		assertTrue(question.isShowing());
		// With no title given, the dialog shows "Information".
		assertEquals("Information", shadowOf(question).getTitle().toString());
		assertEquals("Delete?", shadowOf(question).getMessage().toString());
		// The negative button reports NO and closes the dialog.
		click(question, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(question.isShowing());

		// One button text only: a single button that reports OK.
		infoUtils.showInfo("Saved", "Done", aChoices::add);
		AlertDialog info = latestAlert();
		// The single button is labelled "OK", not with the text passed in.
		assertEquals("OK", info.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		click(info, DialogInterface.BUTTON_NEUTRAL);

		infoUtils.showRateDialog("Rate us", "Like it?", "Rate", "Later", "Never", aChoices::add);
		AlertDialog rate = latestAlert();
		// In the rate dialog the middle text goes on the neutral button, which reports NEUTRAL;
		// the positive button reports YES.
		assertEquals("Later", rate.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		click(rate, DialogInterface.BUTTON_NEUTRAL);
		infoUtils.showRateDialog("Rate us", "Like it?", "Rate", "Later", "Never", aChoices::add);
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		infoUtils.showRateDialog("Rate us", "Like it?", "Rate", "Later", "Never", aChoices::add);
		// Cancelling instead of clicking reports DISMISS.
		latestAlert().cancel();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(EChoice.NO, EChoice.OK, EChoice.NEUTRAL, EChoice.YES, EChoice.DISMISS), aChoices);
	}

	@Test
	public void progressDialogGivesWayToMessagesIsReusedAndClosesWithTheActivity() {
		ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
		InfoUtils infoUtils = controller.get().getInfoUtils();

		infoUtils.showProgressDialog("Loading", aChoices::add);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Cancelling the progress dialog reports DISMISS to its listener.
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(EChoice.DISMISS), aChoices);

		infoUtils.showProgressDialog("Loading");
		// A second request reuses the same ProgressDialog object.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertTrue(progress.isShowing());
		// A message hides the progress dialog; asking for progress again hides the message and
		// reshows the same progress dialog.
		infoUtils.showInfo("Done");
		AlertDialog message = latestAlert();
		assertFalse(progress.isShowing());
		assertTrue(message.isShowing());
		assertNotSame(progress, message);

		infoUtils.showProgressDialog("Sending");
		assertFalse(message.isShowing());
		assertTrue(progress.isShowing());

		// Destroying the activity closes both dialogs.
		controller.pause().stop().destroy();
		assertFalse(progress.isShowing());
		assertFalse(message.isShowing());
	}

	@Test
	public void progressDialogAskedForOnAnotherThreadIsDroppedWhenDetachComesFirst() throws Exception {
		InfoUtils infoUtils = Robolectric.buildActivity(Host.class).setup().get().getInfoUtils();
		// From a worker thread the request is posted to the main looper; detach runs before that
		// post, so when the looper idles no dialog is created.
		Thread worker = new Thread(() -> infoUtils.showProgressDialog("Loading"));
		worker.start();
		worker.join();
		infoUtils.detach();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
