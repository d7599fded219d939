/*
 * Builds one of two alert dialogs over the player and turns each choice into a message on the
 * player's handler, which does the actual work. setPairingCompleted() must be called before
 * show(), because show() reads the flag once to choose between the completed confirmation and the
 * first pair-or-cancel prompt. Cancelling either dialog by back or an outside touch sends the same
 * abandon message as the cancel button.
 */
package com.taldelin.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.MAXGo.R;
import com.taldelin.activities.DevicePairing;

/**
 * The dialog the player shows when the account has reached its device limit (error 30-57). It
 * drives the pairing through the player's handler: 103 opens DevicePairing (the message data
 * become its extras), 102 abandons playback, and once pairing is completed its confirmation posts
 * 104, which shows DeactivationSuccessActivity before playback resumes.
 */
public class PairingDialog {
	private final Activity activity;
	private final Handler handler;
	private boolean pairingCompleted;

	public PairingDialog(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public void setPairingCompleted(boolean pairingCompleted) {
		this.pairingCompleted = pairingCompleted;
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(R.string.pairing_title)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						handler.sendEmptyMessage(102);
					}
				});
		// The completed dialog has only an OK button, so cancelling it is the only way out that
		// does not resume playback.
		if (pairingCompleted) {
			builder.setMessage(R.string.pairing_completed)
					.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.sendEmptyMessage(104);
						}
					});
		} else {
			builder.setMessage(R.string.pairing_message)
					.setPositiveButton(R.string.device_pairing_pair, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// obtainMessage() binds the message to this handler, so sendToTarget()
							// delivers it there; the device model travels in its data bundle under
							// DevicePairing's extra key.
							Message message = handler.obtainMessage(103);
							message.getData().putString(DevicePairing.EXTRA_DEVICE_NAME, Build.MODEL);
							message.sendToTarget();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.sendEmptyMessage(102);
						}
					});
		}
		// No reference to the dialog is kept, so this class cannot dismiss it later.
		builder.show();
	}
}
