/*
 * Only the layout-inflation constructor exists, so the view cannot be built in code from a Context
 * alone, and the custom typeface is skipped in the layout editor, where isInEditMode() is true.
 */
package com.taldelin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.taldelin.login.FontManager;

/**
 * A TextView declared in layouts that draws with the app's default typeface.
 */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(FontManager.getDefaultTypeface());
        }
    }
}
