/*
 * Stores the kids lock as one boolean preference and derives the visibility and deep-link checks
 * from it. A toggle takes two steps: requestToggle, after an optional PIN check, records the
 * target state in a static field and broadcasts an intent; each screen's KidsLockToggleTask, run
 * on that broadcast, writes the target to the preference and lets its subclass update the screen.
 * Because the target is worked out once before the broadcast, several screens running their task
 * all write the same value rather than flipping it back and forth.
 */
package com.taldelin.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.taldelin.HBOApplication;
import com.taldelin.R;

import com.taldelin.data.UserSession;
import com.taldelin.support.AppSettings;
import com.taldelin.support.deeplink.AccountManager;

/**
 * The kids lock and the checks that depend on it. While the lock is closed the app stays in the
 * kids area: pages that fail fall back to the kids page, back does not leave a page, and deep
 * links are not followed. The lock state is kept in the preferences.
 */
public class DeepLinkUtils {
	/**
	 * Key of the boolean preference; an absent key means the lock is open.
	 */
	private static final String KEY_KIDS_LOCK = "kidsLockClosed";
	/** The state the user asked the lock to turn to; every open screen's toggle task sets it. */
	private static boolean requestedClosed;
	/**
	 * The index in this array is the digit a button enters, so button_3 appends 3.
	 */
	private static final int[] DIGIT_BUTTONS = { R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4,
			R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9 };
	/**
	 * One dot per PIN digit; the array's length caps how many digits the pad accepts.
	 */
	private static final int[] PIN_DOTS = { R.id.image_pin1, R.id.image_pin2, R.id.image_pin3, R.id.image_pin4 };

	public static boolean isKidsLockClosed() {
		return PreferenceStore.getBoolean(KEY_KIDS_LOCK, false);
	}

	/** The lock is offered when the menu has a kids category, and always while it is closed. */
	public static boolean isKidsLockItemVisible() {
		AccountManager manager = AccountManager.getInstance();
		// A null AccountManager or a missing KID nav element hides the item, unless the lock is
		// closed.
		return isKidsLockClosed() || (AppSettings.getInstance().isKidsProfileEnabled() && manager != null
				&& manager.getNavElement("KID") != null);
	}

	/** True while a kids-locked session holds the user in the kids area. */
	public static boolean isDeepLinkPending() {
		return isKidsLockClosed();
	}

	public static boolean isKidsProfile() {
		return UserSession.getInstance().getProfile().isKidsProfile();
	}

	/** Deep links are not followed while the kids lock is closed. */
	public static boolean isDisabled() {
		return isKidsLockClosed();
	}

	/**
	 * Asks every open screen to turn the lock over: each screen's toggle task then sets the one new state.
	 * Leaving the lock while an access PIN is saved first asks for it on the PIN pad over the tapped view.
	 */
	public static void requestToggle(View tapped) {
		// PreferenceStore returns an empty string for an absent key, so with no saved PIN the pad
		// is skipped.
		String pin = PreferenceStore.getString(tapped.getContext(), "masterPin");
		// Only opening a closed lock asks for the PIN; closing the lock never does.
		if (isKidsLockClosed() && pin.length() > 0) {
			askPin(tapped, pin);
		} else {
			sendToggle();
		}
	}

	private static void sendToggle() {
		// The target is the opposite of the stored state at send time; example: stored false gives
		// requestedClosed true, and every task that receives the broadcast then writes true.
		requestedClosed = !isKidsLockClosed();
		HBOApplication.getBroadcastManager().sendBroadcast(new Intent("com.taldelin.intent.toggleKidsLock"));
	}

	/** The right PIN opens the lock; a wrong one is told and leaves it closed. */
	private static void askPin(View tapped, final String pin) {
		final Context context = tapped.getContext();
		final View pad = LayoutInflater.from(context).inflate(R.layout.enter_pin, null);
		final PopupWindow popup = new PopupWindow(pad, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// Holds the digits for this pad only; each time the pad opens it starts empty.
		final StringBuilder entered = new StringBuilder();
		for (int i = 0; i < DIGIT_BUTTONS.length; i++) {
			final int digit = i;
			pad.findViewById(DIGIT_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Taps after four digits are ignored; each accepted tap fills the dot at the
					// current length before appending, so the first digit fills image_pin1.
					if (entered.length() < PIN_DOTS.length) {
						((ImageView) pad.findViewById(PIN_DOTS[entered.length()])).setImageResource(R.drawable.pin_dot);
						entered.append(digit);
					}
				}
			});
		}
		pad.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		pad.findViewById(R.id.button_setpin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				// The popup closes on either outcome; a match sends the toggle, while a mismatch
				// only shows a toast and the lock stays closed.
				if (entered.toString().equals(pin)) {
					sendToggle();
				} else {
					Toast.makeText(context, R.string.please_enter_a_valid_PIN, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The popup is focusable, which the true passed to its constructor sets, and is centered
		// in the tapped view's window.
		popup.showAtLocation(tapped, Gravity.CENTER, 0, 0);
	}

	/** Turns the kids lock to the state the user asked for, then tells the subclass. */
	public abstract static class KidsLockToggleTask {
		protected final Activity activity;

		public KidsLockToggleTask(Activity activity) {
			this.activity = activity;
		}

		protected abstract void onToggled();

		public void toggle() {
			// Writes the shared requestedClosed, so this must run after sendToggle has set it;
			// with no request made yet it writes false, the field's initial value.
			PreferenceStore.putBoolean(KEY_KIDS_LOCK, requestedClosed);
			onToggled();
		}
	}
}
