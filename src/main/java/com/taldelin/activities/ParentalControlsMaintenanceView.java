/*
 * Builds and runs a screen for editing parental-control ratings for the primary and sub accounts
 * behind a four-digit PIN, and for asking the server to send a forgotten PIN. createView inflates
 * the layout, fills the four rating labels from the session's AccountInfo, and snapshots their
 * text and the PIN field into static fields; the static hasUnsavedChanges later compares against
 * that snapshot, and releaseStatics drops it. onClick routes taps by view tag. When settings are
 * not restricted, touching the PIN field opens a popup keypad that collects digits in enteredPin
 * and copies them into the field. validateAndSave checks the PIN, writes the chosen ratings into
 * AccountInfo and submits a SavePinRequest. responseListener handles the reply: it rolls
 * AccountInfo back to the snapshot on error, and on success shows a dialog whose dismissal clears
 * session data in the background and finishes the Activity.
 */
package com.taldelin.activities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelin.R;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.data.UserSession;
import com.taldelin.phone.state.PhoneState;
import com.taldelin.requests.ForgotPinRequest;
import com.taldelin.requests.SavePinRequest;
import com.taldelin.requests.responses.ParentalControlResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.login.PreferenceStore;
import com.taldelin.support.AppState;
import com.taldelin.util.AppStateHelper;
import com.taldelin.util.DateParser;
import com.taldelin.login.FontManager;
import com.taldelin.login.NetworkUtils;
import com.taldelin.support.CacheStore;
import com.taldelin.support.DataManager;
import com.taldelin.support.SessionCleaner;
import com.taldelin.support.ParentalDialogs;
import com.taldelin.support.Refresher;
import com.taldelin.support.AppSettings;
import com.taldelin.support.model.AccountInfo;
import com.taldelin.support.model.AccountInfo2;
import com.taldelin.support.views.ChangePinTab;
import com.taldelin.views.TypefacedTextView;

/**
 * createView must run before any other instance method. It sets context, rootView, progressBar,
 * errorText and the rating views, and the click, touch and response callbacks all read these
 * without null checks.
 */
public class ParentalControlsMaintenanceView implements OnClickListener, OnTouchListener {

    private static final String LOG_TAG = "ParentalControlsMaintenance";
    /**
     * These views are static so that the static hasUnsavedChanges can read them without an
     * instance. They point at the views of the most recent createView call until releaseStatics
     * clears them.
     */
    private static TextView subMoviesType;
    private static TextView subTvType;
    private static TextView primaryMoviesType;
    private static TextView primaryTvType;
    /**
     * Snapshot of the rating label text taken at the end of createView. hasUnsavedChanges compares
     * against it, and saveRestrictions copies it back into AccountInfo when a save fails.
     */
    private static String originalPrimaryMovies = "";
    private static String originalPrimaryTv = "";
    private static String originalSubMovies = "";
    private static String originalSubTv = "";
    private static String originalPin = "";
    /**
     * Static for the same reason as the rating views. Both hasUnsavedChanges and the save path
     * read its text.
     */
    private static EditText pinField;
    private Button saveButton;
    private TextView errorText;
    private ProgressBar progressBar;
    private View rootView;
    private Context context;
    private ResponseListener responseListener;
    private ImageView pinImage1;
    private ImageView pinImage2;
    private ImageView pinImage3;
    private ImageView pinImage4;
    private RelativeLayout digitButton1;
    private RelativeLayout digitButton2;
    private RelativeLayout digitButton3;
    private RelativeLayout digitButton4;
    private RelativeLayout digitButton5;
    private RelativeLayout digitButton6;
    private RelativeLayout digitButton7;
    private RelativeLayout digitButton8;
    private RelativeLayout digitButton9;
    private RelativeLayout digitButton0;
    private RelativeLayout cancelButton;
    private RelativeLayout setPinButton;
    private TextView digitLabel1;
    private TextView digitLabel2;
    private TextView digitLabel3;
    private TextView digitLabel4;
    private TextView digitLabel5;
    private TextView digitLabel6;
    private TextView digitLabel7;
    private TextView digitLabel8;
    private TextView digitLabel9;
    private TextView digitLabel0;
    private TextView setPinLabel;
    private TextView cancelLabel;
    private TextView headerLabel;
    private LinearLayout subParentalLayout;
    /**
     * The popup view and window are created once, on the first PIN-field touch, and reused after
     * that. Only the keypad bindings are redone each time.
     */
    private View pinPopupView;
    private PopupWindow pinPopup;
    /**
     * These must stay final and initialised with literals. showDialog uses them as switch case
     * labels, which need compile-time constants.
     */
    private final int dialogForgotPin = 1;
    private final int dialogPinSent = 3;
    private final int dialogError = 4;
    /**
     * Blocks a second save while one is in flight. It is set on save and on forgot-PIN send. It is
     * cleared by the 53 and 54 responses, a failed request, a validation failure, or the offline path.
     */
    private boolean saving = false;
    /**
     * Digits typed on the popup keypad so far, from zero to four characters. They are copied into
     * pinField only when Set PIN is pressed.
     */
    private String enteredPin = "";

