/*
 * Replaces a text range with a drawable as wide as its bounds, centered between the line's top and
 * bottom.
 */
package com.zenvobex.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/** Desenha a lupa no centro vertical da linha. */
public final class HorizonCenteredSearchSpan extends ReplacementSpan {
    private final Drawable icon;

    public HorizonCenteredSearchSpan(Drawable icon) {
        this.icon = icon;
    }

    @Override public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fontMetrics) {
        // The bounds must be set before layout, since the width comes only from them.
        return icon.getBounds().width();
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
            int top, int y, int bottom, Paint paint) {
        canvas.save();
        // For example, top 0, bottom 40 and an icon 24 high shift it down by 8.
        canvas.translate(x, top + (bottom - top - icon.getBounds().height()) / 2f);
        icon.draw(canvas);
        canvas.restore();
    }
}
