/*
 * run builds an AlertDialog for an id: a switch picks the title and message resources, whether a
 * negative button is added and, for 31, a text field, and then the caller's title and message, if
 * set, override them. Each button, the cancel and the show event are forwarded to the listener
 * with the id. The title and message stay set across calls, so a runner reused for another id
 * keeps them.
 */
package com.taldelin.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.taldelin.R;

/**
 * Shows the app's numbered dialogs and reports their buttons to an ActionListener: 3 no network,
 * 21 signed in, 22 signed out, 23 sign-in error, 24 back to home, 27 untrusted time, 28 no licence,
 * 29 error, 30 back to the kids page, 31 external playback URL, 32 play external stream, 34 kids
 * lock hint. Titles and messages set by the caller replace the dialog's own.
 */
public class ActionRunner {
	private final FragmentActivity activity;
	private final ActionListener listener;
	private String title;
	private String message;

	public ActionRunner(FragmentActivity activity, ActionListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public ActionRunner(FragmentActivity activity) {
		this(activity, new ActionListener() {
		});
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** Shows dialog id. */
	public void run(final int id) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Only dialog 31 gets an input field; it is passed to onActionConfirmed, so every other
		// dialog passes a null view.
		final EditText input = id == 31 ? new EditText(activity) : null;
		// Defaults for ids not named in the switch, such as 29: an error title and a generic
		// message.
		int titleRes = R.string.error;
		int messageRes = R.string.other_error;
		// True adds a negative button; whether back closes the dialog stays the builder's default
		// unless a case changes it.
		boolean cancel = false;
		switch (id) {
		case 3:
			titleRes = R.string.an_internet_connection_is_needed;
			messageRes = R.string.check_your_internet_connection;
			builder.setNeutralButton(R.string.action_stop, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onActionNeutral(id);
				}
			});
			cancel = true;
			break;
		case 21:
			titleRes = R.string.action_signed_in_title;
			messageRes = R.string.action_signed_in_message;
			break;
		case 22:
			titleRes = R.string.action_signed_out_title;
			messageRes = R.string.action_signed_out_message;
			// Dialog 22 cannot be closed by back or an outside touch, so onActionDismissed never
			// fires for it.
			builder.setCancelable(false);
			break;
		case 23:
			messageRes = R.string.login_error;
			break;
		case 24:
			titleRes = R.string.action_page_unavailable;
			messageRes = R.string.action_back_to_home;
			cancel = true;
			break;
		case 27:
			messageRes = R.string.action_untrusted_time;
			break;
		case 28:
			messageRes = R.string.action_no_licence;
			break;
		case 30:
			titleRes = R.string.action_page_unavailable;
			messageRes = R.string.action_back_to_kids;
			cancel = true;
			break;
		case 31:
			titleRes = R.string.external_Playback_url;
			// Zero means no message resource, so without a caller message dialog 31 shows only its
			// title and the field.
			messageRes = 0;
			// Gives the field a known id, so a listener can find it in the view it receives.
			input.setId(R.id.text);
			builder.setView(input);
			cancel = true;
			break;
		case 32:
			titleRes = R.string.action_play_external_title;
			messageRes = R.string.action_play_external_message;
			cancel = true;
			break;
		case 34:
			titleRes = R.string.action_kids_lock_title;
			messageRes = R.string.action_kids_lock_hint;
			break;
		default:
			break;
		}
		builder.setTitle(title != null ? title : activity.getString(titleRes));
		// The message is left out only when there is neither a caller message nor a resource,
		// which only dialog 31 can reach.
		if (message != null || messageRes != 0) {
			builder.setMessage(message != null ? message : activity.getString(messageRes));
		}
		// Positive label: try again for 3, yes for 32 and OK otherwise.
		builder.setPositiveButton(id == 3 ? R.string.try_again : id == 32 ? R.string.yes : R.string.Ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onActionConfirmed(id, input);
					}
				});
		if (cancel) {
			// Negative label: close for 3, no for 32 and cancel otherwise; for example run(32)
			// shows yes and no.
			builder.setNegativeButton(id == 3 ? R.string.action_close : id == 32 ? R.string.action_no : R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							listener.onActionCancelled(id);
						}
					});
		}
		// Back or an outside touch reaches onActionDismissed rather than onActionCancelled; the
		// buttons do not trigger this listener.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onActionDismissed(id);
			}
		});
		AlertDialog dialog = builder.create();
		// Set on the created dialog, since it fires when show is called below.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				listener.onActionShown(id);
			}
		});
		dialog.show();
	}
}
