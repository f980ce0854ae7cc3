/*
 * Remembers each activity's scroll offset per kind of folder view and restores it when a new view
 * is bound. Callers bind a view, then call restore, and capture the offset before leaving. The
 * pending flag makes capture ignore a freshly bound view until restore has run, so its initial
 * offset of 0 cannot overwrite the saved one. States sit in a WeakHashMap keyed by activity.
 */
package com.zenvobex.android;

import android.app.Activity;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.WeakHashMap;

public final class HorizonFolderPosition {
    private static final class State {
        /**
         * Saved offsets are keyed by kind, and a kind never captured restores to 0.
         */
        final HashMap<String, Integer> positions = new HashMap<String, Integer>();
        WeakReference<ScrollView> view;
        boolean pending;
        String kind;
    }
    private static final WeakHashMap<Activity, State> states =
            new WeakHashMap<Activity, State>();

    public static void capture(Activity activity) {
        State state = states.get(activity);
        if (state == null || state.view == null || state.pending) return;
        ScrollView view = state.view.get();
        if (view != null && view.isShown()) state.positions.put(state.kind, view.getScrollY());
    }

    public static void bind(Activity activity, final ScrollView view, String kind) {
        State state = states.get(activity);
        if (state == null) {
            state = new State();
            states.put(activity, state);
        }
        view.setSmoothScrollingEnabled(false);
        state.kind = kind;
        state.view = new WeakReference<ScrollView>(view);
        state.pending = true;
    }

    public static void restore(Activity activity) {
        final State state = states.get(activity);
        if (state == null || state.view == null) return;
        final ScrollView view = state.view.get();
        if (view == null) return;
        Integer stored = state.positions.get(state.kind);
        final int restored = stored == null ? 0 : stored.intValue();
        // The listener runs once, just before the next draw after layout, so the content size is
        // known when it scrolls.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override public boolean onPreDraw() {
                        if (view.getViewTreeObserver().isAlive()) {
                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        // A newer bind has replaced the view in the meantime, so this one is left
                        // alone.
                        if (state.view.get() != view) return true;
                        int before = view.getScrollY();
                        view.scrollTo(0, restored);
                        state.pending = false;
                        // Returning false cancels this frame when the offset moved, so the next
                        // frame draws at the restored position.
                        return before == view.getScrollY();
                    }
                });
    }
}
