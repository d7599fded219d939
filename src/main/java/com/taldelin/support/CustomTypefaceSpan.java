/*
 * Applies a typeface loaded from an app asset to spanned text, for both measuring and drawing, and
 * turns on subpixel text. Loaded typefaces sit in a static cache of up to 12 entries keyed by
 * asset path, so spans built with the same path reuse one Typeface.
 */
package com.taldelin.support;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {


    private static android.support.v4.util.LruCache<String, Typeface> typefaceCache = new android.support.v4.util.LruCache<String, Typeface>(12);

    private Typeface typeface;

    public CustomTypefaceSpan(Context context, String path) {
        typeface = typefaceCache.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(
                    context.getApplicationContext().getAssets(), path);
            typefaceCache.put(path, typeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
        // Measuring and drawing set the same typeface and flag, so the widths measured for layout
        // match the glyphs drawn.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

}
