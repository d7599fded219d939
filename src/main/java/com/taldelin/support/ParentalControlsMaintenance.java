/*
 * Builds and runs the parental-controls settings screen. createView inflates the layout, fills the
 * four rating labels from the session's ParentalSettings, and records them with the PIN as the
 * saved baseline. Rating rows open ParentalDialogs pickers, and the PIN links open another
 * activity or send a reminder request. Save checks the PIN, copies the labels into the session
 * settings and submits an update task through the EventBus. Both tasks report to the shared
 * taskCallback: an OK update leads to a dialog that reloads app state and finishes the Activity,
 * and a failure restores the session settings from the baseline. The labels, PIN field and
 * baseline are static so hasUnsavedChanges can check them without an instance; createView must run
 * before any other instance method, and clearStaticViews drops them.
 */
package com.taldelin.support;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.MAXGo.R;
import com.taldelin.api.ParentalControlsUpdateTask;
import com.taldelin.api.PinReminderTask;
import com.taldelin.api.response.HttpResponse;
import com.taldelin.api.response.StringServerResponse;
import com.taldelin.core.http.task.HttpTask;
import com.taldelin.core.http.task.ResponseCallback;
import com.taldelin.core.service.queue.EventBus;
import com.taldelin.data.UserSession;
import com.taldelin.login.AppNavigator;
import com.taldelin.login.AppUtils;
import com.taldelin.login.FontManager;
import com.taldelin.login.LoginUtils;
import com.taldelin.login.NetworkUtils;
import com.taldelin.login.PreferenceStore;
import com.taldelin.phone.tabs.CategoryTabs;
import com.taldelin.support.deeplink.AccountManager;
import com.taldelin.support.deeplink.ParentalSettings;
import com.taldelin.support.views.ChangePinTab;
import com.taldelin.views.TypefacedTextView;