    /**
     * Builds the single listener used by both SavePinRequest and ForgotPinRequest. Its callbacks
     * use fields that createView sets, but requests can only be sent from that view, so createView
     * has always run by then.
     */
    public ParentalControlsMaintenanceView() {
        responseListener = new ResponseListener() {
            @Override
            public void onError(ServiceResponse response) {
                progressBar.setVisibility(View.GONE);
                saving = false;
                // Error type 1 chooses the no-network message. Any other type gets the generic
                // server-communication message.
                if (response.getErrorType() == 1) {
                    showError(context.getString(R.string.no_network_message));
                } else {
                    showError(context.getString(R.string.server_communicating_error));
                }
                // validateAndSave wrote the new ratings into AccountInfo before sending. This puts
                // the snapshot ratings back so a failed request leaves the earlier ones in place.
                // The PIN it wrote is not undone here.
                saveRestrictions();
            }

            @Override
            public void onResponse(ServiceResponse response) {
                String errDesc;
                String flag;

                progressBar.setVisibility(View.GONE);
                // Every response, for either request, is cast to ParentalControlResponse before
                // the request id is checked.
                ParentalControlResponse subResponse = (ParentalControlResponse) response;
                switch (response.getRequestId()) {
                    // Save result. A status other than OK or ERROR, or a null status, only clears
                    // saving and stores the PIN. In that case no dialog or new message appears,
                    // and the please-wait text from validateAndSave stays shown.
                    case 53: {
                        flag = subResponse.getStatus();
                        Intent intent;
                        saving = false;
                        intent = new Intent();
                        intent.setAction("finish_logout");

                        // This runs before the status is checked, so the entered PIN is kept as
                        // the PIN for OK, ERROR and null status alike.
                        UserSession.getInstance().getAccountInfo().setPin(pinField.getText().toString());
                        if (flag != null) {
                            if (flag.equalsIgnoreCase("OK")) {
                                // Success marks the settings unrestricted and blanks the stored
                                // "lastfetchmenucalltime" preference. It also resets the PIN field
                                // from its error background to the plain one.
                                AppSettings.getInstance().setRestricted(false);
                                PreferenceStore.putStrings(context, new String[] {"lastfetchmenucalltime"}, new String[] {""});
                                pinField.setBackgroundResource(R.drawable.white);
                                // The saved dialog is posted instead of shown directly, so it
                                // opens after this callback has returned.
                                showDialogLater(2);
                            } else if (flag.equalsIgnoreCase("ERROR")) {
                                // Rejected save: the snapshot ratings go back into AccountInfo
                                // before the message is shown, as in onError.
                                saveRestrictions();
                                String errCode = subResponse.getErrorCode();
                                errDesc = subResponse.getErrorDescription();

                                if (!TextUtils.isEmpty(errDesc)) {
                                    // The code is checked only when a description is present. An
                                    // error code containing "30-44" also empties the PIN field and
                                    // marks it with the error background.
                                    if (errCode.contains("30-44")) {
                                        pinField.setText("");
                                        pinField.setBackgroundResource(R.drawable.bg_edit_text_error);
                                    }
                                    showError(errDesc);
                                } else {
                                    showError(context.getString(R.string.other_error));
                                }
                            }
                        }
                        break;
                    }
                    // Forgot-PIN result. Only an OK status opens the email-sent dialog. Any other
                    // status just clears saving and hides the progress bar, with no message.
                    case 54: {
                        saving = false;
                        flag = subResponse.getStatus();
                        if (flag != null && flag.equalsIgnoreCase("OK")) {
                            showDialog(dialogPinSent);
                        }
                    }
                }
            }
        };
    }

    /**
     * Inflates and wires the screen for the given context and returns its root view; the title
     * argument is not read. It writes the static view and snapshot fields from an instance method,
     * which is the case the FindBugs suppression covers. The Activity that hosts this view must be
     * the context passed here, because finishAfterSave casts it to Activity.
     */
    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public View createView(Context parent, String title) {
        context = parent;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.parental_control_maintenance, null, false);
        RelativeLayout primaryAccountMoviesLayout = (RelativeLayout) rootView.findViewById(R.id.primaryaccount_movies_layout);
        RelativeLayout primaryAccountTvLayout = (RelativeLayout) rootView.findViewById(R.id.primaryaccount_tv_layout);
        RelativeLayout subAccountMoviesLayout = (RelativeLayout) rootView.findViewById(R.id.subaccount_movies_layout);
        RelativeLayout subAccountsTvLayout = (RelativeLayout) rootView.findViewById(R.id.subaccount_tv_layout);
        subParentalLayout = (LinearLayout) rootView.findViewById(R.id.subParental);
        subMoviesType = (TextView) rootView.findViewById(R.id.sub_movies_type);
        subTvType = (TextView) rootView.findViewById(R.id.sub_tv_type);
        primaryMoviesType = (TextView) rootView.findViewById(R.id.primary_movies_type);
        primaryTvType = (TextView) rootView.findViewById(R.id.primary_tv_type);
        pinField = (EditText) rootView.findViewById(R.id.parental_pin);
        errorText = (TextView) rootView.findViewById(R.id.errordesc);
        progressBar = (ProgressBar) rootView.findViewById(R.id.ProgressBar01);
        final LinearLayout contentLinearLayout = (LinearLayout) rootView.findViewById(R.id.scroll_linear);
        // This layout has no tag handling of its own. If its tag is null, onTouch returns false at
        // once and the touch passes through.
        contentLinearLayout.setOnTouchListener(this);
        TextView changeYourPin = (TextView) rootView.findViewById(R.id.change_your_pin);
        TextView forgetYourPin = (TextView) rootView.findViewById(R.id.forgot_your_pin);
        TextView enterpinText = (TextView) rootView.findViewById(R.id.enterpin);

