/*
 * Checks registration fields (GO ID, email with its confirmation, ZIP code, city). Each check
 * returns a localized error string, or null when the field passes, and most of them mark a failing
 * field with an error background. Every failing check sets a shared errorFlag that only clearError
 * resets, so callers clear it, run the checks, then read hasError. The class also finishes
 * sign-in: it marks the user logged in and starts a navigation update. It then either shows the
 * overlay or restarts app navigation, config and state, depending on state management.
 */
package com.taldelin.support;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;

import com.MAXGo.R;
import com.taldelin.HBOApplication;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.UserSession;
import com.taldelin.events.AccountEvent;
import com.taldelin.events.SessionEvent;
import com.taldelin.login.AccountNavigator;
import com.taldelin.login.AppNavigator;
import com.taldelin.login.LoginUtils;
import com.taldelin.login.NavigationHelper;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.tablet.fetch.WatchListManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationValidator {
    /**
     * Only validateGoId sets this white background, and only when the id is valid.
     */
    private static final int WHITE_BACKGROUND = R.drawable.white;
    private static final int ERROR_BACKGROUND = R.drawable.bg_edit_text_error;

    private Context context;
    /**
     * This flag carries over between calls: any failing validator sets it to true, and it goes
     * back to false only in clearError.
     */
    private boolean errorFlag;

    public RegistrationValidator(){
        context = HBOApplication.getAppContext();
    }

    /**
     * The id is trimmed first. Its length must be 3 to 14, and it may hold only letters, digits,
     * underscore and hyphen.
     */
    public String validateGoId(EditText goId) {

        String errorMessage = null;
        String goIdStr = goId.getText().toString().trim();

        // For example, an empty field gets the "please enter" message, "  ab " trims to "ab"
        // (length 2) and gets the length message, and a 15-character id also gets the length
        // message.
        if (goIdStr.length() < 3 || goIdStr.length() > 14) {
            if (goIdStr.length() == 0){
                errorMessage = context.getString(R.string.please_enter_your_go_id);
            } else {
                // GO ID must be between 3 to 14 characters
                errorMessage = context.getString(R.string.your_go_id_must_between_3_to_14_characters);
            }
            goId.setBackgroundResource(ERROR_BACKGROUND);

        } else {
            // find() succeeds on any character outside the allowed set, ignoring case. For
            // example, "go.user" fails on the dot, while "Go_User-1" passes.
            Pattern pattern = Pattern.compile("[^a-z0-9_-]", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(goIdStr);

            if (matcher.find()) {
                // GO ID cannot contain special characters
                errorMessage = context.getString(R.string.go_id_no_special_characters);
                goId.setBackgroundResource(ERROR_BACKGROUND);
            } else {
                //correct case, all valid input
                goId.setBackgroundResource(WHITE_BACKGROUND);
            }

        }

        if (errorMessage != null) {
            errorFlag = true;
        }
        return errorMessage;
    }

    /**
     * Passing a null opt-in box means the newsletter branch for an empty email can never fire.
     */
    public String validateEmail(EditText email, EditText emailConfirm) {
      return validateEmailWithOptIn(email, emailConfirm, null);
    }

    /**
     * The branches are tried in order: empty email, bad format, empty confirmation, then mismatch.
     * The confirmation field is never format-checked on its own; it only has to equal the email.
     */
    public String validateEmailWithOptIn(EditText email, EditText emailConfirm, CheckBox optIn) {
        String errorMessage = null;
        String emailStr = email.getText().toString().trim();
        String emailCStr = emailConfirm.getText().toString().trim();

        /* Checking valid email */
        String emailRegex = "([a-zA-Z0-9_.-])+@([a-zA-Z0-9_-])+\\.([a-zA-Z])+([.]?[a-zA-Z]+)";
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(emailStr);
        // An empty email is reported as a mismatch if the confirmation has text. It also fails if
        // the confirmation flag is on, the opt-in box is checked or parental controls are enabled.
        // Otherwise it passes with null.
        if (TextUtils.isEmpty(emailStr)) {
            if (!TextUtils.isEmpty(emailCStr)) {
                errorMessage = context.getString(R.string.the_emails_you_have_entered_does_not_match);
                email.setBackgroundResource(ERROR_BACKGROUND);
                emailConfirm.setBackgroundResource(ERROR_BACKGROUND);
            } else if(AppSettings.getInstance().isEnabled(AppSettings.FeatureFlags.REGISTRATION_EMAIL_CONFIRMATION)) {
                // enter email address.
                errorMessage = context.getString(R.string.enter_email_address);
                email.setBackgroundResource(ERROR_BACKGROUND);
                emailConfirm.setBackgroundResource(ERROR_BACKGROUND);
            } else if (optIn != null && optIn.isChecked()) {
                // opt in check box checked - email is required
                errorMessage = context.getString(R.string.an_email_address_is_required_to_receive_the_HBO_GO_newsletter);
                email.setBackgroundResource(ERROR_BACKGROUND);
                emailConfirm.setBackgroundResource(ERROR_BACKGROUND);
                // The opt-in box gets a red border, and nothing in this class resets it.
                optIn.setBackgroundResource(R.drawable.checkbox_border_red);
            } else if(UserSession.getInstance().getAccount().isParentalControlsEnabled()) {
                // parental controls enabled - email is required
                errorMessage = context.getString(R.string.an_email_address_is_required_while_parental_controls_is_enabled);
                email.setBackgroundResource(ERROR_BACKGROUND);
                emailConfirm.setBackgroundResource(ERROR_BACKGROUND);
            }
        } else if (!matcher.matches()) {
            errorMessage = context.getString(R.string.please_enter_a_valid_email_address);
            email.setBackgroundResource(ERROR_BACKGROUND);
            if (!TextUtils.isEmpty(emailCStr)) {
                emailConfirm.setBackgroundResource(ERROR_BACKGROUND);
            }
        } else if (TextUtils.isEmpty(emailCStr)) {
            errorMessage = context.getString(R.string.please_confirm_your_email_address);
            emailConfirm.setBackgroundResource(ERROR_BACKGROUND);
        } else if (!emailStr.equals(emailCStr)) {
            errorMessage = context.getString(R.string.the_emails_you_have_entered_does_not_match);
            email.setBackgroundResource(ERROR_BACKGROUND);
            emailConfirm.setBackgroundResource(ERROR_BACKGROUND);
        }
        if (errorMessage != null) {
            errorFlag = true;
        }

        return errorMessage;
    }

    /**
     * Validate ZIP code.
     *
     * @return
     *          String error message if not valid, null otherwise.
     */
    public String validateZipCode(EditText zipCode) {
        String errorMessage = null;

        // When this feature flag is off, the ZIP code is not checked and null is returned.
        if (AppSettings.getInstance().isEnabled(AppSettings.FeatureFlags.REGISTRATION_ZIP_CODE)) {
            boolean isValidZipCode = false;
            String zipCodeStr = zipCode.getText().toString().trim();

            // Only lengths 5 and 9 count as valid. For example, "12345-6789" has 10 characters and
            // fails.
            if (zipCodeStr.length() == 5 || zipCodeStr.length() == 9) {
                isValidZipCode = true;
            }

            // All-zero codes are checked first and get their own message, even though they are
            // numeric and of a valid length.
            if (zipCodeStr.equals("00000") || zipCodeStr.equals("000000000")) {
                errorFlag = true;
                errorMessage = context.getString(R.string.invalid_zip_code_please_enter_a_proper_one);
                zipCode.setBackgroundResource(ERROR_BACKGROUND);

            } else if (zipCodeStr.length() != 0 && (!isValidZipCode || !LoginUtils.isNumeric(zipCodeStr))) {
                errorFlag = true;
                errorMessage = context.getString(R.string.the_zip_code_must_be_5_digits);
                zipCode.setBackgroundResource(ERROR_BACKGROUND);
            }
        }

        return errorMessage;
    }

    public String validateCity(EditText city) {
        String errorMessage = null;

        if (AppSettings.getInstance().isEnabled(AppSettings.FeatureFlags.REGISTRATION_CITY_COUNTRY)) {
            String cityStr = city.getText().toString().trim();

            if(TextUtils.isEmpty(cityStr)) {
                // This repeats the outer flag check. On failure only the message and errorFlag are
                // set; the field's background is left as it is.
                if(AppSettings.getInstance().isEnabled(AppSettings.FeatureFlags.REGISTRATION_CITY_COUNTRY)) {
                    errorFlag = true;
                    errorMessage = context.getString(R.string.enter_city);
                }
            }
        }
        return errorMessage;
    }

    private void showOverlay(){
        // The registration state moves from 1 to 2; any other value is left as it is.
        if (AppState.getInstance().registrationState == 1){
            AppState.getInstance().registrationState = 2;
        }
        new PhoneNavigator().show(context, null, "overlay");
        AccountNavigator.start(context);
    }

    /**
     * The logged-in setting is written before the update task starts and before any navigation
     * happens.
     */
    public void completeSignIn(){
        AppSettings.getInstance().setLoggedIn(true);

        final NavigationHelper navHelper = new NavigationHelper();
        NavigationHelper.UpdateTask task = navHelper.new UpdateTask();
        task.execute(context, null, null);

        if (AppSettings.getInstance().isStateManagementEnabled()) {
            // overlayPending is set before showOverlay runs, so it is already true when the
            // overlay navigation starts.
            AppState.getInstance().overlayPending = true;
            showOverlay();
        } else {
            // Without state management, the navigator starts first, then config loads, state is
            // reset and refreshed, and the watch list is told loading is complete.
            AppNavigator.start(context);
            new ConfigLoader().load();
            AppState.getInstance().reset();
            AppState.getInstance().refresh();
            WatchListManager.getInstance().onComplete();
        }

    }

    public void registerSessionListener(){
        SessionEvent event = new SessionEvent();
        // A new event is submitted on every call, and nothing here prevents the same listener from
        // being registered twice.
        ServiceManager.getInstance().submit(event);
    }

    public void registerAccountListener(){
        AccountEvent event = new AccountEvent();
        ServiceManager.getInstance().submit(event);
    }


    public void clearError(){
        errorFlag = false;
    }

    public boolean hasError(){
        return errorFlag;
    }

}
