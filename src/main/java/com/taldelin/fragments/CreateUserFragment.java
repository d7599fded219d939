/*
 * Builds the profile form, fills it from the stored preferences and the app context, and reports
 * every edit to an optional ProfileListener as unsaved. A submit runs every RegistrationValidator
 * check and shows the first message on failure; otherwise it sends a RegisterRequest through
 * ServiceManager. On success the opt-in and zip code are written to the preferences and the
 * validator's account listener is registered. The pageName argument then chooses between a
 * settings save, which reports the form as saved, and registration, which completes the sign-in
 * and closes the activity.
 */
package com.taldelin.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelin.R;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.login.PreferenceStore;
import com.taldelin.requests.RegisterRequest;
import com.taldelin.support.AppContext;
import com.taldelin.support.AppSettings;
import com.taldelin.support.RegistrationValidator;

/**
 * The GO-profile form: user id, e-mail with confirmation, newsletter opt-in, zip code and city,
 * checked by RegistrationValidator and sent to the server. In the settings (argument pageName 14)
 * it saves the profile and reports unsaved edits to its listener; in registration a valid form
 * completes the sign-in.
 */
public class CreateUserFragment extends Fragment implements View.OnClickListener {
	/** Page name of the settings' profile section. */
	private static final int SETTINGS_PAGE = 14;

	/**
	 * Optional; reportEdited drops every report while it is null.
	 */
	private ProfileListener profileListener;
	private EditText goIdField;
	private EditText emailField;
	private EditText emailConfirmField;
	private CheckBox optInBox;
	private EditText zipField;
	private EditText cityField;
	private TextView errorText;

	public void setProfileListener(ProfileListener listener) {
		profileListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.registration_form, container, false);
		goIdField = (EditText) view.findViewById(R.id.reg_go_id);
		emailField = (EditText) view.findViewById(R.id.reg_email);
		emailConfirmField = (EditText) view.findViewById(R.id.reg_email_confirm);
		optInBox = (CheckBox) view.findViewById(R.id.reg_opt_in);
		zipField = (EditText) view.findViewById(R.id.reg_zip);
		cityField = (EditText) view.findViewById(R.id.reg_city);
		errorText = (TextView) view.findViewById(R.id.reg_error);
		view.findViewById(R.id.reg_submit).setOnClickListener(this);

		// A hidden field is still read, validated and sent on submit; the feature flags only
		// decide whether it is visible.
		if (!AppSettings.getInstance().isEnabled(AppSettings.FeatureFlags.REGISTRATION_ZIP_CODE)) {
			zipField.setVisibility(View.GONE);
		}
		if (!AppSettings.getInstance().isEnabled(AppSettings.FeatureFlags.REGISTRATION_CITY_COUNTRY)) {
			cityField.setVisibility(View.GONE);
		}

		// Prefilling happens before the watchers are attached below, so loading stored values does
		// not report the form as edited.
		goIdField.setText(AppContext.getInstance().getUserName());
		zipField.setText(PreferenceStore.getString(getActivity(), "Zipcode"));
		// The preference holds a boolean as text; an absent key reads as an empty string, which
		// parses as false.
		optInBox.setChecked(Boolean.parseBoolean(PreferenceStore.getString(getActivity(), "marketingOptIn")));

		// One watcher serves every text field; any change counts as an unsaved edit, even typing a
		// value back to what it was.
		TextWatcher editWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				reportEdited(true);
			}
		};
		goIdField.addTextChangedListener(editWatcher);
		emailField.addTextChangedListener(editWatcher);
		emailConfirmField.addTextChangedListener(editWatcher);
		zipField.addTextChangedListener(editWatcher);
		cityField.addTextChangedListener(editWatcher);
		optInBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				reportEdited(true);
			}
		});
		return view;
	}

	private void reportEdited(boolean edited) {
		if (profileListener != null) {
			profileListener.onProfileChanged(edited);
		}
	}

	@Override
	public void onClick(View view) {
		// A new validator for each submit; the response callback captures this same instance to
		// finish the account steps.
		final RegistrationValidator validator = new RegistrationValidator();
		validator.clearError();
		// Every field is checked so that each bad one is marked; the first message is shown.
		String[] errors = new String[] { validator.validateGoId(goIdField),
				validator.validateEmailWithOptIn(emailField, emailConfirmField, optInBox),
				validator.validateZipCode(zipField), validator.validateCity(cityField) };
		// Example: with a bad e-mail and a bad zip code both fields are marked, and the loop shows
		// the e-mail message because it comes first in the array.
		if (validator.hasError()) {
			for (String error : errors) {
				if (error != null) {
					errorText.setText(error);
					break;
				}
			}
			errorText.setVisibility(View.VISIBLE);
			return;
		}
		errorText.setVisibility(View.GONE);
		// Values are trimmed before sending, and onRegistered stores the same trimmed zip code.
		RegisterRequest request = new RegisterRequest(goIdField.getText().toString().trim(),
				emailField.getText().toString().trim(), optInBox.isChecked(), zipField.getText().toString().trim(),
				cityField.getText().toString().trim());
		request.setCallback(new ResponseListener() {
			@Override
			public void onResponse(ServiceResponse response) {
				onRegistered(validator);
			}

			@Override
			public void onError(ServiceResponse response) {
				// Error type 1 gets the no-network message and every other type the general server
				// message; the form keeps its input so it can be sent again.
				errorText.setText(response.getErrorType() == 1 ? R.string.no_network_message
						: R.string.server_communicating_error);
				errorText.setVisibility(View.VISIBLE);
			}
		});
		ServiceManager.getInstance().submit(request);
	}

	/** The server recorded the form: the profile is saved, or the sign-in completes. */
	private void onRegistered(RegistrationValidator validator) {
		// Both values are stored as strings, the form onCreateView reads them back in; e-mail and
		// city are not stored.
		PreferenceStore.putStrings(getActivity(), new String[] { "marketingOptIn", "Zipcode" },
				new String[] { String.valueOf(optInBox.isChecked()), zipField.getText().toString().trim() });
		validator.registerAccountListener();

		Bundle args = getArguments();
		// With no arguments, or with any other page name, the form counts as part of registration.
		if (args != null && args.getInt("pageName") == SETTINGS_PAGE) {
			// Tells the listener the saved form has no pending edits, undoing the reports sent
			// while typing.
			reportEdited(false);
			Toast.makeText(getActivity(), R.string.profile_saved, Toast.LENGTH_SHORT).show();
		} else {
			// getActivity().finish() needs the fragment to be attached when the response arrives.
			validator.completeSignIn();
			getActivity().finish();
		}
	}

	/** Told whether the form holds edits that were not saved. */
	public interface ProfileListener {
		void onProfileChanged(boolean unsaved);
	}
}
