/*
 * start launches the first activity, then settle loops: it idles the main looper, starts any
 * activities the app asked for, delivers the results of finished ones, and restarts the quiet
 * timer whenever either happened. stack keeps every activity ever built, finished ones included,
 * and top() skips the finishing ones. callers links an activity started for a result to the
 * activity that asked for it, so returnResults can call receiveResult once it finishes.
 * visibleTexts walks view trees so tests can assert on what is on screen.
 */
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host's part under Robolectric: starts the activities the app asks for, one on
 * top of the other in the order it asked, hands each result back to the activity that asked for it,
 * and runs the main looper while the app's background work answers.
 */
public class AppHost {
	/** The started activities, oldest first. */
	public final List<Activity> stack = new ArrayList<Activity>();
	/** The started activities that owe a result, each to the activity that asked for it. */
	private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();

	/** Starts the activity the intent names and runs the app until it has been quiet for quietMillis. */
	public Activity start(Intent intent, long quietMillis) {
		launch(intent);
		return settle(quietMillis);
	}

	/** Runs the main looper, starting each activity the app asks for, until quietMillis pass with nothing new. */
	public Activity settle(long quietMillis) {
		// The loop ends only after quietMillis pass with no start and no result. For example, with
		// quietMillis 300, a start at 200 ms moves the end to at least 500 ms.
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			shadowOf(Looper.getMainLooper()).idle();
			// The non-short-circuit | runs both methods on every pass; with || a pass that started
			// an activity would skip delivering results.
			if (startAsked() | returnResults()) {
				quietSince = System.currentTimeMillis();
			} else {
				sleep();
			}
		}
		// May be null when every activity is finishing.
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
		// Only dialogs that are still showing contribute, after the top activity's texts.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				collect(dialog.getWindow().getDecorView(), texts);
			}
		}
		return texts;
	}

	/** Starts the activities asked for since the last look, oldest first, above the activity that asked. */
	private boolean startAsked() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Keyed by identity, so a lookup finds only the very Intent object that was recorded with
		// its request code.
		Map<Intent, Integer> requestCodes = new IdentityHashMap<Intent, Integer>();
		for (IntentForResult next; (next = application.getNextStartedActivityForResult()) != null;) {
			requestCodes.put(next.intent, next.requestCode);
		}
		List<Intent> asked = new ArrayList<Intent>();
		// Robolectric hands back started intents most recent first, so inserting each at the front
		// leaves asked oldest first: A then B come back as B, A and end up as [A, B].
		for (Intent next; (next = application.getNextStartedActivity()) != null;) {
			asked.add(0, next);
		}
		// Taken before launching, so every intent from this pass is credited to the activity that
		// was on top before any of them.
		Activity caller = top();
		for (Intent intent : asked) {
			// Intents with no component are consumed without launching, but they still count as
			// activity for the quiet timer.
			if (intent.getComponent() != null) {
				Activity started = launch(intent);
				Integer requestCode = requestCodes.get(intent);
				// A negative request code means the intent was started without asking for a
				// result.
				if (caller != null && requestCode != null && requestCode >= 0) {
					callers.put(started, caller);
				}
			}
		}
		return !asked.isEmpty();
	}

	/** Hands the result of each finished activity that owes one to the activity that asked for it. */
	private boolean returnResults() {
		boolean returned = false;
		// Iterates over a copy because entries are removed inside the loop.
		for (Activity finished : new ArrayList<Activity>(callers.keySet())) {
			if (finished.isFinishing()) {
				// receiveResult is given the intent the finished activity was started with, so the
				// caller's shadow can match the request, along with the result code and data.
				shadowOf(callers.remove(finished)).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent());
				returned = true;
			}
		}
		return returned;
	}

	private Activity launch(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() drives the new activity through create, start and resume until it is visible
			// before it joins the stack.
			stack.add(Robolectric.buildActivity(type, intent).setup().get());
			return stack.get(stack.size() - 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Texts are trimmed, and blank ones are skipped.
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
			// A 5 ms pause between idle passes keeps the loop from spinning while background
			// threads work.
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