public class ParentalControlsMaintenance
        implements View.OnClickListener, View.OnTouchListener {
    /**
     * Dialog types passed to showDialog and showDialogLater; the saved-confirmation and
     * unsaved-changes dialogs use the literal types 2 and 6 instead.
     */
    private static final int DIALOG_FORGOT_PIN = 1;
    private static final int DIALOG_EMAIL_SENT = 3;
    private static final int DIALOG_ERROR = 4;

    private static final String TAG = "ParentalControlsMaintenance";
    /**
     * Held statically so the static hasUnsavedChanges and clearStaticViews can reach the views
     * created by the most recent createView call.
     */
    private static TextView subMoviesType;
    private static TextView subTvType;
    private static TextView primaryMoviesType;
    private static TextView primaryTvType;
    private static EditText pinField;
    /**
     * Baseline label texts and PIN captured at the end of createView; hasUnsavedChanges compares
     * against them, and applyRestrictions writes them back into the session after a failed update.
     */
    private static String savedPrimaryMovies = "";
    private static String savedPrimaryTv = "";
    private static String savedSubMovies = "";
    private static String savedSubTv = "";
    private static String savedPin = "";
    private Context context;
    private ViewGroup rootView;
    /**
     * True while a save or PIN-reminder request is in flight, so a second save click does not
     * submit another update; the callbacks, the offline branch and the invalid-PIN branch clear
     * it.
     */
    private boolean saving;
    private TextView errorView;
    private ProgressBar progressBar;
    /**
     * Created lazily by getPinKeypad and reused for the life of this instance.
     */
    private PinKeypad pinKeypad;
    /**
     * Shared by the update task and the reminder task; each branch hides the progress bar first,
     * so clicks that onClick ignores while it is visible work again.
     */
    private ResponseCallback taskCallback = new ResponseCallback() {
        @Override
        public void onSuccess(HttpResponse response) {
            progressBar.setVisibility(View.GONE);
            StringServerResponse serverResponse = (StringServerResponse) response;
            Intent intent;
            String status;
            String reminderStatus;
            String errorCode;
            String errorMessage;
            // Dispatches on the response's request id; ids other than 53 and 54 only hide the
            // progress bar.
            switch (response.getRequestId()) {
                case 53:
                    status = serverResponse.getStatus();
                    ParentalControlsMaintenance.this.saving = false;
                    intent = new Intent();
                    intent.setAction("finish_logout");
                    // The PIN in the field is written to the session for any status, before the
                    // status is checked.
                    UserSession.getInstance().getParentalSettings().setPin(ParentalControlsMaintenance.this.pinField.getText().toString());
                    // A null status, or one that is neither OK nor ERROR, leaves the screen as it
                    // is, with saving already cleared.
                    if (status != null) {
                        if (status.equalsIgnoreCase("OK")) {
                            AppSettings.getInstance().setPinRequired(false);
                            // Clears the stored menu fetch time to an empty string, and marks the
                            // PIN as no longer required in AppSettings.
                            PreferenceStore.putValues(ParentalControlsMaintenance.this.context, new String[]{"lastfetchmenucalltime"}, new String[]{""});
                            ParentalControlsMaintenance.this.pinField.setBackgroundResource(R.drawable.white);
                            // Type 2 is the changes-saved dialog; its OK or cancel runs
                            // saveChanges, which reloads state and finishes the Activity.
                            ParentalControlsMaintenance.this.showDialogLater(2);
                        } else if (status.equalsIgnoreCase("ERROR")) {
                            // The failed update leaves the session holding the unsaved labels
                            // written by savePin, so they are replaced by the createView baseline.
                            ParentalControlsMaintenance.this.applyRestrictions();
                            errorCode = serverResponse.getErrorCode();
                            errorMessage = serverResponse.getErrorMessage();
                            if (!TextUtils.isEmpty(errorMessage)) {
                                // An error code containing this marker also empties the PIN field
                                // and gives it the error background; the server message is shown
                                // either way.
                                if (errorCode.contains("30-44")) {
                                    ParentalControlsMaintenance.this.pinField.setText("");
                                    ParentalControlsMaintenance.this.pinField.setBackgroundResource(R.drawable.bg_edit_text_error);
                                }
                                ParentalControlsMaintenance.this.showError(errorMessage);
                            } else {
                                ParentalControlsMaintenance.this.showError(ParentalControlsMaintenance.this.context.getString(R.string.other_error));
                            }
                        }
                    }
                    break;
                case 54:
                    ParentalControlsMaintenance.this.saving = false;
                    reminderStatus = serverResponse.getStatus();
                    // Only an OK status shows the email-sent dialog; any other reply just
                    // re-enables the screen without a message.
                    if ((reminderStatus != null) && (reminderStatus.equalsIgnoreCase("OK"))) {
                        ParentalControlsMaintenance.this.showDialog(DIALOG_EMAIL_SENT);
                    }
                    break;
            }
        }

        @Override
        public void onError(HttpResponse response) {
            progressBar.setVisibility(View.GONE);
            ParentalControlsMaintenance.this.saving = false;
            // A failure type of 1 gets the no-network message and any other value the generic
            // server message; in both cases the session ratings are then rolled back to the
            // baseline.
            if (response.getFailureType() == 1) {
                ParentalControlsMaintenance.this.showError(ParentalControlsMaintenance.this.context.getString(R.string.no_network_message));
            } else {
                ParentalControlsMaintenance.this.showError(ParentalControlsMaintenance.this.context.getString(R.string.server_communicating_error));
            }
            ParentalControlsMaintenance.this.applyRestrictions();
        }
    };

    /**
     * Must be called before the other instance methods, because it sets context, rootView and
     * every view field they use. Returns the inflated root for the caller to attach.
     */
    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public View createView(Context ctx) {
        context = ctx;
        // The throwaway LinearLayout only supplies layout params for the root; attachToRoot is
        // false, so the view is returned detached.
        rootView = ((ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.parental_control_maintenance, new LinearLayout(ctx), false));

        RelativeLayout primaryMoviesLayout = rootView.findViewById(R.id.primaryaccount_movies_layout);
        RelativeLayout primaryTvLayout = rootView.findViewById(R.id.primaryaccount_tv_layout);
        RelativeLayout subMoviesLayout = rootView.findViewById(R.id.subaccount_movies_layout);
        RelativeLayout subTvLayout = rootView.findViewById(R.id.subaccount_tv_layout);
        LinearLayout subParentalLayout = rootView.findViewById(R.id.subParental);
        subMoviesType = rootView.findViewById(R.id.sub_movies_type);
        subTvType = rootView.findViewById(R.id.sub_tv_type);
        primaryMoviesType = rootView.findViewById(R.id.primary_movies_type);
        primaryTvType = rootView.findViewById(R.id.primary_tv_type);
        pinField = rootView.findViewById(R.id.parental_pin);
        errorView = rootView.findViewById(R.id.errordesc);
        progressBar = rootView.findViewById(R.id.ProgressBar01);
        LinearLayout scrollLinear = rootView.findViewById(R.id.scroll_linear);
        // Touch listeners all route to onTouch, which only acts on the view tagged parental_pin.
        // On non-phones, that view opens the keypad.
        scrollLinear.setOnTouchListener(this);
        TextView changePinView = rootView.findViewById(R.id.change_your_pin);
        TextView forgotPinView = rootView.findViewById(R.id.forgot_your_pin);
        TextView enterPinView = rootView.findViewById(R.id.enterpin);
        Button saveButton = rootView.findViewById(R.id.parental_save_changes);
        saveButton.setTypeface(FontManager.getRegularTypeface(), Typeface.BOLD);

        primaryMoviesLayout.setOnTouchListener(this);
        primaryTvLayout.setOnTouchListener(this);
        subMoviesLayout.setOnTouchListener(this);
        subTvLayout.setOnTouchListener(this);
        pinField.setOnTouchListener(this);

        changePinView.setOnTouchListener(this);
        forgotPinView.setOnTouchListener(this);
        primaryMoviesLayout.setOnClickListener(this);
        primaryTvLayout.setOnClickListener(this);
        subMoviesLayout.setOnClickListener(this);
        subTvLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        changePinView.setOnClickListener(this);
        forgotPinView.setOnClickListener(this);
        // Called before any rating row can be clicked, so the pickers opened by
        // ParentalDialogs.DialogOpener start from a reset state.
        ParentalDialogs.reset();

        TextView headerView1 = rootView.findViewById(R.id.TextView08);
        TypefacedTextView subAccountsHeader = rootView.findViewById(R.id.sub_accounts_header);
        TextView headerView2 = rootView.findViewById(R.id.TextView06);
        TextView subMoviesView = rootView.findViewById(R.id.sub_movies);
        TextView subTvView = rootView.findViewById(R.id.sub_tv);
        TextView primaryMoviesView = rootView.findViewById(R.id.primary_movies);
        TextView primaryTvView = rootView.findViewById(R.id.primary_tv);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.content_scroll_view);
        scrollView.setVerticalScrollBarEnabled(false);

        headerView1.setTypeface(FontManager.getTitleTypeface());
        subAccountsHeader.setTypeface(FontManager.getLightTypeface());
        headerView2.setTypeface(FontManager.getLightTypeface());
        subMoviesView.setTypeface(FontManager.getRegularTypeface());
        subTvView.setTypeface(FontManager.getRegularTypeface());
        primaryMoviesView.setTypeface(FontManager.getRegularTypeface());
        primaryTvView.setTypeface(FontManager.getRegularTypeface());
        subMoviesType.setTypeface(FontManager.getLightTypeface());
        subTvType.setTypeface(FontManager.getLightTypeface());
        primaryMoviesType.setTypeface(FontManager.getLightTypeface());
        primaryTvType.setTypeface(FontManager.getLightTypeface());
        pinField.setTypeface(FontManager.getLightTypeface());
        errorView.setTypeface(FontManager.getRegularTypeface());
        changePinView.setTypeface(FontManager.getRegularTypeface());
        forgotPinView.setTypeface(FontManager.getRegularTypeface());
        enterPinView.setTypeface(FontManager.getRegularTypeface());

        // Non-phone layouts also get the blue text colour on the save button.
        saveButton.setEnabled(true);
        if (!AppSettings.getInstance().isPhone()) {
            saveButton.setTextColor(ContextCompat.getColor(ctx, R.color.blue_text));
        }

        // Read before the visibility checks below; an empty value counts as unknown and leaves the
        // sub-account rows visible.
        String hasSubAccounts = PreferenceStore.getValue(context, "hasSubAccounts");
        // Swallow clicks on the root so they do not reach views underneath
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Boolean.parseBoolean is true only for "true" in any case, so "false" or any other
        // non-empty value hides the sub-account rows, while "" and "TRUE" keep them.
        if ((hasSubAccounts.length() != 0) && (!Boolean.parseBoolean(hasSubAccounts))) {
            subParentalLayout.setVisibility(View.GONE);
            subAccountsHeader.setVisibility(View.GONE);
            subMoviesLayout.setVisibility(View.GONE);
            subTvLayout.setVisibility(View.GONE);
        }
        // With TV controls off, both sub-account rows and the primary TV row are hidden, leaving
        // only the primary movies row.
        if (!AppSettings.getInstance().isTvControlsEnabled()) {
            subParentalLayout.setVisibility(View.GONE);
            subAccountsHeader.setVisibility(View.GONE);
            subMoviesLayout.setVisibility(View.GONE);
            subTvLayout.setVisibility(View.GONE);
            primaryTvLayout.setVisibility(View.GONE);
        }
        ParentalSettings parentalSettings = UserSession.getInstance().getParentalSettings();
        String subMovie = parentalSettings.getSubMovieRating();
        String subTv = parentalSettings.getSubTvRating();
        String primaryMovie = parentalSettings.getPrimaryMovieRating();
        String primaryTv = parentalSettings.getPrimaryTvRating();
        // Empty session ratings leave the label's layout default text in place, so that default
        // becomes part of the baseline below.
        if (!TextUtils.isEmpty(subMovie)) {
            subMoviesType.setText(subMovie);
        }
        if (!TextUtils.isEmpty(subTv)) {
            subTvType.setText(subTv);
        }
        if (!TextUtils.isEmpty(primaryMovie)) {
            primaryMoviesType.setText(primaryMovie);
        }
        if (!TextUtils.isEmpty(primaryTv)) {
            primaryTvType.setText(primaryTv);
        }
        // The baseline is taken after the labels are filled, so an untouched screen reports no
        // unsaved changes.
        savedPrimaryMovies = primaryMoviesType.getText().toString();
        savedPrimaryTv = primaryTvType.getText().toString();
        savedSubMovies = subMoviesType.getText().toString();
        savedSubTv = subTvType.getText().toString();
        savedPin = pinField.getText().toString();
        return rootView;
    }

    /**
     * Every view routed here needs a non-null tag, because the switch calls toString on it; tags
     * not listed fall through and do nothing.
     */
    @Override
    public void onClick(View v) {
        // Clicks are ignored while the progress bar is visible, meaning a request or the reload in
        // saveChanges is still running.
        if (progressBar.getVisibility() != View.VISIBLE) {
            switch (v.getTag().toString()) {
                case "sub_account_movie":
                    ParentalDialogs.DialogOpener.show(context, subMoviesType, "SubMovies");
                    break;
                case "sub_account_tv":
                    ParentalDialogs.DialogOpener.show(context, subTvType, "SubTVShows");
                    break;
                case "primary_account_movie":
                    ParentalDialogs.DialogOpener.show(context, primaryMoviesType, "PrimaryMovies");
                    break;
                case "primary_account_tv":
                    ParentalDialogs.DialogOpener.show(context, primaryTvType, "PrimaryTVShows");
                    break;
                case "change_pin":
                    context.startActivity(new Intent(context, ChangePinTab.class));
                    break;
                // The connectivity check happens before the confirm dialog appears, so an offline
                // user gets a toast and never sees it.
                case "forgot_pin":
                    if (NetworkUtils.isConnected()) {
                        showDialogLater(DIALOG_FORGOT_PIN);
                    } else {
                        String errorMessage = context.getString(R.string.an_internet_connection_is_needed);
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "save":
                    // The saving flag blocks a second submit while the update task is still
                    // pending.
                    if (!saving) {
                        savePin();
                    }
                    break;
            }
        }
    }

    /**
     * Also shows the "please wait" progress text. Scrolls the content to the top so the message is
     * visible even when the user tapped save at the bottom.
     */
    private void showError(String message) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
        rootView.findViewById(R.id.content_scroll_view).scrollTo(0, 0);
    }

    /**
     * Besides hiding the message, it empties the PIN field; saveChanges calls it just before the
     * Activity finishes.
     */
    private void clearError() {
        errorView.setVisibility(View.GONE);
        pinField.setText("");
    }

    /**
     * Builds a fresh AlertDialog for the given type on each call; unknown types show nothing. It
     * must run on the UI thread, which is why callbacks reach it through showDialogLater.
     */
    public void showDialog(int type) {
        AlertDialog.Builder alertDialog;
        switch (type) {
            case DIALOG_FORGOT_PIN:
                alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(context.getString(R.string.forgot_your_pin_alert));
                alertDialog.setIcon(R.drawable.ic_exclamation_alert);
                alertDialog.setMessage(context.getString(R.string.would_you_like_to_send_your_PIN));
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setPositiveButton(context.getString(R.string.send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marks the screen busy before the reminder task is submitted;
                        // taskCallback clears the flag and hides the progress bar when the reply
                        // arrives.
                        saving = true;
                        progressBar.setVisibility(View.VISIBLE);
                        HttpTask reminderTask = new PinReminderTask();
                        reminderTask.setCallback(taskCallback);
                        EventBus.getInstance().submit(reminderTask);
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
            case DIALOG_EMAIL_SENT:
                alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(context.getString(R.string.email_sent));
                alertDialog.setCancelable(false);
                alertDialog.setMessage(context.getString(R.string.pin_successfully_sent_to_email));
                alertDialog.setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
            case DIALOG_ERROR:
                alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(context.getString(R.string.server_communicating_error));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                alertDialog.show();
                break;
            // Both OK and cancel run saveChanges, so leaving this dialog by either path reloads
            // state and finishes the Activity.
            case 2:
                alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(context.getString(R.string.your_changes_has_been_saved));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveChanges(dialog);
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        saveChanges(dialog);
                    }
                });
                alertDialog.show();
                break;
            // The Yes button has an empty handler, so only Cancel or a back-cancel explicitly
            // dismisses this dialog.
            case 6:
                alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(context.getString(R.string.your_changes_has_not_been_saved_do_want_to_leave_this_page));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                break;
        }
    }

    /**
     * onPreExecute dismisses the dialog and shows progress on the UI thread. The reload runs in
     * doInBackground, and onPostExecute updates the views and finishes the Activity back on the UI
     * thread. With a null dialog, no progress bar is shown.
     */
    private void saveChanges(final DialogInterface dialog) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Reloads navigation and configuration and resets AppState, leaving its loaded
                // flag false so it is loaded again later.
                AppNavigator.reload(context);
                new ConfigLoader().load();
                AppState.getInstance().reset();
                AppState.getInstance().loaded = false;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressBar.setVisibility(View.GONE);
                clearError();
                // Phone builds also refresh ContentManager and mark LoginUtils' loading flags as
                // done. The menu items from AccountManager are copied into LoginUtils and
                // CategoryTabs, and a SeriesPassManager send is made with null.
                if (AppSettings.getInstance().isPhone()) {
                    ContentManager.getInstance(context).refresh();
                    LoginUtils.mainPageLoaded = true;
                    LoginUtils.menuLoaded = true;
                    LoginUtils.categoryLoaded = true;
                    LoginUtils.navigated = true;
                    LoginUtils.menuItems = AccountManager.getInstance().getMenuItems();
                    CategoryTabs.getInstance().categories = AccountManager.getInstance().getMenuItems();
                    new SeriesPassManager().send(null);
                }
                // Flags the settings change for AppSettings readers, then closes the screen;
                // context must be an Activity for the cast that follows.
                AppSettings.getInstance().setSettingsChanged(true);
                ((Activity) context).finish();
            }

            @Override
            protected void onPreExecute() {
                if (dialog != null) {
                    dialog.dismiss();
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Nulls the static views, baseline strings and PIN field so they no longer hold the last
     * screen. The null check on primaryMoviesType makes repeat calls do nothing.
     */
    public static void clearStaticViews() {
        if (primaryMoviesType != null) {
            ParentalControlsMaintenance.subTvType = null;
            ParentalControlsMaintenance.subMoviesType = null;
            ParentalControlsMaintenance.primaryTvType = null;
            ParentalControlsMaintenance.primaryMoviesType = null;
            ParentalControlsMaintenance.savedSubTv = null;
            ParentalControlsMaintenance.savedSubMovies = null;
            ParentalControlsMaintenance.savedPrimaryTv = null;
            ParentalControlsMaintenance.savedPrimaryMovies = null;
            ParentalControlsMaintenance.savedPin = null;
            ParentalControlsMaintenance.pinField = null;
        }
    }

    /**
     * Returns false when no screen is set up (before createView or after clearStaticViews).
     * Otherwise it is true if any label or the PIN differs from the baseline.
     */
    public static boolean hasUnsavedChanges() {
        boolean isUnSaved = false;
        if (primaryMoviesType != null) {
            String primaryMovies = primaryMoviesType.getText().toString();
            String primaryTv = primaryTvType.getText().toString();
            String subMovies = subMoviesType.getText().toString();
            String subTv = subTvType.getText().toString();
            // The current PIN is trimmed but the baseline PIN is compared as captured, so a field
            // holding only spaces matches an empty baseline.
            String pin = pinField.getText().toString().trim();
            if ((!primaryMovies.equals(savedPrimaryMovies)) || (!primaryTv.equals(savedPrimaryTv)) || (!subMovies.equals(savedSubMovies)) || (!subTv.equals(savedSubTv)) || (!pin.equals(savedPin))) {
                isUnSaved = true;
            }
        }
        return isUnSaved;
    }

    /**
     * Rebuilds the session ratings from the createView baseline with the same rule savePin uses
     * for the labels. Each rating is first cleared, then set only when its text differs, ignoring
     * case, from the unrestricted string; the update time is refreshed too.
     */
    private void applyRestrictions() {
        ParentalSettings parentalSettings = UserSession.getInstance().getParentalSettings();
        parentalSettings.setPrimaryMovieRating("");
        parentalSettings.setPrimaryTvRating("");
        parentalSettings.setSubMovieRating("");
        parentalSettings.setSubTvRating("");
        parentalSettings.setUpdateTime(AppUtils.getTimestamp());
        String moviesUnrestricted = context.getString(R.string.movies_unrestricted);
        String tvUnrestricted = context.getString(R.string.tv_unrestricted);
        // Example: a baseline sub-movie label equal to movies_unrestricted leaves the sub-movie
        // rating as "", and any other label text is stored as the rating.
        if (!savedSubMovies.equalsIgnoreCase(moviesUnrestricted)) {
            parentalSettings.setSubMovieRating(savedSubMovies);
        }
        if (!savedSubTv.equalsIgnoreCase(tvUnrestricted)) {
            parentalSettings.setSubTvRating(savedSubTv);
        }
        if (!savedPrimaryMovies.equalsIgnoreCase(moviesUnrestricted)) {
            parentalSettings.setPrimaryMovieRating(savedPrimaryMovies);
        }
        if (!savedPrimaryTv.equalsIgnoreCase(tvUnrestricted)) {
            parentalSettings.setPrimaryTvRating(savedPrimaryTv);
        }
    }

    /**
     * Defers showDialog with a Handler on the calling thread's Looper, so the dialog appears after
     * the current callback returns. Any exception from showDialog is caught and dropped.
     */
    private void showDialogLater(int type) {
        final int tempType = type;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    showDialog(tempType);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns false in every case so the event continues to normal handling, and click listeners
     * on the same views still fire.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!AppSettings.getInstance().isPhone()) {
            Object tag = v.getTag();
            // Only non-phone devices get the keypad, and only for the view tagged parental_pin;
            // other touched views are ignored.
            if ((tag != null) && (tag.toString().equals("parental_pin"))) {
                getPinKeypad().show(v);
            }
        }
        return false;
    }

    /**
     * The keypad listener writes the entered value straight into pinField, replacing its text.
     */
    private PinKeypad getPinKeypad() {
        if (pinKeypad == null)
            pinKeypad = PinKeypad.create(context, new PinKeypad.Listener() {
                @Override
                public void onValueEntered(String value) {
                    pinField.setText(value);
                }
            });
        return pinKeypad;
    }

    /**
     * Checks the PIN in order: blank, then not exactly four characters, then LoginUtils.isNumeric.
     * The first failure sets the message and error background. A valid PIN while online writes the
     * session settings and submits the update task; otherwise saving is cleared.
     */
    private void savePin() {
        this.saving = true;
        boolean isValid = true;
        String pin = pinField.getText().toString();
        String message = "";
        // Examples: "   " trims to empty and gets the provide-PIN message, while " 12" is
        // non-blank but has length 3 and gets the four-digit message. The length check uses the
        // untrimmed text.
        if (pin.trim().length() == 0) {
            isValid = false;
            message = context.getString(R.string.please_provide_the_parental_PIN);
            pinField.setBackgroundResource(R.drawable.bg_edit_text_error);
        } else if (pin.length() != 4) {
            isValid = false;
            message = context.getString(R.string.your_parental_controls_PIN_must_be_4_digits);
            pinField.setBackgroundResource(R.drawable.bg_edit_text_error);
        } else if (!LoginUtils.isNumeric(pin)) {
            isValid = false;
            message = context.getString(R.string.please_enter_a_valid_PIN);
            pinField.setBackgroundResource(R.drawable.bg_edit_text_error);
        }
        // The connectivity check comes only after the PIN is valid, so an invalid PIN reports its
        // error even when offline.
        if (isValid) {
            if (NetworkUtils.isConnected()) {
                showError(context.getString(R.string.please_wait_while_your_parental_controls_are_updated));
                progressBar.setVisibility(View.VISIBLE);
                // The session settings are changed before the request is sent; on failure,
                // taskCallback calls applyRestrictions to put the baseline back.
                ParentalSettings parentalSettings = UserSession.getInstance().getParentalSettings();
                parentalSettings.setPin(pinField.getText().toString());
                parentalSettings.setPrimaryMovieRating("");
                parentalSettings.setPrimaryTvRating("");
                parentalSettings.setSubMovieRating("");
                parentalSettings.setSubTvRating("");
                parentalSettings.setUpdateTime(AppUtils.getTimestamp());
                String moviesUnrestricted = context.getString(R.string.movies_unrestricted);
                String tvUnrestricted = context.getString(R.string.tv_unrestricted);
                // A label equal to the unrestricted string, ignoring case, leaves that rating
                // empty; any other text becomes the rating value.
                if (!subMoviesType.getText().toString().equalsIgnoreCase(moviesUnrestricted)) {
                    parentalSettings.setSubMovieRating(subMoviesType.getText().toString());
                }
                if (!subTvType.getText().toString().equalsIgnoreCase(tvUnrestricted)) {
                    parentalSettings.setSubTvRating(subTvType.getText().toString());
                }
                if (!primaryMoviesType.getText().toString().equalsIgnoreCase(moviesUnrestricted)) {
                    parentalSettings.setPrimaryMovieRating(primaryMoviesType.getText().toString());
                }
                if (!primaryTvType.getText().toString().equalsIgnoreCase(tvUnrestricted)) {
                    parentalSettings.setPrimaryTvRating(primaryTvType.getText().toString());
                }
                // The task's result returns through taskCallback, where the request id 53 branch
                // checks the status.
                ParentalControlsUpdateTask updateTask = new ParentalControlsUpdateTask(true);
                updateTask.setCallback(taskCallback);
                EventBus.getInstance().submit(updateTask);
                return;
            } else {
                message = context.getString(R.string.an_internet_connection_is_needed);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                // Offline, the request is never sent, so saving is cleared here for the next save
                // click to work.
                this.saving = false;
            }
        } else {
            // Validation failed, so saving is reset and the message is shown in the error view at
            // the top of the screen.
            this.saving = false;
            showError(message);
        }
    }
}
