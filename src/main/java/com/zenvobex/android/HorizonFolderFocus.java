/*
 * When run, moves focus to the first cell of a grid that is shown and not empty. label turns a
 * button into a non-interactive label by clearing its listeners and every focus and click flag.
 */
package com.zenvobex.android;

import android.widget.Button;
import android.widget.GridView;

public final class HorizonFolderFocus implements Runnable {
    private final GridView grid;
    public HorizonFolderFocus(GridView grid) { this.grid = grid; }
    @Override public void run() {
        if (!grid.isShown() || grid.getCount() == 0) return;
        grid.setFocusableInTouchMode(true);
        grid.requestFocus();
        grid.setSelection(0);
    }
    public static void label(Button view) {
        view.setOnClickListener(null);
        view.setOnFocusChangeListener(null);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setClickable(false);
        view.setLongClickable(false);
    }
}
