/*
 * Shows a server-supplied HTML page in a WebView, restyled for a dark theme, behind a progress
 * bar. createView configures the WebView and calls loadContent, which submits a cached PageRequest
 * whose listener loads the returned HTML. BrowserWebViewClient hides the view while a page loads,
 * injects colours and a font when it finishes, then starts revealTimer to show it two seconds
 * later. Clicked links never navigate inside the view: mailto opens an email chooser, c_event
 * links go to the LinkListener and the rest open externally.
 */
package com.taldelin.support.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelin.R;
import com.taldelin.api.PageRequest;
import com.taldelin.api.response.HtmlResponse;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.support.AppSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SettingsBrowserView {
	private int pageType;
	private String title = "";
	private static final String LOG_TAG = "SettingsBrowser";
	private ProgressBar progressBar;
	private Context context;
	private View rootView;
	/**
	 * Set by onReceivedError and cleared at each loadContent; while true, onPageFinished skips
	 * styling and the reveal, so the view stays hidden.
	 */
	private boolean loadFailed;
	/**
	 * Marks that the first chunk of page type 34 is buffered; it is never reset, so each later
	 * response for that page appends to htmlBuffer and reloads the whole buffer.
	 */
	private boolean firstChunkReceived = false;
	private StringBuilder htmlBuffer;
	private CountDownTimer revealTimer;
	private WebView webView;
	private LinkListener linkListener;

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View createView(Context context, int pageType, String title) {

		this.context = context;
		this.pageType = pageType;
		this.title = title;
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the root consumes clicks so touches do not reach views behind
		// it.
		this.rootView = inflater.inflate(R.layout.browser, null, false);
		this.rootView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// do nothing but consume the click

			}

		});

		progressBar = (ProgressBar) rootView.findViewById(R.id.ProgressBar01);

		final WebView browser = (WebView) rootView.findViewById(R.id.webview);
		browser.setWebViewClient(new BrowserWebViewClient());
		browser.setBackgroundColor(Color.BLACK);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setDefaultFontSize(14);
		browser.getSettings().setSupportZoom(false);
		// use software rendering on Honeycomb and later
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The software layer is set only from API level 11, where setLayerType exists.
			browser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		loadContent();

		// Two-second timer started only from onPageFinished; when it finishes it shows the WebView
		// and removes the progress bar.
		revealTimer = new CountDownTimer(2000, 2000) {
			@Override
			public void onTick(long ms) {

			}

			@Override
			public void onFinish() {
				browser.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		};

		return this.rootView;

	}

	private void loadContent() {
		webView = (WebView) rootView.findViewById(R.id.webview);
		progressBar.setVisibility(View.VISIBLE);
		if (AppSettings.getInstance().isActive()) {
			TextView headerTitle = (TextView) rootView
					.findViewById(R.id.headerTitle);
			// Page type 34 hides the header and other types show the title given to createView;
			// without an active session the header is left as inflated.
			if (pageType == 34) {
				headerTitle.setVisibility(View.GONE);
			} else {
				headerTitle.setVisibility(View.VISIBLE);
				headerTitle.setText(title);
			}

		}
		webView.setFocusable(false);
		loadFailed = false;
		PageRequest pr = new PageRequest(pageType);
		pr.setUseCache(true);
		pr.setCallback(responseCallback);
		ServiceManager.getInstance().submit(pr);
	}

	private class BrowserWebViewClient extends WebViewClient

	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// make view hidden when page load first starts
			super.onPageStarted(view, url, favicon);
			view.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// An error hides both the page and the spinner, and loadFailed then blocks the reveal
			// in onPageFinished.
			view.setVisibility(View.INVISIBLE);
			loadFailed = true;
			progressBar.setVisibility(View.INVISIBLE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!loadFailed) {

				// Each javascript: URL runs in the loaded page: a dark background, white text,
				// then a style element that makes the bundled font the body font.
				view.loadUrl("javascript:(function() { "
						+ "document.body.style.background='#131313';" + "})()");
				view.loadUrl("javascript:(function() { "
						+ "document.body.style.color='#FFFFFF';" + "})()");
				view.loadUrl("javascript:(function() { "
						+ "var style = document.createElement('style');"
						+ "style.innerHTML = \"@font-face {font-family: 'Gotham-Book'; src: url('file:///android_asset/fonts/GothamBook') format('truetype')}"
						+ " body {font-family: 'Gotham-Book'}\";"
						+ "document.head.appendChild(style);" + "})()");
				// reveal the page after a short delay
				revealTimer.start();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The text after the mailto scheme is URL-decoded and used as the only recipient of a
			// send intent; if decoding throws, the raw text is used.
			if (url.startsWith("mailto:")) {

				String email = url.substring(url.indexOf("mailto:") + 7,
						url.length());
				view.stopLoading();
				try {
					email = URLDecoder.decode(email, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// fall back to the undecoded address
				}
				String[] TO = { email };
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);

				emailIntent.setType("text/plain");
				context.startActivity(Intent.createChooser(emailIntent,
						"Title:"));
			} else {

				// Links with the c_event prefix are passed to linkListener with this page's type,
				// and dropped if no listener is set.
				if (url.startsWith(context.getResources().getString(
						R.string.c_event))) {
					// this is an event that requires we notify the parenting
					// view so that it can do something with it
					if (linkListener != null) {
						linkListener.onLinkClicked(url, pageType);
					}
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(i);
				}
			}
			// Returning true for every URL keeps the WebView from loading any link itself.
			return true;

		}
	}

	private ResponseListener responseCallback = new ResponseListener() {

		@Override
		public void onResponse(ServiceResponse serviceResponse) {
			switch (serviceResponse.getType()) {
			case 49:
				HtmlResponse hr = (HtmlResponse) serviceResponse;
				// Page type 34 is built from two responses: the first is buffered and triggers a
				// request for page 20 through this same listener, whose response is appended and
				// the combined HTML loaded.
				if (pageType == 34) {
					// this page loads in two chunks
					if (firstChunkReceived) {
						htmlBuffer.append(hr.getHtml());
						webView.loadDataWithBaseURL("",
								htmlBuffer.toString(), "text/html", "UTF-8", "");
					} else {
						firstChunkReceived = true;
						htmlBuffer = new StringBuilder(hr.getHtml());
						PageRequest pr = new PageRequest(20);
						pr.setUseCache(true);
						pr.setCallback(responseCallback);
						ServiceManager.getInstance().submit(pr);
					}

				} else {
					webView.loadDataWithBaseURL("", hr.getHtml(), "text/html",
							"UTF-8", "");

				}
				break;
			}
		}

		@Override
		public void onError(ServiceResponse serviceResponse) {
			// The spinner is hidden before the toast; error type 1 means no network, any other
			// type a server error.
			progressBar.setVisibility(View.INVISIBLE);
			if (serviceResponse.getErrorType() == 1) {
				Toast.makeText(context,
						context.getString(R.string.no_network_message),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						context,
						context.getString(R.string.server_communicating_error),
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * Read only when a c_event link is clicked, so it can be set after createView.
	 */
	public void setLinkListener(LinkListener listener) {
		linkListener = listener;
	}

	public interface LinkListener {
		public void onLinkClicked(String url, int pType);
	}
}
