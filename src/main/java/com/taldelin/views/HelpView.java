/*
 * Builds the help page on demand: createView parses ContentState's pageId as an integer page type
 * and hands it, together with the help title string, to a new SettingsBrowserView.
 */
package com.taldelin.views;

import android.content.Context;
import android.view.View;

import com.taldelin.R;
import com.taldelin.support.ContentState;
import com.taldelin.support.views.SettingsBrowserView;

/**
 * The help page of the settings: the server's HTML page named by ContentState.pageId (18).
 */
public class HelpView {
    private final Context context;

    public HelpView(Context context) {
        this.context = context;
    }

    public View createView() {
        // parseInt throws NumberFormatException when pageId is null or not a plain integer.
        int pageType = Integer.parseInt(ContentState.getInstance().pageId);
        return new SettingsBrowserView().createView(context, pageType, context.getString(R.string.settings_help));
    }
}
