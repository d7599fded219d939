/*
 * Builds and shows a modal alert dialog chosen by an integer type code, with optional message and
 * title text from the caller. showDialog, the NavigationCallback entry, forwards to
 * showTypedDialog with no message or title, while static callers can pass both. Most cases send
 * their buttons and cancel listener to one of two shared exits: dismissAndReset, which opens the
 * "overlay" screen and restarts the account flow, or dismissAndFinish, which closes the hosting
 * Activity. Several cases render the message as HTML with tappable links, and linkify prepares
 * such HTML from plain text for type 9. Some cases read or update shared state in UserSession,
 * AppState and PreferenceStore.
 */
package com.taldelin.phone.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.MAXGo.R;
import com.taldelin.login.AccountNavigator;
import com.taldelin.login.PreferenceStore;
import com.taldelin.phone.MainLaunchCoreActivity;
import com.taldelin.phone.PhoneNavigator;
import com.taldelin.support.AppState;
import com.taldelin.support.deeplink.PublicMessage;
import com.taldelin.support.listeners.NavigationCallback;
import com.taldelin.data.UserSession;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogPresenter implements NavigationCallback
{
    private static final String TAG = "ShowDialogObserver";

    // wraps URLs in anchors and phone numbers in tel: links
    static String linkify(String str) {
        // Splits on single whitespace characters, so a run of spaces yields empty words; an empty
        // word fails URL parsing, matches no phone pattern and adds just a space.
        String[] words = str.split("\\s");
        StringBuilder buf = new StringBuilder();
        for (String word : words) {
            try {
                // The URL constructor accepts only words with a known protocol prefix; a word
                // without one throws and is tried as a phone number instead.
                URL url = new URL(word);
                // The parsed URL's text serves as both href and visible link text, padded with
                // spaces so it stays apart from its neighbours.
                buf.append(" <a href=\"").append(url).append("\">").append(url).append("</a> ");
            } catch (MalformedURLException e) {
                buf.append(" ").append(linkifyPhoneNumbers(word));
            }
        }
        // Trimming removes the space added before the first word and after a final link; tabs and
        // newlines in the input have already become single spaces.
        return buf.toString().trim();
    }

    static String linkifyPhoneNumbers(String str) {
        // Anchored to the whole word, so only a word that is entirely the number matches: three
        // digits, an optional hyphen or space, three digits, another optional separator, four
        // digits. A number followed by punctuation in the same word does not match.
        Pattern reg = Pattern.compile("^?(\\d{3}?[- ]?\\d{3}[- ]?\\d{4})$");
        Matcher m = reg.matcher(str);
        // $1 is the captured number, used in both the tel: href and the link text; e.g.
        // "123-456-7890" becomes an anchor to tel:123-456-7890. A word that does not match comes
        // back unchanged.
        return m.replaceAll("<a href=\"tel:$1\">$1</a>");
    }

    /**
     * Any exception thrown by show is swallowed, so the caller carries on whether or not the
     * dialog appeared.
     */
    private static void showSafely(Dialog dialog) {
        try {
            dialog.show();
        } catch (Exception e) {
        }// failures to show are ignored
    }

    /**
     * Passes no message or title, so type 4 takes its branch that checks the homepage preference,
     * and types whose text comes from string resources show their full content.
     */
    @Override
    public void showDialog(Context ctx, int type){
        showTypedDialog(ctx, type, null, null);
    }

    /**
     * The message is used as HTML for types 6 to 8, as a lookup key for type 5, as linkified text
     * for 9, as plain text for 30 and only as a null check for 4; title is used only by type 9.
     */
    public static void showTypedDialog(final Context ctx, int type, String message, String title){
        AlertDialog dialog;
        switch(type){
            // Pressing OK and cancelling, with back or an outside tap, both go through
            // dismissAndReset.
            case 1: //signed out
                dialog = new AlertDialog.Builder(ctx)
                    .setTitle(ctx.getString(R.string.signed_out))
                    .setMessage(ctx.getString(R.string.you_have_successfully_signed_out))
                    .setPositiveButton(ctx.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface currentDailog, int which) {
                            dismissAndReset(currentDailog, ctx);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface currentDailog) {
                            dismissAndReset(currentDailog, ctx);
                        }
                    })
                    .create();
                showSafely(dialog);
                break;
            // Retry only starts the account flow; the button's default dismissal closes the
            // dialog, and the "overlay" screen is not opened, unlike with dismissAndReset.
            case 2: //server error
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getString(R.string.error))
                        .setMessage(ctx.getString(R.string.server_communicating_error))
                        .setPositiveButton(ctx.getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                AccountNavigator.start(ctx);

                            }
                        }).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                dismissAndReset(currentDailog, ctx);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface currentDailog) {
                                dismissAndReset(currentDailog, ctx);
                            }
                        })
                        .create();
                showSafely(dialog);
                break;
            // Both exits finish the hosting screen, so ctx must be an Activity or the cast throws
            // ClassCastException.
            case 3: //geo blocking
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getString(R.string.geo_blocking_title))
                        .setMessage(ctx.getString(R.string.an_internet_connection_is_needed))
                        .setPositiveButton(ctx.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                currentDailog.dismiss();
                                ((Activity) ctx).finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                ((Activity) ctx).finish();
                            }
                        })
                        .create();
                showSafely(dialog);
                break;
            case 4: // parental controls
                dialog = new AlertDialog.Builder(ctx)
                        .setMessage(ctx.getString(R.string.parental_error))
                        .setPositiveButton(ctx.getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {

                                // Any non-null message sends OK to navigation target 5; otherwise
                                // a "homepage" preference equal to "category" with
                                // skipCategoryHome false gives target 6, and anything else gives
                                // target 2.
                                if (message != null) {
                                    PhoneNavigator.navigate(ctx, 5);
                                } else {
                                    if (PreferenceStore.getString(ctx, "homepage").equals("category") && MainLaunchCoreActivity.skipCategoryHome == false) {
                                        PhoneNavigator.navigate(ctx, 6);

                                    } else {
                                        PhoneNavigator.navigate(ctx, 2);
                                    }
                                }
                                // Navigation is requested before the current Activity is finished.
                                dismissAndFinish(currentDailog, ctx);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface currentDailog) {
                                // Cancelling navigates only when a message was given; with no
                                // message it just dismisses and finishes.
                                if (message != null) {
                                    PhoneNavigator.navigate(ctx, 5);
                                }

                                dismissAndFinish(currentDailog, ctx);
                            }
                        })
                        .create();
                showSafely(dialog);
                break;
            case 5: //message looked up by key
                PublicMessage dialogDesc = null;
                String dialogTitle = null;
                String dialogText = null;

                // Here message is a key into the session's message map: a found entry supplies
                // title and HTML text, while a missing key falls back to the generic error title
                // and other_error text.
                if(UserSession.getInstance().getMessages().containsKey(message)){
                    dialogDesc = (PublicMessage) UserSession.getInstance().getMessages().get(message);
                    dialogTitle = dialogDesc.title;
                    dialogText = dialogDesc.text;
                }else{
                    dialogTitle = ctx.getString(R.string.error);
                    dialogText =  ctx.getString(R.string.other_error);
                }

                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(dialogTitle)
                        .setIcon(R.drawable.ic_exclamation_alert)
                        .setMessage(Html.fromHtml(dialogText))
                        .setPositiveButton(ctx.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                dismissAndFinish(currentDailog, ctx);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface currentDailog) {
                                dismissAndFinish(currentDailog, ctx);
                            }
                        })
                        .create();
                // The message TextView exists only once show has installed the dialog's content,
                // so the lookups below must follow it; the LinkMovementMethod makes the HTML
                // anchors respond to taps.
                showSafely(dialog);
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) dialog.findViewById(android.R.id.message)).setTextColor(Color.WHITE);
                break;
        // The HTML message is shown with a fixed parental-controls title; both exits only dismiss,
        // with no navigation or Activity change.
        case 6: //parental controls message
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getString(R.string.parental_controls))
                        .setMessage(Html.fromHtml(message))
                        .setPositiveButton(ctx.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                currentDailog.dismiss();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface currentDailog) {
                                currentDailog.dismiss();
                            }
                        })
                        .create();
                showSafely(dialog);
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) dialog.findViewById(android.R.id.message)).setTextColor(Color.WHITE);
                break;
            // On either exit, parentalControlState moves from 1 to 2 before the reset; any other
            // value is left as it is.
            case 7: //welcome
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getString(R.string.welcome))
                        .setMessage(Html.fromHtml(message))
                        .setPositiveButton(ctx.getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                if (AppState.getInstance().parentalControlState == 1 ) {
                                    AppState.getInstance().parentalControlState = 2;
                                }
                                dismissAndReset(currentDailog, ctx);

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface currentDailog) {
                                if (AppState.getInstance().parentalControlState == 1 ) {
                                    AppState.getInstance().parentalControlState = 2;
                                }
                                dismissAndReset(currentDailog, ctx);
                            }
                        })
                        .create();
                showSafely(dialog);
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) dialog.findViewById(android.R.id.message)).setTextColor(Color.WHITE);
                break;
            // Same exits as type 7: state 1 becomes 2 and dismissAndReset runs; only the title
            // differs.
            case 8: //parental control enabled
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getString(R.string.parental_control_enabled))
                        .setMessage(Html.fromHtml(message))
                        .setPositiveButton(ctx.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                if (AppState.getInstance().parentalControlState == 1 ) {
                                    AppState.getInstance().parentalControlState = 2;
                                }
                               dismissAndReset(currentDailog, ctx);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface currentDailog) {
                                if (AppState.getInstance().parentalControlState == 1 ) {
                                    AppState.getInstance().parentalControlState = 2;
                                }
                               dismissAndReset(currentDailog, ctx);
                            }
                        })
                        .create();
                showSafely(dialog);
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) dialog.findViewById(android.R.id.message)).setTextColor(Color.WHITE);
                break;
            // The caller's title is used, and the message goes through linkify before HTML
            // parsing, so bare URLs and whole-word phone numbers become tappable once the movement
            // method is set below.
            case 9: //message with links
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(title)
                        .setIcon(R.drawable.ic_exclamation_alert)
                        .setMessage(Html.fromHtml(linkify(message)))
                        .setPositiveButton(ctx.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                dismissAndFinish(currentDailog, ctx);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dismissAndFinish(dialog, ctx);
                            }
                        })
                        .create();
                showSafely(dialog);
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) dialog.findViewById(android.R.id.message)).setTextColor(Color.WHITE);
                break;
            // Retry runs the same steps as dismissAndReset: dismiss, open "overlay", start the
            // account flow. Cancel navigates to target 0. With no cancel listener, back only
            // dismisses the dialog.
            case 10: //server error with retry through the overlay
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getString(R.string.error))
                        .setMessage(ctx.getString(R.string.server_communicating_error))
                        .setPositiveButton(ctx.getString(R.string.try_again), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                currentDailog.dismiss();
                                PhoneNavigator ph = new PhoneNavigator();
                                ph.open(ctx, null, "overlay");
                                AccountNavigator.start(ctx);
                            }
                        }).setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                currentDailog.dismiss();
                                PhoneNavigator.navigate(ctx, 0);
                            }
                        })
                        .create();
                showSafely(dialog);
                break;
            // The message is shown as plain text, not HTML; there is no cancel listener, so back
            // just dismisses without clearing anything.
            case 30: //login error dialogue
                dialog = new AlertDialog.Builder(ctx)
                        .setTitle(ctx.getString(R.string.please_note_title))
                        .setIcon(R.drawable.ic_exclamation_alert)
                        .setMessage(message)
                        .setPositiveButton(ctx.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface currentDailog, int which) {
                                // Stores an empty string under LOGIN_ERROR_MESSAGE, clearing the
                                // saved login error before the dialog closes.
                                PreferenceStore.putStrings(ctx,  new String[] {"LOGIN_ERROR_MESSAGE"},  new String[] {""});
                                currentDailog.dismiss();
                            }
                        })
                        .create();
                showSafely(dialog);
                break;
            // Unknown type codes build and show nothing.
            default:
                break;
        }
    }

    /**
     * Shared exit: dismisses first, then opens the "overlay" target with no extra data, then
     * starts the account flow, in that order.
     */
    private static void dismissAndReset(DialogInterface currentDailog, Context ctx) {
        currentDailog.dismiss();
        PhoneNavigator ph = new PhoneNavigator();
        ph.open(ctx, null, "overlay");
        AccountNavigator.start(ctx);
    }

    /**
     * Shared exit for dialogs that end their screen; ctx must be an Activity for the cast to
     * succeed.
     */
    private static void dismissAndFinish(DialogInterface currentDailog, Context ctx) {
        currentDailog.dismiss();
        ((Activity) ctx).finish();
    }
}
