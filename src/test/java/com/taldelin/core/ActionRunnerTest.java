/*
 * Runs ActionRunner on a new FragmentActivity with a listener that records each call as text, then
 * clicks or cancels the dialog it shows and checks the recorded order. show starts every dialog in
 * its own activity, while the calls list and confirmedView are shared by all dialogs within one
 * test.
 */
package com.taldelin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.taldelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Which listener call each way out of a numbered dialog makes.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionRunnerTest {
	private final List<String> calls = new ArrayList<String>();
	private View confirmedView;

	private final ActionListener listener = new ActionListener() {
		@Override
		public void onActionConfirmed(int id, View view) {
			calls.add("confirmed " + id);
			confirmedView = view;
		}

		@Override
		public void onActionCancelled(int id) {
			calls.add("cancelled " + id);
		}

		@Override
		public void onActionDismissed(int id) {
			calls.add("dismissed " + id);
		}

		@Override
		public void onActionNeutral(int id) {
			calls.add("neutral " + id);
		}
	};

	private AlertDialog show(int id) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		new ActionRunner(activity, listener).run(id);
		// The dialog that run shows is the latest one Robolectric recorded.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void urlDialogHandsItsTextFieldToTheListener() {
		AlertDialog dialog = show(31);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets callbacks posted by the click run before the check.
		ShadowLooper.idleMainLooper();
		assertEquals("[confirmed 31]", calls.toString());
		// The confirmed view holds the text field, so the listener can read the typed URL from it.
		assertTrue(confirmedView.findViewById(R.id.text) instanceof EditText);
	}

	@Test
	public void noNetworkDialogHasThreeWaysOut() {
		// Negative, neutral and cancel each make exactly one listener call, recorded in the order
		// triggered; cancel reports as dismissed, not as cancelled.
		show(3).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		show(3).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		show(3).cancel();
		ShadowLooper.idleMainLooper();
		assertEquals("[cancelled 3, neutral 3, dismissed 3]", calls.toString());
	}
}
