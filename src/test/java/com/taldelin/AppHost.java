package com.taldelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android host's part under Robolectric: starts the activities the app asks for, one on
 * top of the other, and runs the main looper while the app's background work answers.
 */
public class AppHost {
	/** The started activities, oldest first. */
	public final List<Activity> stack = new ArrayList<Activity>();

	/** Starts the activity the intent names and runs the app until it has been quiet for quietMillis. */
	public Activity start(Intent intent, long quietMillis) {
		launch(intent);
		return settle(quietMillis);
	}

	/** Runs the main looper, starting each activity the app asks for, until quietMillis pass with nothing new. */
	public Activity settle(long quietMillis) {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				launch(next);
				quietSince = System.currentTimeMillis();
			} else {
				sleep();
			}
		}
		return top();
	}

	/** The newest activity that is not finishing (null when all have finished). */
	public Activity top() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).isFinishing()) {
				return stack.get(i);
			}
		}
		return null;
	}

	/** The texts a user sees: the top activity's shown text views, then those of the dialogs on top. */
	public List<String> visibleTexts() {
		List<String> texts = new ArrayList<String>();
		if (top() != null) {
			collect(top().getWindow().getDecorView(), texts);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				collect(dialog.getWindow().getDecorView(), texts);
			}
		}
		return texts;
	}

	private void launch(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			stack.add(Robolectric.buildActivity(type, intent).setup().get());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			texts.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