        saveButton = (Button) rootView.findViewById(R.id.parental_save_changes);
        saveButton.setTypeface(FontManager.getRegularTypeface(), Typeface.BOLD);
        primaryAccountMoviesLayout.setOnTouchListener(this);
        primaryAccountTvLayout.setOnTouchListener(this);
        subAccountMoviesLayout.setOnTouchListener(this);
        subAccountsTvLayout.setOnTouchListener(this);
        pinField.setOnTouchListener(this);
        changeYourPin.setOnTouchListener(this);
        forgetYourPin.setOnTouchListener(this);
        primaryAccountMoviesLayout.setOnClickListener(this);
        primaryAccountTvLayout.setOnClickListener(this);
        subAccountMoviesLayout.setOnClickListener(this);
        subAccountsTvLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        changeYourPin.setOnClickListener(this);
        forgetYourPin.setOnClickListener(this);
        ParentalDialogs.reset();
        TextView parentalControls = (TextView) rootView.findViewById(R.id.TextView08);
        TypefacedTextView subAccounts = (TypefacedTextView) rootView.findViewById(R.id.sub_accounts_header);
        TextView primaryAccount = (TextView) rootView.findViewById(R.id.TextView06);

        TextView movies1 = (TextView) rootView.findViewById(R.id.sub_movies);
        TextView tv1 = (TextView) rootView.findViewById(R.id.sub_tv);
        TextView movies2 = (TextView) rootView.findViewById(R.id.primary_movies);
        TextView tv2 = (TextView) rootView.findViewById(R.id.primary_tv);
        
        ScrollView s = (ScrollView) rootView.findViewById(R.id.content_scroll_view);
        s.setVerticalScrollBarEnabled(false);

