/*
 * Each test opens Settings through SettingsTest with this class's BackendRule and AppHost, then
 * opens the Parental Controls page and drives it through its views and dialogs, signing out
 * afterwards. Helpers wrap the gestures: pick chooses a rating in a row's list dialog, enterPin
 * taps digits on the popup keypad, save clicks save and settles for 500 ms, and changePin fills
 * the change-PIN activity. Assertions read views on the page, the latest dialog and
 * AppHost.visibleTexts.
 */
package com.taldelin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldelin.AppHost;
import com.taldelin.BackendRule;
import com.taldelin.R;
import com.taldelin.data.UserSession;
import com.taldelin.support.views.ChangePinTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings → Parental Controls for anna (PIN 1234, sub-account movies PG) against the backend
 * stand-in: the ratings picker, the PIN keypad, save, forgot PIN, change PIN and the prompt on
 * leaving with unsaved changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ParentalControlsTest {
	/**
	 * Compared exactly, both on the page's error line and on the change-PIN screen.
	 */
	private static final String WRONG_PIN = "The parental PIN you entered is incorrect.";
	@Rule
	public BackendRule backend = new BackendRule();
	private final AppHost host = new AppHost();
	private View page;

	@Before
	public void openParentalControls() throws Exception {
		SettingsTest.openSettings(backend, host);
		// page is reassigned whenever a test reopens the page, so the helpers always read the
		// current view tree.
		page = SettingsTest.open(host, R.string.settings_parental_control);
	}

	@After
	public void leaveSignedOut() {
		// Signs out after every test, in addition to the reset BackendRule performs before the
		// next one.
		SettingsTest.signOut();
	}

	@Test
	public void saveRefusesAWrongPinAndKeepsTheRatingsSavedWithTheRightOne() {
		// The ratings start as saved for anna: sub-account movies PG, primary account movies
		// unrestricted.
		assertEquals("PG", text(R.id.sub_movies_type));
		assertEquals(string(R.string.movies_unrestricted), text(R.id.primary_movies_type));
		pick(R.id.subaccount_movies_layout, "R");
		assertEquals("R", text(R.id.sub_movies_type));
		// Picking R changes only the shown value; PIN 9999 is then refused, the field is cleared,
		// and the session keeps PG.
		enterPin("9999");
		save();
		assertEquals("", text(R.id.parental_pin));
		assertEquals(WRONG_PIN, text(R.id.errordesc));
		assertEquals("PG", UserSession.getInstance().getAccountInfo().getSubMoviesRating());

		enterPin("1234");
		save();
		// Captured before the confirmation is accepted, because top() stops returning this
		// activity once it is finishing.
		Activity settings = host.top();
		assertTrue(host.visibleTexts().contains(string(R.string.your_changes_has_been_saved)));
		button(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(300);
		assertTrue(settings.isFinishing());

		// Relaunching and reading R again shows the rating came back from the backend rather than
		// from the old page.
		SettingsTest.launchToSettings(host);
		page = SettingsTest.open(host, R.string.settings_parental_control);
		assertEquals("R", text(R.id.sub_movies_type));
	}

	@Test
	public void anEmptyPinIsRefusedBeforeAnyRequest() {
		save();
		assertEquals(string(R.string.please_provide_the_parental_PIN), text(R.id.errordesc));
		// The progress bar staying GONE shows the empty PIN was rejected before any request was
		// made.
		assertEquals(View.GONE, page.findViewById(R.id.ProgressBar01).getVisibility());
	}

	@Test
	public void aSaveThatFailsLeavesSaveUsable() {
		enterPin("1234");
		// The server is stopped after the PIN is entered, so only the save request fails.
		backend.server.stop();
		save();
		assertEquals(View.GONE, page.findViewById(R.id.ProgressBar01).getVisibility());
		// A three-digit PIN now produces the 4-digit error, which proves save still responds after
		// the failure.
		enterPin("123");
		save();
		assertEquals(string(R.string.your_parental_controls_PIN_must_be_4_digits), text(R.id.errordesc));
	}

	@Test
	public void forgotPinAsksThenSendsTheReminder() {
		page.findViewById(R.id.forgot_your_pin).performClick();
		// 100 ms lets the confirmation dialog appear; the 500 ms after accepting covers the
		// reminder request and its answer.
		host.settle(100);
		assertTrue(host.visibleTexts().contains(string(R.string.would_you_like_to_send_your_PIN)));
		button(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(500);
		assertTrue(host.visibleTexts().contains(string(R.string.pin_successfully_sent_to_email)));
	}

	@Test
	public void changePinChecksTheCurrentPinAndTheNewOneThenHolds() {
		page.findViewById(R.id.change_your_pin).performClick();
		// The returned activity is the new top, the one the change-PIN click started.
		Activity change = host.settle(300);
		assertTrue(change instanceof ChangePinTab);
		// A wrong current PIN keeps the screen open, clears old_pin and shows the wrong-PIN text.
		changePin(change, "1111", "4321");
		assertEquals("", ((EditText) change.findViewById(R.id.old_pin)).getText().toString());
		assertEquals(WRONG_PIN, ((TextView) change.findViewById(R.id.change_pin_error)).getText().toString());
		changePin(change, "1234", "4321");
		assertTrue(change.isFinishing());

		// After the change, the old PIN 1234 is refused and 4321 saves, so the new PIN took effect
		// on the backend.
		enterPin("1234");
		save();
		assertEquals(WRONG_PIN, text(R.id.errordesc));
		enterPin("4321");
		save();
		assertTrue(host.visibleTexts().contains(string(R.string.your_changes_has_been_saved)));
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() {
		String prompt = string(R.string.your_changes_has_not_been_saved_do_want_to_leave_this_page);
		// Switching pages with nothing changed must not show the leave prompt.
		assertNotNull(SettingsTest.open(host, R.string.settings_preferences).findViewById(R.id.allow_three_g));
		assertFalse(host.visibleTexts().contains(prompt));

		page = SettingsTest.open(host, R.string.settings_parental_control);
		// Kept so its visibility can be checked after the page is switched.
		View parental = page.findViewById(R.id.content_scroll_view);
		pick(R.id.primaryaccount_tv_layout, "TV-14");
		SettingsTest.open(host, R.string.settings_preferences);
		assertTrue(host.visibleTexts().contains(prompt));
		// The negative button stays on the page with TV-14 still picked; later the positive button
		// leaves and hides the page.
		button(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle(100);
		assertEquals("TV-14", text(R.id.primary_tv_type));
		assertTrue(parental.isShown());

		SettingsTest.open(host, R.string.settings_preferences);
		button(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(300);
		assertFalse(parental.isShown());
		assertNotNull(host.top().findViewById(R.id.allow_three_g));
	}

	/** Opens the picker of a rating row and picks a rating. */
	private void pick(int row, String rating) {
		page.findViewById(row).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicks every item that equals the rating, comparing adapter items as strings; with no
		// match nothing is clicked, and the caller's assertion fails.
		for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
			if (rating.equals(picker.getListView().getAdapter().getItem(i))) {
				shadowOf(picker).clickOnItem(i);
			}
		}
	}

	/** Touches the PIN field, taps the digits on the keypad that opens, then its set-PIN key. */
	private void enterPin(String pin) {
		long now = SystemClock.uptimeMillis();
		// A touch down at (1, 1) on the PIN field opens the keypad popup, which
		// getLatestPopupWindow then returns.
		page.findViewById(R.id.parental_pin).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		PopupWindow keypad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		int[] digits = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5,
				R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9 };
		for (char digit : pin.toCharArray()) {
			// digit - '0' turns a character into an index, so '7' selects button_7; the pin may
			// contain only the characters 0 to 9.
			keypad.getContentView().findViewById(digits[digit - '0']).performClick();
		}
		keypad.getContentView().findViewById(R.id.button_setpin).performClick();
		// After the set-PIN key the field must show exactly the digits tapped.
		assertEquals(pin, text(R.id.parental_pin));
	}

	private void save() {
		page.findViewById(R.id.parental_save_changes).performClick();
		host.settle(500);
	}

	private void changePin(Activity change, String current, String newPin) {
		((EditText) change.findViewById(R.id.old_pin)).setText(current);
		((EditText) change.findViewById(R.id.new_pin)).setText(newPin);
		((EditText) change.findViewById(R.id.new_pin_confirm)).setText(newPin);
		change.findViewById(R.id.change_pin_save).performClick();
		host.settle(500);
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static Button button(int which) {
		// Always the most recent dialog, which must be an AlertDialog.
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
