/*
 * Reads versionName from the package manager in the constructor and shows it centred, formatted
 * through the version_text string.
 */
package com.taldelin.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.TextView;

import com.taldelin.R;

/**
 * The version page of the settings: the installed app's version name.
 */
public class VersionView extends TextView {

    public VersionView(Context context) {
        super(context);
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed under its own name: no version to show
        }
        setGravity(Gravity.CENTER);
        // A failed lookup or a null versionName is formatted as an empty string, so the text never
        // shows the word null.
        setText(context.getString(R.string.version_text, version == null ? "" : version));
    }
}
