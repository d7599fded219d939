/*
 * A vertical, centred LinearLayout whose subclasses fill it in setupViews(), which the constructor
 * calls. Because that call happens inside this constructor, a subclass's field initialisers have
 * not run yet when setupViews executes, so it must not depend on them. Subclasses then use close()
 * and startSignInFlow() to finish the hosting activity or load the sign-in page into their own
 * widget.
 */
package com.taldelin.views;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.taldelin.R;
import com.taldelin.activities.LoginActivity;
import com.taldelin.data.UserSession;
import com.taldelin.support.deeplink.AffiliateInfo;
import com.taldelin.support.views.SignInWidget;

/**
 * Base of the login panels hosted by LoginActivity: builds the panel, closes the activity and
 * starts the affiliate's sign-in page.
 */
public abstract class BaseLoginView extends LinearLayout {

    public BaseLoginView(LoginActivity activity) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setupViews();
    }

    protected abstract void setupViews();

    protected LoginActivity getLoginActivity() {
        // The cast holds because the constructor accepts only a LoginActivity and passes it to
        // super as the context.
        return (LoginActivity) getContext();
    }

    protected void close() {
        getLoginActivity().finish();
    }

    /** Loads the session affiliate's sign-in page into the panel's sign-in widget. */
    protected void startSignInFlow() {
        AffiliateInfo affiliate = UserSession.getInstance().getAffiliate();
        // With no loginUrl nothing happens. Otherwise the subclass layout must contain a
        // SignInWidget with the id webviewLayout.
        if (affiliate.loginUrl != null) {
            ((SignInWidget) findViewById(R.id.webviewLayout)).loadUrl(affiliate.loginUrl);
        }
    }
}
