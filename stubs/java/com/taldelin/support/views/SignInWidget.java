package com.taldelin.support.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.taldelin.login.PreferenceStore;

/**
 * Stand-in for the sign-in service's web UI: a WebView showing the provider's page and a progress
 * bar. It signs no one in itself; it reports what the page does. When the page hands back to the
 * app (a redirect to a non-web scheme, the RelayState) with a token, the token and its expiry are
 * stored where the app's HTTP layer reads them and onSignInStarted follows; an error parameter or
 * a failed page load becomes onSignInError. Hosts "register" and "retry" map to their callbacks,
 * any other hand-back to onLoginRequested.
 */
public class SignInWidget extends FrameLayout {
	private WebView webView;
	private ProgressBar progressBar;
	private WebClientListener listener;

	private final WebViewClient client = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handOver(Uri.parse(url));
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			progressBar.setVisibility(View.GONE);
			listener.onSignInError(null, description);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
			// Errors of subresources such as images are ignored; only the page itself reports, as
			// status and reason, e.g. "404 Not Found".
			if (request.isForMainFrame()) {
				progressBar.setVisibility(View.GONE);
				listener.onSignInError(null, response.getStatusCode() + " " + response.getReasonPhrase());
			}
		}
	};

	public SignInWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void init() {
		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(client);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progressBar = new ProgressBar(getContext());
		progressBar.setVisibility(View.GONE);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setWebClientInterface(WebClientListener listener) {
		this.listener = listener;
	}

	public void setWebViewVisibility(int visibility) {
		webView.setVisibility(visibility);
	}

	public void setProgressBarVisibility(int visibility) {
		progressBar.setVisibility(visibility);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	/** The client the WebView reports page events to (a test hands it the page's redirect). */
	public WebViewClient getWebViewClient() {
		return client;
	}

	/** Web pages stay in the WebView; a hand-back to the app is reported and not loaded. */
	private boolean handOver(Uri uri) {
		String scheme = uri.getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			// Returning false lets the WebView load http and https pages itself; the true at the
			// end stops it loading the hand-back URL.
			return false;
		}
		String token = uri.getQueryParameter("token");
		String error = uri.getQueryParameter("error");
		if (token != null) {
			PreferenceStore.putStrings(getContext(), new String[] { "token", "expirationTime" },
					new String[] { token, uri.getQueryParameter("expirationTime") });
			listener.onSignInStarted();
		} else if (error != null) {
			listener.onSignInError(uri.getQueryParameter("errorTitle"), error);
		} else if ("register".equalsIgnoreCase(uri.getHost())) {
			listener.onRegisterClicked();
		} else if ("retry".equalsIgnoreCase(uri.getHost())) {
			listener.onRetrySignIn();
		} else {
			listener.onLoginRequested();
		}
		return true;
	}

	/** What the sign-in page did. */
	public interface WebClientListener {
		void onLoginRequested();

		void onSignInError(String title, String message);

		void onSignInStarted();

		void onRegisterClicked();

		void onRetrySignIn();
	}
}
