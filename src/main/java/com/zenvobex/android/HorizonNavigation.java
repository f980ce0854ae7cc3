/*
 * Restores keyboard or remote focus to the home row and the catalog grid, and shuts the whole app
 * down on exit. Activities record their last category with remember. home and folder later use
 * that category, or a remembered item id, and post a focus request. That request runs only if the
 * activity's private screen state, read by reflection through get, still matches. exit sets the
 * static exiting flag that those posted runnables check, so focus requests queued before exit do
 * nothing after it.
 */
package com.zenvobex.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Focus memory for the home row and catalog grid, and the full app exit routine.
 */
public final class HorizonNavigation {
    /**
     * Weak keys let a finished activity be garbage-collected without an explicit remove.
     */
    private static final java.util.WeakHashMap<android.app.Activity, String>
            CATEGORY = new java.util.WeakHashMap<>();
    private static boolean exiting;

    public static void remember(android.app.Activity owner, String category) {
        CATEGORY.put(owner, category);
    }

    public static int homeIndex(String category) {
        // Maps a category to its child position in the home row; any other or null category
        // selects position 0.
        if ("movie".equals(category)) return 1;
        if ("series".equals(category)) return 2;
        return 0;
    }

    public static void home(final android.app.Activity owner, final ViewGroup row) {
        final View target = row.getChildAt(homeIndex(CATEGORY.get(owner)));
        if (target == null) return;
        // Focusable in touch mode so the request succeeds even when the device is not in keyboard
        // mode.
        target.setFocusableInTouchMode(true);
        target.requestFocus();
        // Requests focus again after pending layout, since the row may still be rebuilding when
        // home is called.
        row.post(new Runnable() { public void run() {
            if (!exiting && row.isShown() && "home".equals(get(owner, "screen"))) target.requestFocus();
        }});
    }

    public static int channelIndex(JSONArray channels, String id) {
        if (id == null || id.length() == 0 || channels == null) return 0;
        for (int i = 0; i < channels.length(); i++) {
            JSONObject item = channels.optJSONObject(i);
            if (item == null) continue;
            String value = item.optString("id", "");
            // Entries without a usable id fall back to stream_id and then series_id; empty strings
            // and the text "null" count as missing.
            if (value.length() == 0 || "null".equals(value)) value = item.optString("stream_id", "");
            if (value.length() == 0 || "null".equals(value)) value = item.optString("series_id", "");
            if (id.equals(value)) return i;
        }
        // An unknown or missing id selects the first entry instead of failing.
        return 0;
    }

    public static void folder(
            final android.app.Activity owner,
            final GridView grid,
            final JSONArray rows,
            String id) {
        // The index is computed now from the rows as passed; the posted runnable then drops the
        // request if the activity has since swapped its grid or rows or left the catalog screen.
        final int index = channelIndex(rows, id);
        grid.post(new Runnable() { public void run() {
            if (exiting || !grid.isShown() || get(owner, "catalogGrid") != grid
                    || get(owner, "currentRows") != rows
                    || !"catalog".equals(get(owner, "screen")) || grid.getCount() == 0) return;
            grid.setFocusableInTouchMode(true);
            grid.requestFocus();
            // Clamped to the last item, so an index past the end of a shorter grid lands on its
            // last item.
            grid.setSelectionFromTop(Math.min(index, grid.getCount() - 1), 0);
        }});
    }

    /**
     * Reads a private field of the activity by name; a missing field or any access failure yields
     * null, which callers treat as a mismatch.
     */
    private static Object get(android.app.Activity owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception ignored) { return null; }
    }

    public static void exit(final android.app.Activity owner) {
        // Makes exit run only once; later calls return at once.
        if (exiting) return;
        exiting = true;
        CATEGORY.remove(owner);
        try {
            // Bump the load counters so any pending work is treated as stale.
            for (String name : new String[] {"generation", "preloadEpoch", "selectionSerial"}) {
                Field field = owner.getClass().getDeclaredField(name);
                field.setAccessible(true);
                field.setInt(owner, field.getInt(owner) + 1);
            }
        } catch (Exception ignored) {}
        // Each step is wrapped or type-checked on its own, so a member the activity lacks skips
        // that step without stopping the rest of the shutdown.
        try {
            Method release = owner.getClass().getDeclaredMethod("releaseMini");
            release.setAccessible(true);
            release.invoke(owner);
        } catch (Exception ignored) {}
        Object main = get(owner, "main");
        // Drops every queued callback on the activity's main handler so nothing runs against a
        // finishing UI.
        if (main instanceof Handler) ((Handler) main).removeCallbacksAndMessages(null);
        for (String name : new String[] {
                "sportsWork", "sportsImages", "searchWork", "net", "images",
                "preload", "updates", "metadataWork"}) {
            Object value = get(owner, name);
            // shutdownNow interrupts running tasks and discards queued ones in each executor the
            // activity holds.
            if (value instanceof java.util.concurrent.ExecutorService) {
                ((java.util.concurrent.ExecutorService) value).shutdownNow();
            }
        }
        try { owner.stopService(new Intent().setClassName(
                owner, "com.zenvobex.android.HorizonDnsService")); }
        catch (Exception ignored) {}
        Object prefs = get(owner, "prefs");
        // commit is synchronous, unlike apply, so it returns only after its write is done and
        // before the process is killed below.
        if (prefs instanceof SharedPreferences)
            ((SharedPreferences) prefs).edit().commit();
        owner.getSharedPreferences("horizon_dns_vpn", android.app.Activity.MODE_PRIVATE)
                .edit().commit();
        owner.finishAffinity();
        owner.finishAndRemoveTask();
        // The 300 ms delay gives the finishing calls time to take effect before the process is
        // killed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() { android.os.Process.killProcess(android.os.Process.myPid()); }
        }, 300L);
    }
}