        parentalControls.setTypeface(FontManager.getTitleTypeface());
        subAccounts.setTypeface(FontManager.getLightTypeface());
        primaryAccount.setTypeface(FontManager.getLightTypeface());
        movies1.setTypeface(FontManager.getRegularTypeface());
        tv1.setTypeface(FontManager.getRegularTypeface());
        movies2.setTypeface(FontManager.getRegularTypeface());
        tv2.setTypeface(FontManager.getRegularTypeface()); 
        subMoviesType.setTypeface(FontManager.getLightTypeface());
        subTvType.setTypeface(FontManager.getLightTypeface());
        primaryMoviesType.setTypeface(FontManager.getLightTypeface());
        primaryTvType.setTypeface(FontManager.getLightTypeface());
        pinField.setTypeface(FontManager.getLightTypeface());
        errorText.setTypeface(FontManager.getRegularTypeface());
        changeYourPin.setTypeface(FontManager.getRegularTypeface());
        forgetYourPin.setTypeface(FontManager.getRegularTypeface());
        enterpinText.setTypeface(FontManager.getRegularTypeface());
        // The save button is always enabled. It only gets the blue text colour when settings are
        // not restricted.
        saveButton.setEnabled(true);
        if (!AppSettings.getInstance().isRestricted()) {
            saveButton.setTextColor(context.getResources().getColor(R.color.blue_text));
        }
        String hasSubAccounts = PreferenceStore.getString(context, "hasSubAccounts");
        // An empty listener still makes the root clickable. Taps on its blank areas are handled
        // here instead of reaching views behind it.
        rootView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
            }
        });
        // The sub-account sections stay visible when the preference is empty or parses as true, in
        // any case. For example "" or "TRUE" keeps them, while "false" or "no" hides them.
        if (hasSubAccounts.length() == 0 || Boolean.parseBoolean(hasSubAccounts)) {

        } else {
            subParentalLayout.setVisibility(View.GONE);
            subAccounts.setVisibility(View.GONE);
            subAccountMoviesLayout.setVisibility(View.GONE);
            subAccountsTvLayout.setVisibility(View.GONE);
        }

        // A non-full account hides the sub-account sections whatever the preference says, and also
        // hides the primary TV row.
        if (!AppSettings.getInstance().isFullAccount()) {
            subParentalLayout.setVisibility(View.GONE);
            subAccounts.setVisibility(View.GONE);
            subAccountMoviesLayout.setVisibility(View.GONE);
            subAccountsTvLayout.setVisibility(View.GONE);
            primaryAccountTvLayout.setVisibility(View.GONE);
        }

        AccountInfo ai = UserSession.getInstance().getAccountInfo();
        String subMoviesTemp = ai.getSubMoviesRating();
        String subTvTemp = ai.getSubTvRating();
        String primaryMoviesTemp = ai.getPrimaryMoviesRating();
        String primaryTvTemp = ai.getPrimaryTvRating();

        // A stored rating replaces the label only when it is non-empty. Otherwise the layout's
        // default text stays, and that default becomes part of the snapshot below.
        if (subMoviesTemp != null && subMoviesTemp.length() > 0) {
            subMoviesType.setText(subMoviesTemp);
        }
        if (subTvTemp != null && subTvTemp.length() > 0) {
            subTvType.setText(subTvTemp);
        }
        if (primaryMoviesTemp != null && primaryMoviesTemp.length() > 0) {
            primaryMoviesType.setText(primaryMoviesTemp);
        }
        if (primaryTvTemp != null && primaryTvTemp.length() > 0) {
            primaryTvType.setText(primaryTvTemp);
        }

        // The snapshot is taken after the labels are filled, so it matches exactly what the user
        // first sees, defaults included.
        originalPrimaryMovies = primaryMoviesType.getText().toString();
        originalPrimaryTv = primaryTvType.getText().toString();
        originalSubMovies = subMoviesType.getText().toString();
        originalSubTv = subTvType.getText().toString();
        originalPin = pinField.getText().toString();

        return rootView;
    }

    /**
     * Handles the rating rows, the change-PIN and forgot-PIN links and the save button. Each of
     * these views is given this listener in createView, and each must carry a tag, because the tag
     * is dereferenced without a null check.
     */
    public void onClick(View view) {
        // A visible progress bar means a request is pending. Every tap is ignored until the
        // response hides it.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        // The tag decides the action. A tag that matches none of the strings below does nothing.
        String tagInfo = view.getTag().toString();

        if (tagInfo.equals("sub_account_movie")) {
            ParentalDialogs.DialogOpener.showPicker(context, subMoviesType, "SubMovies");
        } else if (tagInfo.equals("sub_account_tv")) {
            ParentalDialogs.DialogOpener.showPicker(context, subTvType, "SubTVShows");
        } else if (tagInfo.equals("primary_account_movie")) {
            ParentalDialogs.DialogOpener.showPicker(context, primaryMoviesType, "PrimaryMovies");
        } else if (tagInfo.equals("primary_account_tv")) {
            ParentalDialogs.DialogOpener.showPicker(context, primaryTvType, "PrimaryTVShows");
        } else if (tagInfo.equals("change_pin")) {
            context.startActivity(new Intent(context, ChangePinTab.class));
        } else if (tagInfo.equals("forgot_pin")) {
            // The forgot-PIN dialog is offered only when online. Offline, a toast appears and no
            // dialog or request follows.
            if (NetworkUtils.isConnected()) {
                showDialogLater(dialogForgotPin);
            } else {
                Toast.makeText(context, context.getString(R.string.an_internet_connection_is_needed),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (tagInfo.equals("save")) {
            // saving blocks a second save while the first is still in flight or being validated.
            if (saving) {
                return;
            }
            validateAndSave();
        }
    }

    /**
     * Shows the message in the error label and scrolls the content view back to its top. The same
     * label also carries the please-wait notice during a save.
     */
    private void showError(String message) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
        View scrollView = rootView.findViewById(R.id.content_scroll_view);
        scrollView.scrollTo(0, 0);
    }

    /**
     * Hides the message and empties the PIN field. finishAfterSave calls this before the screen
     * closes.
     */
    private void clearError() {
        errorText.setVisibility(View.GONE);
        pinField.setText("");
    }

    /**
     * Opens one of five dialogs by id: 1 asks to send the PIN, 2 confirms a save, 3 confirms the
     * email was sent, 4 reports a server error, 6 asks about leaving with unsaved changes. Any
     * other id does nothing. None of them can be dismissed with the back button, because each is
     * set not cancelable.
     */
    public void showDialog(int id) {
        switch (id) {
            case (dialogForgotPin):
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.forgot_your_pin_alert))
                        .setIcon(com.taldelin.R.drawable.ic_exclamation_alert)
                        .setMessage(context.getString(R.string.would_you_like_to_send_your_PIN))
                        .setCancelable(false)
                        .setNegativeButton(context.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(context.getString(R.string.send),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Sending sets saving and shows the progress bar before
                                        // submitting. That blocks other taps until case 54 or
                                        // onError clears both.
                                        saving = true;
                                        progressBar.setVisibility(View.VISIBLE);
                                        ForgotPinRequest subRequest = new ForgotPinRequest();
                                        subRequest.setCallback(responseListener);
                                        ServiceManager.getInstance().submit(subRequest);

                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface arg0) {
                                arg0.dismiss();
                            }
                        }).create().show();

                break;
            // Save confirmation. Both the OK button and cancel lead to finishAfterSave, so the
            // screen closes either way.
            case (2):
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.your_changes_has_been_saved))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.Ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finishAfterSave(dialog);
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finishAfterSave(dialog);
                            }
                        }).create().show();

                break;
            // create() builds a dialog that is not kept, and builder.show() then builds and shows
            // a second one.
            case (dialogPinSent):
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.email_sent))
                        .setCancelable(false)
                        .setMessage(context.getString(R.string.pin_successfully_sent_to_email))
                        .setPositiveButton(context.getString(R.string.Ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).create();
                builder.show();
                break;
            // The empty handlers leave only the dismissal that an AlertDialog button does by
            // itself.
            case (dialogError):
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.server_communicating_error))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.Ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                       
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                   
                            }
                        }).create().show();

                break;
            // The Yes button's handler is empty, so choosing it only closes the dialog, the same
            // as Cancel.
            case 6:
                new AlertDialog.Builder(context)
                        .setMessage(
                                context.getString(R.string.your_changes_has_not_been_saved_do_want_to_leave_this_page))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                    
                                    }
                                })
                        .setNegativeButton(context.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).create().show();

                break;
        }

    }

    /**
     * Runs after the save-confirmation dialog. It dismisses the dialog and shows progress, resets
     * the app state, session and DataManager off the UI thread, then updates flags and finishes
     * the Activity on the UI thread.
     */
    private void finishAfterSave(final DialogInterface dialog) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // The progress bar is shown only when a dialog was passed in. Both callers pass
                // the dialog they were given.
                if (dialog != null) {
                    dialog.dismiss();
                    progressBar.setVisibility(View.VISIBLE);
                }
            };

            @Override
            protected Void doInBackground(Void... params) {
                // doInBackground runs on a worker thread, so the reset and clearing calls here
                // must not touch views.
                AppStateHelper.reset(context);
                new SessionCleaner().clean();
                DataManager.getInstance().clear();
                DataManager.getInstance().loaded = false;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressBar.setVisibility(View.GONE);

                clearError();
                // The cache is cleared and every refresh flag is set only if settings are
                // restricted at this point. A successful save has just set them unrestricted, so
                // this depends on something else having changed that flag again.
                if (AppSettings.getInstance().isRestricted()) {
                    CacheStore.getInstance(context).clear();
                    AppState.refreshHome = true;
                    AppState.refreshSeries = true;
                    AppState.refreshMovies = true;
                    AppState.refreshMenu = true;
                    AppState.currentFilter = AccountInfo2.getInstance().getCurrentFilter();
                    PhoneState.getInstance().currentFilter = AccountInfo2.getInstance().getCurrentFilter();
                    Refresher refresher = new Refresher();
                    refresher.refresh(null);
                }
                // settingsChanged is set on every path, then the context is cast to Activity and
                // finished. A context that is not an Activity would throw a ClassCastException
                // here.
                AppSettings.getInstance().setSettingsChanged(true);
                ((Activity) context).finish();
            }

        }.execute();

    }

    /**
     * Drops the static views and the snapshot. The primaryMoviesType check makes a second call
     * harmless. After this, hasUnsavedChanges returns false until createView runs again.
     */
    public static void releaseStatics() {
        if (primaryMoviesType != null) {
            primaryMoviesType = null;
            primaryTvType = null;
            subMoviesType = null;
            subTvType = null;
            originalPin = null;
            originalPrimaryMovies = null;
            originalPrimaryTv = null;
            originalSubMovies = null;
            originalSubTv = null;
            pinField = null;
        }
    }

    /**
     * Reports true when any rating label or the trimmed PIN text differs from the snapshot taken
     * in createView. For example, changing the primary movie label from "PG" to "R" gives true.
     * Before createView or after releaseStatics it returns false.
     */
    public static boolean hasUnsavedChanges() {
        if (primaryMoviesType != null) {
            String primaryMovies = primaryMoviesType.getText().toString();
            String primaryTv = primaryTvType.getText().toString();
            String subMovies = subMoviesType.getText().toString();
            String subTv = subTvType.getText().toString();

            String pinCode = pinField.getText().toString();
            // Only the current PIN text is trimmed, so surrounding spaces typed into the field do
            // not count as a change. The snapshot itself was not trimmed.
            pinCode = pinCode.trim();
            if (!primaryMovies.equals(originalPrimaryMovies) || !primaryTv.equals(originalPrimaryTv)
                    || !subMovies.equals(originalSubMovies) || !subTv.equals(originalSubTv)
                    || !pinCode.equals(originalPin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the snapshot ratings back into AccountInfo and stamps it with the current date. It
     * uses the same rule as validateAndSave: a rating equal to the unrestricted label, ignoring
     * case, is stored as "" rather than as the label text.
     */
    private void saveRestrictions() {
        AccountInfo ai = UserSession.getInstance().getAccountInfo();
        ai.setPrimaryMoviesRating("");
        ai.setPrimaryTvRating("");
        ai.setSubMoviesRating("");
        ai.setSubTvRating("");
        ai.setLastUpdated(DateParser.getCurrentDate());

        String moviesNoRestriction = context.getString(R.string.movies_unrestricted);
        String tvNoRestriction = context.getString(R.string.tv_unrestricted);

        // For example, if the snapshot sub-movies text equals the movies-unrestricted string in
        // any case, the sub-movies rating stays "".
        if (!originalSubMovies.equalsIgnoreCase(moviesNoRestriction)) {
            ai.setSubMoviesRating(originalSubMovies);
        }
        if (!originalSubTv.equalsIgnoreCase(tvNoRestriction)) {
            ai.setSubTvRating(originalSubTv);
        }
        if (!originalPrimaryMovies.equalsIgnoreCase(moviesNoRestriction)) {
            ai.setPrimaryMoviesRating(originalPrimaryMovies);
        }
        if (!originalPrimaryTv.equalsIgnoreCase(tvNoRestriction)) {
            ai.setPrimaryTvRating(originalPrimaryTv);
        }

    }

    /**
     * Posts showDialog to a Handler created on the calling thread's Looper, so the caller must be
     * on a thread that has one, such as the UI thread. The dialog opens after the current callback
     * returns.
     */
    private void showDialogLater(final int dialogId) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                // Any exception from building or showing the dialog is swallowed, so no dialog
                // appears and nothing is reported.
                try {
                    showDialog(dialogId);
                } catch (Exception ex) {
                    // ignored
                }
            }
        });
    }

    /**
     * When settings are restricted, no touch does anything here. Otherwise only a view tagged
     * "parental_pin" opens the keypad, and every other view is passed over.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (!AppSettings.getInstance().isRestricted()) {
            Object tag = v.getTag();
            if (tag == null || !tag.toString().equals("parental_pin")) {
                return false;
            }
            showPinPopup();
            // The popup is centred over the touched view's window. This runs for each touch event
            // delivered to the PIN field, and each run rebinds the keypad and discards digits
            // entered so far.
            pinPopup.showAtLocation(v, Gravity.CENTER, -1, -1);
        }
        // Returning false never consumes the event, so the touched view and its click listener
        // still get it.
        return false;

    }

    /**
     * Creates the keypad view and its focusable, outside-touchable window the first time, then
     * rebinds the keypad on every call.
     */
    private void showPinPopup() {
        if (pinPopupView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pinPopupView = layoutInflater.inflate(R.layout.enter_pin, null);
        }
        if (pinPopup == null) {
            pinPopup = new PopupWindow(pinPopupView, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);
            pinPopup.setTouchable(true);
            pinPopup.setFocusable(true);
            pinPopup.setOutsideTouchable(true);
        }

        // The rebind happens on every call, so the dots, the digit buffer and the Set PIN colour
        // all start fresh each time the popup opens.
        bindPinPad(context);
    }

    /**
     * Looks up the keypad views in the popup, styles them and attaches their listeners. It clears
     * enteredPin and shows all four dots as empty first, so a reopened popup never shows stale
     * input.
     */
    private void bindPinPad(final Context context) {
        pinImage1 = (ImageView) pinPopupView.findViewById(R.id.image_pin1);
        pinImage2 = (ImageView) pinPopupView.findViewById(R.id.image_pin2);
        pinImage3 = (ImageView) pinPopupView.findViewById(R.id.image_pin3);
        pinImage4 = (ImageView) pinPopupView.findViewById(R.id.image_pin4);
        enteredPin = "";
        pinImage1.setImageResource(R.drawable.pin);
        pinImage2.setImageResource(R.drawable.pin);
        pinImage3.setImageResource(R.drawable.pin);
        pinImage4.setImageResource(R.drawable.pin);

        digitButton1 = (RelativeLayout) pinPopupView.findViewById(R.id.button_1);
        digitButton2 = (RelativeLayout) pinPopupView.findViewById(R.id.button_2);
        digitButton3 = (RelativeLayout) pinPopupView.findViewById(R.id.button_3);
        digitButton4 = (RelativeLayout) pinPopupView.findViewById(R.id.button_4);
        digitButton5 = (RelativeLayout) pinPopupView.findViewById(R.id.button_5);
        digitButton6 = (RelativeLayout) pinPopupView.findViewById(R.id.button_6);
        digitButton7 = (RelativeLayout) pinPopupView.findViewById(R.id.button_7);
        digitButton8 = (RelativeLayout) pinPopupView.findViewById(R.id.button_8);
        digitButton9 = (RelativeLayout) pinPopupView.findViewById(R.id.button_9);
        digitButton0 = (RelativeLayout) pinPopupView.findViewById(R.id.button_0);
        digitLabel1 = (TextView) pinPopupView
                .findViewById(R.id.button_text_1);
        digitLabel2 = (TextView) pinPopupView
                .findViewById(R.id.button_text_2);
        digitLabel3 = (TextView) pinPopupView
                .findViewById(R.id.button_text_3);
        digitLabel4 = (TextView) pinPopupView
                .findViewById(R.id.button_text_4);
        digitLabel5 = (TextView) pinPopupView
                .findViewById(R.id.button_text_5);
        digitLabel6 = (TextView) pinPopupView
                .findViewById(R.id.button_text_6);
        digitLabel7 = (TextView) pinPopupView
                .findViewById(R.id.button_text_7);
        digitLabel8 = (TextView) pinPopupView
                .findViewById(R.id.button_text_8);
        digitLabel9 = (TextView) pinPopupView
                .findViewById(R.id.button_text_9);
        digitLabel0 = (TextView) pinPopupView
                .findViewById(R.id.button_text_0);
        setPinLabel = (TextView) pinPopupView
                .findViewById(R.id.button_text_setpin);
        cancelLabel = (TextView) pinPopupView
                .findViewById(R.id.button_text_cancel);
        headerLabel = (TextView) pinPopupView
                .findViewById(R.id.button_text_header);

        digitLabel1.setTextColor(Color.parseColor("#6bb8ec"));
        digitLabel2.setTextColor(Color.parseColor("#6bb8ec"));
        digitLabel3.setTextColor(Color.parseColor("#6bb8ec"));
        digitLabel4.setTextColor(Color.parseColor("#6bb8ec"));
        digitLabel5.setTextColor(Color.parseColor("#6bb8ec"));
        digitLabel6.setTextColor(Color.parseColor("#6bb8ec"));
        digitLabel7.setTextColor(Color.parseColor("#6bb8ec"));
        digitLabel8.setTextColor(Color.parseColor("#6bb8ec"));
        digitLabel9.setTextColor(Color.parseColor("#6bb8ec"));
        digitLabel0.setTextColor(Color.parseColor("#6bb8ec"));
        setPinLabel.setTextColor(Color.parseColor("#6bb8ec"));
        cancelLabel.setTextColor(Color.parseColor("#6bb8ec"));

        Typeface titilliumRegular = FontManager.getRegularTypeface();
        digitLabel1.setTypeface(titilliumRegular, Typeface.BOLD);
        digitLabel2.setTypeface(titilliumRegular, Typeface.BOLD);
        digitLabel3.setTypeface(titilliumRegular, Typeface.BOLD);
        digitLabel4.setTypeface(titilliumRegular, Typeface.BOLD);
        digitLabel5.setTypeface(titilliumRegular, Typeface.BOLD);
        digitLabel6.setTypeface(titilliumRegular, Typeface.BOLD);
        digitLabel7.setTypeface(titilliumRegular, Typeface.BOLD);
        digitLabel8.setTypeface(titilliumRegular, Typeface.BOLD);
        digitLabel9.setTypeface(titilliumRegular, Typeface.BOLD);
        digitLabel0.setTypeface(titilliumRegular, Typeface.BOLD);
        cancelLabel.setTypeface(titilliumRegular, Typeface.BOLD);
        setPinLabel.setTypeface(titilliumRegular, Typeface.BOLD);
        // Set PIN starts grey and turns blue when the first digit is pressed. The grey colour here
        // overrides the colour set a few lines above.
        setPinLabel.setTextColor(context.getResources().getColor(R.color.grey_text));

        headerLabel.setTypeface(titilliumRegular);

        cancelButton = (RelativeLayout) pinPopupView.findViewById(R.id.button_cancel);
        setPinButton = (RelativeLayout) pinPopupView.findViewById(R.id.button_setpin);

        // The listeners are attached again on every bind, and each new one replaces the previous
        // one on the same view.
        setPinPadListeners();

    }

    /**
     * The ten digit buttons feed appendPinDigit. Cancel and Set PIN both reset the buffer and the
     * dots, and only Set PIN writes the buffer into pinField.
     */
    private void setPinPadListeners() {
        digitButton1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appendPinDigit(1);
            }
        });
        digitButton2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appendPinDigit(2);
            }
        });
        digitButton3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appendPinDigit(3);
            }
        });
        digitButton4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appendPinDigit(4);
            }
        });
        digitButton5.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appendPinDigit(5);
            }
        });
        digitButton6.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appendPinDigit(6);
            }
        });
        digitButton7.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appendPinDigit(7);
            }
        });
        digitButton8.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appendPinDigit(8);
            }
        });
        digitButton9.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appendPinDigit(9);
            }
        });
        digitButton0.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                appendPinDigit(0);
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Cancel only acts when the popup is showing. It closes the popup and throws away
                // the typed digits without touching pinField.
                if (pinPopup != null && pinPopup.isShowing()) {
                    pinPopup.dismiss();
                    enteredPin = "";
                    pinImage1.setImageResource(R.drawable.pin);
                    pinImage2.setImageResource(R.drawable.pin);
                    pinImage3.setImageResource(R.drawable.pin);
                    pinImage4.setImageResource(R.drawable.pin);
                }
            }
        });

        setPinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set PIN with no digits does nothing and leaves the popup open.
                if (enteredPin.length() == 0) {
                    return;
                }
                // Fewer than four digits are copied as they are. validateAndSave rejects them
                // later with the four-digits message.
                pinField.setText(enteredPin);
                enteredPin = "";
                pinImage1.setImageResource(R.drawable.pin);
                pinImage2.setImageResource(R.drawable.pin);
                pinImage3.setImageResource(R.drawable.pin);
                pinImage4.setImageResource(R.drawable.pin);
                if (pinPopup != null && pinPopup.isShowing()) {
                    pinPopup.dismiss();
                }
            }
        });
    }

    /**
     * Fills the dot at the current buffer length, then appends the digit. For example, with "12"
     * buffered, pressing 7 fills the third dot and gives "127".
     */
    private void appendPinDigit(int d) {
        setPinLabel.setTextColor(context.getResources().getColor(R.color.blue_text));
        if (enteredPin.length() == 0) {
            pinImage1.setImageResource(R.drawable.pin_dot);
        } else if (enteredPin.length() == 1) {
            pinImage2.setImageResource(R.drawable.pin_dot);
        } else if (enteredPin.length() == 2) {
            pinImage3.setImageResource(R.drawable.pin_dot);
        } else if (enteredPin.length() == 3) {
            pinImage4.setImageResource(R.drawable.pin_dot);
        }

        // The buffer stops at four characters. A fifth press changes no dot and adds nothing,
        // though it still sets the Set PIN colour.
        if (enteredPin.length() <= 3) {
            enteredPin += Integer.toString(d);
        }
    }

    /**
     * Checks the PIN in order: blank after trimming, then a raw length other than 4, then
     * AppState.isValidPin. Only the first failure is reported. For example, "12 " is not blank,
     * but its length of 3 gives the four-digits message. A PIN that passes, while online, leads to
     * writing AccountInfo and sending the request.
     */
    private void validateAndSave() {
        boolean hasErrors = false;
        // saving is set before validation, so every early exit below must clear it again, as the
        // offline and error branches do.
        saving = true;
        String errorMessage = "";
        String num = pinField.getText().toString();
        if (num.trim().length() == 0) {
            errorMessage = context.getString(R.string.please_provide_the_parental_PIN);
            pinField.setBackgroundResource(R.drawable.bg_edit_text_error);
            hasErrors = true;
        } else if (num.length() != 4) {
            errorMessage = context.getString(R.string.your_parental_controls_PIN_must_be_4_digits);
            pinField.setBackgroundResource(R.drawable.bg_edit_text_error);
            hasErrors = true;
        } else if (!AppState.isValidPin(num)) {
            errorMessage = context.getString(R.string.please_enter_a_valid_PIN);
            pinField.setBackgroundResource(R.drawable.bg_edit_text_error);
            hasErrors = true;
        }
        if (!hasErrors) {
            if (NetworkUtils.isConnected()) {
                showError(context
                        .getString(R.string.please_wait_while_your_parental_controls_are_updated));
                progressBar.setVisibility(View.VISIBLE);
                // AccountInfo gets the new PIN and ratings before the request is sent. On ERROR or
                // onError, the responseListener has to call saveRestrictions to restore the
                // ratings.
                AccountInfo ai = UserSession.getInstance().getAccountInfo();
                ai.setPin(pinField.getText().toString());
                ai.setPrimaryMoviesRating("");
                ai.setPrimaryTvRating("");
                ai.setSubMoviesRating("");
                ai.setSubTvRating("");
                ai.setLastUpdated(DateParser.getCurrentDate());

                String moviesNoRestriction = context.getString(R.string.movies_unrestricted);
                String tvNoRestriction = context.getString(R.string.tv_unrestricted);

                // A label equal to the unrestricted string, ignoring case, leaves that rating as
                // the "" set just above. Any other label text is stored as the rating.
                if (!subMoviesType.getText().toString().equalsIgnoreCase(moviesNoRestriction)) {
                    ai.setSubMoviesRating(subMoviesType.getText().toString());
                }
                if (!subTvType.getText().toString().equalsIgnoreCase(tvNoRestriction)) {
                    ai.setSubTvRating(subTvType.getText().toString());
                }
                if (!primaryMoviesType.getText().toString().equalsIgnoreCase(moviesNoRestriction)) {
                    ai.setPrimaryMoviesRating(primaryMoviesType.getText().toString());
                }
                if (!primaryTvType.getText().toString().equalsIgnoreCase(tvNoRestriction)) {
                    ai.setPrimaryTvRating(primaryTvType.getText().toString());
                }

                // The reply goes to responseListener, whose case 53 or onError hides the progress
                // bar and clears saving.
                SavePinRequest savePin = new SavePinRequest(true);
                savePin.setCallback(responseListener);
                ServiceManager.getInstance().submit(savePin);
            } else {
                // Offline, nothing is sent and AccountInfo is left as it was. Only a toast is
                // shown.
                saving = false;
                Toast.makeText(context, context.getString(R.string.an_internet_connection_is_needed),
                        Toast.LENGTH_SHORT).show();
            }

        } else {
            // The validation message goes to the error label. The field has already been given the
            // error background in whichever branch failed.
            saving = false;
            showError(errorMessage);
        }
    }
}
