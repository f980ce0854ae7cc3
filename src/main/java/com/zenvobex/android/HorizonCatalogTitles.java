/*
 * Sets the title button's height so the tallest given title fits at the width the card offers,
 * never less than four lines. The card must have a Button as its second child, or nothing changes.
 */
package com.zenvobex.android;

import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public final class HorizonCatalogTitles {
    private HorizonCatalogTitles() {}
    public static void measure(LinearLayout card, String[] titles, int parentWidthSpec) {
        if (titles == null || card.getChildCount() < 2 || !(card.getChildAt(1) instanceof Button)) return;
        Button title = (Button) card.getChildAt(1);
        // Text width is the parent spec's size minus the horizontal padding of both the card and
        // the title.
        int available = View.MeasureSpec.getSize(parentWidthSpec) - card.getPaddingLeft() - card.getPaddingRight()
            - title.getPaddingLeft() - title.getPaddingRight();
        if (available <= 0) return;
        int height = title.getLineHeight() * 4;
        for (String sourceText : titles) {
            String text = sourceText == null ? "" : sourceText;
            // Each title is laid out centered with the button's own paint and spacing, so the
            // measured height matches what it will draw.
            StaticLayout layout = new StaticLayout(text, title.getPaint(), available, Layout.Alignment.ALIGN_CENTER,
                title.getLineSpacingMultiplier(), title.getLineSpacingExtra(), title.getIncludeFontPadding());
            height = Math.max(height, layout.getHeight());
        }
        height += title.getPaddingTop() + title.getPaddingBottom();
        ViewGroup.LayoutParams params = title.getLayoutParams();
        // The height is assigned only when it differs.
        if (params.height != height) params.height = height;
    }
}
