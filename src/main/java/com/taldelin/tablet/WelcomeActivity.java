/*
 * Shows a landing screen with browse, sign-up and sign-in buttons. On create it applies the theme,
 * stores isFirstInstall as "no", sets AppState's current page and logs a greeting metric. Sign up
 * and sign in both track an action and open LoginActivity with the same flags and loginType extra
 * before finishing, while browse and back clear ContentState.keepSession before leaving.
 */
package com.taldelin.tablet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.MAXGo.R;
import com.taldelin.activities.LoginActivity;
import com.taldelin.core.ThemeHelper;
import com.taldelin.login.PreferenceStore;
import com.taldelin.metrics.MetricsTracker;
import com.taldelin.metrics.PageMetrics;
import com.taldelin.support.AppState;
import com.taldelin.tablet.renderer.ContentState;

@SuppressLint("Registered")
public class WelcomeActivity extends android.support.v7.app.AppCompatActivity implements
        View.OnClickListener {
    private static final String WELCOME_TAG = "WelcomePage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.getInstance().applyTheme(getWindow());
        setContentView(R.layout.welcome_page);
        Button browseButton = (Button) findViewById(R.id.browse);
        Button signUpButton = (Button) findViewById(R.id.signup);
        Button signInButton = (Button) findViewById(R.id.signin);

        browseButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);

        // Keys and values are parallel arrays matched by index.
        PreferenceStore.putStrings(this.getApplicationContext(), new String[]{"isFirstInstall"}, new String[]{"no"});

        AppState.getInstance().currentPage = AppState.PageType.WelcomePage;

        sendGreetingMetrics();
    }

    @Override
    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void onClick(View v) {
        // Built for every click but used only by the sign-up and sign-in cases.
        Intent intent = new Intent(this, LoginActivity.class);
        switch (v.getId()) {
            case R.id.signup:
                PageMetrics.trackAction(this.getString(R.string.m_welcome_signup),
                        AppState.getInstance().pageName);
                // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and removes
                // the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("loginType", "loginUser");
                startActivity(intent);
                finish();
                break;


            case R.id.browse:
                // Browse starts nothing and just finishes, returning to whatever lies beneath this
                // screen.
                ContentState.keepSession = false;
                PageMetrics.trackAction(this.getString(R.string.m_welcome_browse_now),
                        AppState.getInstance().pageName);
                finish();
                break;

            case R.id.signin:
                PageMetrics.trackAction(this.getString(R.string.m_welcome_signin),
                        AppState.getInstance().pageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("loginType", "loginUser");
                startActivity(intent);
                finish();
                break;
        }

    }

    @Override
    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public void onBackPressed() {
        // Clears the same flag as the browse button, so leaving by back and by browsing match.
        ContentState.keepSession = false;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void sendGreetingMetrics() {
        Bundle data = new Bundle();
        data.putString("Metrics_ActionName", this.getString(R.string.m_welcome_greeting_popup));
        // pageName fills both the page type and the page name fields.
        data.putString("Metrics_PageType", AppState.getInstance().pageName);
        data.putString("Metrics_PageName", AppState.getInstance().pageName);

        MetricsTracker.logAction(data);
    }

}
