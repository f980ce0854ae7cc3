/*
 * Adds a custom playback overlay, remote-key handling, progress saving and deferred address
 * resolution to a host player activity, reaching the activity's fields and the player object
 * through reflection. install is the entry point: it marks the activity, turns on immersive mode
 * and starts a 5 s save loop. Once the decor view runs its posted task, install builds either the
 * full panel through playbackControls or a lone exit button for live streams, then starts any
 * deferred address resolution. Each overlay registers a Remote in the static remotes map;
 * dispatchRemote reads it to turn key events into clicks, seeks and focus moves, and to restart
 * the auto-hide timer. save, pause and decorate write position, duration and a watched flag into
 * shared preferences under the intent's progress key.
 */
package com.zenvobex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Playback controls, progress saving and audio/subtitle track selection
 * added on top of the ExoPlayer activity.
 */
public final class HorizonPlayerControls {
    /**
     * Produces a playback address that may be slow to get or may fail; startDeferred calls resolve
     * on a background thread and shows the thrown exception's message in its failure dialog.
     */
    public interface Address { String resolve() throws Exception; }
    /**
     * Per-activity overlay state, looked up by dispatchRemote and by every control click. Weak
     * keys let a finished activity be collected, and the key handlers also remove the entry when
     * they finish the activity.
     */
    static final WeakHashMap<Activity, Remote> remotes = new WeakHashMap<>();
    /**
     * Addresses parked by defer under a random key until startDeferred or cancelPending removes
     * them; removal consumes each key, so an address is resolved at most once.
     */
    private static final ConcurrentHashMap<String, Address> pending = new ConcurrentHashMap<>();
    /**
     * Makes a view focusable and switches its background between a red highlight while focused and
     * the dark panel colour otherwise; this replaces any focus listener set earlier on the view.
     */
    private static void focusStyle(final View view) {
        view.setFocusable(true);
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View focusedView, boolean focused) {
                focusedView.setBackgroundColor(focused ? 0xffb51930 : 0xcc121928);
            }
        });
    }
    /** Converts remote/controller keys into touch-equivalent player actions. */
    public static boolean dispatchRemote(final Activity activity, KeyEvent event) {
        // With no registered overlay the method returns false, so the activity handles the key
        // itself.
        Remote state = remotes.get(activity);
        if (state == null) return false;
        int key = event.getKeyCode();
        // Back, gamepad B and Escape act on release by pressing the exit button.
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_BUTTON_B || key == KeyEvent.KEYCODE_ESCAPE) {
            // Down and repeat events for these keys are consumed without effect, so one press
            // causes a single exit on release.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                View exit = state.exit;
                if (exit != null) exit.performClick();
                else { save(activity); activity.finish(); }
                // Dropping the entry means later keys for this finishing activity no longer reach
                // its overlay.
                remotes.remove(activity);
            }
            return true;
        }
        boolean navigation = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean okKey = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        boolean mediaKey = key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE
                || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_REWIND
                || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_NEXT;
        boolean backKey = key == KeyEvent.KEYCODE_BACK;
        boolean menuKey = key == KeyEvent.KEYCODE_MENU;
        // Keys outside these groups fall through to the activity unchanged.
        if (!(navigation || okKey || mediaKey || backKey || menuKey)) return false;
        // Releases and other non-down actions of handled keys are consumed, so the activity does
        // not react to them either.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (backKey) {
            save(activity);
            activity.finish();
            remotes.remove(activity);
            return true;
        }
        if (menuKey) {
            state.visible(state.panel.getVisibility() != View.VISIBLE); return true;
        }
        if (mediaKey) {
            state.visible(true);
            if (key == KeyEvent.KEYCODE_MEDIA_REWIND) seek(activity, -15000L);
            else if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) seek(activity, 15000L);
            else if (key == KeyEvent.KEYCODE_MEDIA_NEXT) {
                // Next only acts when the intent says a next item exists; the extra_rfc_next flag
                // stays on this intent, where decorate copies it to the following one.
                if (activity.getIntent().getBooleanExtra("extra_rfc_has_next", false)) {
                    save(activity); activity.getIntent().putExtra("extra_rfc_next", true); activity.finish();
                }
            }
            else if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) togglePlayback(activity, state.pause);
            else {
                // PLAY and PAUSE call U with true for PLAY and false for PAUSE; any reflection
                // failure is ignored.
                try {
                    Object player = player(activity);
                    if (player != null) player.getClass().getMethod("U", boolean.class).invoke(player, key == KeyEvent.KEYCODE_MEDIA_PLAY);
                } catch (Exception ignored) {}
            }
            return true;
        }
        // While the controls are hidden, the first Select/arrow press only reveals them.
        if (state.panel.getVisibility() != View.VISIBLE) { state.visible(true); return true; }
        // Every handled Select or arrow press while the panel is shown restarts the 2.5 s
        // auto-hide timer.
        state.arm();
        View focused = activity.getCurrentFocus();
        // With nothing focused, or with the full-screen overlay holding focus, the press only
        // moves focus to the pause button.
        if (focused == null || focused == state.overlay) { state.pause.requestFocus(); return true; }
        // Repeats are skipped, so holding Select clicks the focused control once.
        if (okKey) { if (event.getRepeatCount() == 0) focused.performClick(); return true; }
        // On the seek bar, Left and Right jump 15 s through seek instead of letting the bar move
        // its own thumb.
        if (focused instanceof SeekBar && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            seek(activity, key == KeyEvent.KEYCODE_DPAD_LEFT ? -15000 : 15000); return true;
        }
        int direction = key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : (key == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : (key == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT));
        // A target outside the panel and exit button is rejected: Up goes to the exit button, Down
        // from the exit button returns to pause, Down elsewhere hides the controls, and Left or
        // Right leave focus where it is. For example, Down on a bottom-row button finds no panel
        // target and hides the panel.
        View next = focused.focusSearch(direction);
        if (next == null || (next != state.exit && !inside(next, state.panel))) {
            if (key == KeyEvent.KEYCODE_DPAD_UP) next = state.exit;
            else if (key == KeyEvent.KEYCODE_DPAD_DOWN && focused == state.exit) { state.pause.requestFocus(); return true; }
            else { if (key == KeyEvent.KEYCODE_DPAD_DOWN) state.visible(false); return true; }
        }
        next.requestFocus(); return true;
    }
    /** Returns true when the child is a descendant of the container. */
    private static boolean inside(View child, View container) {
        // Walks the parent chain upward; a view does not count as inside itself.
        for (ViewParent parent = child.getParent(); parent != null; parent = parent.getParent()) if (parent == container) return true;
        return false;
    }
    /** Hides the status and navigation bars. */
    public static void immersive(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // From API 30 the insets controller is also used, looked up reflectively; if any lookup or
        // call fails, only the legacy flags set above stay in effect.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            try {
                Object controller = Window.class.getMethod("getInsetsController").invoke(activity.getWindow());
                if (controller != null) { Class<?> c = Class.forName("android.view.WindowInsetsController");
                    c.getMethod("setSystemBarsBehavior", int.class).invoke(controller, 2);
                    c.getMethod("hide", int.class).invoke(controller, 3); }
            } catch (Exception ignored) {}
        }
    }
    /** Re-applies immersive mode shortly after the system bars reappear. */
    public static void installImmersive(final Activity activity) {
        immersive(activity);
        final View decorView = activity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override public void onSystemUiVisibilityChange(int visibility) {
                // When the navigation bar returns (the hide flag is cleared), immersive mode is
                // restored 2 s later, but only if the activity is still running and has window
                // focus; while a dialog holds focus the bars are left alone.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) decorView.postDelayed(new Runnable() {
                    @Override public void run() { if (!activity.isFinishing() && activity.hasWindowFocus()) immersive(activity); }
                }, 2000L);
            }
        });
    }
    /**
     * Saves progress only when the intent carries a non-empty progress key and is not still
     * resolving its address; every failure is swallowed, so callers can use it freely from loops
     * and exit paths.
     */
    public static void save(Activity activity) {
        if (activity.getIntent().getBooleanExtra("extra_rfc_resolving", false)) return;
        String key = activity.getIntent().getStringExtra("extra_rfc_progress_key");
        if (key == null || key.length() == 0) return;
        try {
            Object player = activity.getClass().getField("G").get(activity);
            if (player == null) return;
            long position = ((Number) player.getClass().getMethod("x").invoke(player)).longValue();
            long duration = ((Number) player.getClass().getMethod("C").invoke(player)).longValue();
            // A negative position means nothing is stored.
            if (position < 0L) return;
            SharedPreferences.Editor editor = activity.getSharedPreferences("rfc_horizon", Context.MODE_PRIVATE).edit();
            // Example: duration 600000 ms and position 571000 gives 571000 >= 570000, so
            // completed; position 560000 leaves 40000 ms and is below 95%, so not completed. Items
            // of 10 s or less never count as completed.
            boolean completed = duration > 10_000L && (position >= duration * 0.95d
                    || duration - position <= 15_000L);
            editor.putLong("duration_" + key, Math.max(0L, duration));
            // A completed item stores position 0 so it restarts from the beginning and gets the
            // watched flag; this method never clears that flag.
            editor.putLong(key, completed ? 0L : position);
            if (completed) editor.putBoolean("watched_" + key, true);
            editor.apply();
        } catch (Exception ignored) {}
    }
    /** Saves the current position and asks the platform player to pause. */
    public static void pause(Activity activity) {
        // Progress is saved before the position is read again, so the stored value matches what is
        // written into field N.
        save(activity);
        try {
            Object player = activity.getClass().getField("G").get(activity);
            if (player != null) {
                long position = ((Number) player.getClass().getMethod("x").invoke(player)).longValue();
                // The position is clamped to 0 before it is written to field N, then U is called
                // with false.
                activity.getClass().getField("N").setLong(activity, Math.max(0L, position));
                player.getClass().getMethod("U", boolean.class).invoke(player, false);
            }
        } catch (Exception ignored) {}
    }
    /** Saves progress and copies the resolving and next-episode state onto the given intent. */
    public static void decorate(Activity activity, Intent next) {
        // The next intent records whether this one was still resolving; in that case save below
        // returns early and stores nothing.
        next.putExtra("extra_rfc_not_started",
                activity.getIntent().getBooleanExtra("extra_rfc_resolving", false));
        save(activity);
        next.putExtra("extra_rfc_next", activity.getIntent().getBooleanExtra("extra_rfc_next", false));
    }
    /**
     * Throws when field G is missing; every caller catches.
     */
    private static Object player(Activity activity) throws Exception { return activity.getClass().getField("G").get(activity); }
    private static void seek(Activity a, long delta) {
        try { Object player = player(a); if (player == null) return;
            long now = ((Number) player.getClass().getMethod("x").invoke(player)).longValue();
            long duration = ((Number) player.getClass().getMethod("C").invoke(player)).longValue();
            // Example: at 10000 ms a 15 s rewind targets 0; at 590000 of 600000 a 15 s skip is
            // clamped to 600000. With unknown duration (0 or less) only the lower bound applies.
            long target = Math.max(0, now + delta); if (duration > 0) target = Math.min(target, duration);
            // Saving right after the seek stores the new position without waiting for the 5 s
            // loop.
            player.getClass().getMethod("l", int.class, long.class).invoke(player, 0, target); save(a);
        } catch (Exception ignored) {}
    }
    private static void togglePlayback(Activity activity, Button button) {
        try { Object player = player(activity); if (player == null) return;
            // D's result is read as the current playing state, and U gets its negation.
            boolean play = (Boolean) player.getClass().getMethod("D").invoke(player);
            player.getClass().getMethod("U", boolean.class).invoke(player, !play);
            // The label follows the state read before the toggle: after pausing it offers play,
            // and the other way round.
            // A live stream's pause is its exit button, which keeps its chevron.
            if (!(button instanceof BackButton)) button.setText(play ? "▶ Reproduzir" : "Ⅱ Pausar"); save(activity);
        } catch (Exception ignored) {}
    }
    /**
     * One selectable track: the group info object it belongs to, its index within that group, and
     * the label shown in the dialog.
     */
    private static final class Track { Object info; int index; String label; Track(Object i,int x,String l){info=i;index=x;label=l;} }
    /**
     * Collects tracks from every group whose type field c equals the requested type, in group
     * order and then index order; a missing player yields an empty list.
     */
    private static ArrayList<Track> tracks(Activity a, int type) throws Exception {
        ArrayList<Track> found = new ArrayList<>(); Object player = player(a); if (player == null) return found;
        Object tracks = player.getClass().getMethod("A").invoke(player);
        java.util.List<?> groups = (java.util.List<?>) tracks.getClass().getField("a").get(tracks);
        for (Object group : groups) {
            Object info = group.getClass().getField("b").get(group);
            if (info.getClass().getField("c").getInt(info) != type) continue;
            Object[] byIndex = (Object[]) info.getClass().getField("d").get(info);
            int[] support = (int[]) group.getClass().getField("d").get(group);
            for (int i = 0; i < byIndex.length; i++) {
                // Only tracks the player can handle (support value 4).
                if (support[i] != 4) continue;
                Object format = byIndex[i]; String lang = (String) format.getClass().getField("d").get(format);
                String title = (String) format.getClass().getField("b").get(format);
                // With a language code the label is that language's name as shown for Brazilian
                // Portuguese. Without one, type 1 gets the original-audio label and other types
                // get "Legenda n", numbered by how many tracks were found before it, so the first
                // unnamed subtitle is "Legenda 1".
                String label = lang == null || lang.length() == 0 ? (type == 1 ? "Áudio original" : "Legenda " + (found.size() + 1)) : new Locale(lang).getDisplayLanguage(new Locale("pt", "BR"));
                // A non-empty title is appended after a bullet, for example a language name
                // followed by the track's title.
                if (title != null && title.length() > 0) label += " • " + title;
                found.add(new Track(info, i, label));
            }
        }
        return found;
    }
    /**
     * Builds new parameters from the object returned by the player's G method, calls a(type) on
     * the builder, adds or removes the type in the disabled set r, and for a given track puts into
     * map q an override keyed by its group that names that single index. The result is passed to
     * W; exceptions reach the caller.
     */
    private static void selectTrack(Activity a, int type, Track track, boolean disable) throws Exception {
        Object player = player(a); if (player == null) return;
        Object controller = player.getClass().getMethod("G").invoke(player);
        Class<?> paramsClass = Class.forName("T0.i"), holderClass = Class.forName("T0.j");
        Class<?> selectionClass = Class.forName("z0.Z"), groupClass = Class.forName("z0.V");
        Object builder = paramsClass.getConstructor(holderClass).newInstance(controller);
        paramsClass.getMethod("a", int.class).invoke(builder, type);
        Set<Integer> disabled = (Set<Integer>) paramsClass.getField("r").get(builder);
        if (disable) disabled.add(type); else disabled.remove(Integer.valueOf(type));
        if (track != null) {
            Object override = Class.forName("z0.W").getConstructor(groupClass, List.class)
                    .newInstance(track.info, Collections.singletonList(track.index));
            ((Map<Object, Object>) paramsClass.getField("q").get(builder)).put(track.info, override);
        }
        Object parameters = holderClass.getConstructor(paramsClass).newInstance(builder);
        player.getClass().getMethod("W", selectionClass).invoke(player, parameters);
    }
    private static void showTracks(final Activity a, final int type) {
        try {
            final ArrayList<Track> found = tracks(a, type);
            // Only the subtitle list (3, passed by the Legendas button) shows an information
            // dialog when empty; an empty audio list still opens the chooser with its single
            // default item.
            if (type == 3 && found.isEmpty()) {
                new AlertDialog.Builder(a).setTitle("Legendas — OFF / Desligadas")
                    .setMessage("Não há legendas disponíveis neste conteúdo para selecionar.")
                    .setPositiveButton("OK", null).show(); return;
            }
            ArrayList<String> items = new ArrayList<>();
            // Item 0 is always the off choice for subtitles or the original-audio choice for
            // audio.
            items.add(type == 3 ? "Desativada" : "Áudio original");
            // Audio tracks are listed only when there is more than one, so a single audio track
            // leaves just the original-audio item.
            if (type == 3 || found.size() > 1) for (Track t : found) items.add(t.label);
            new AlertDialog.Builder(a).setTitle(type == 3
                    ? "Escolher legenda" : "Escolher idioma do áudio")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int selected) {
                        // Dialog index n maps to found.get(n - 1). Example: audio tracks [pt, en]
                        // give items [original, pt, en], and choosing 2 selects en. Item 0 passes
                        // no track; it disables the type only for subtitles and re-enables it for
                        // audio.
                        try { selectTrack(a, type, selected == 0 ? null : found.get(selected - 1),
                                type == 3 && selected == 0); } catch (Exception ignored) {}
                    } })
                .setNegativeButton("Fechar", null).show();
        } catch (Exception e) {
            // Never crash the player when the track model cannot be read.
            new AlertDialog.Builder(a).setTitle(type == 3 ? "Legendas — OFF" : "Áudio")
                .setMessage("Não foi possível consultar as faixas neste momento. Aguarde o conteúdo iniciar e tente novamente.")
                .setPositiveButton("OK", null).show();
        }
    }
    /**
     * Adds an equal-width button to the row (width 0, weight 1), 44 dp tall, with the shared focus
     * highlight.
     */
    private static Button control(final Activity a, LinearLayout bar, String label, final Runnable action) {
        Button b = new Button(a); b.setText(label); b.setTextColor(Color.WHITE); b.setTextSize(12); b.setAllCaps(false);
        b.setBackgroundColor(0xcc121928); focusStyle(b);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, (int) (44 * a.getResources().getDisplayMetrics().density), 1);
        p.setMargins(2, 2, 2, 2); bar.addView(b, p);
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Each click restarts the auto-hide timer before running the action, so using a
            // control keeps the panel visible.
            Remote state = remotes.get(a); if (state != null) state.arm(); action.run(); } });
        return b;
    }
    /**
     * Formats milliseconds, clamping negatives to 0. Example: 3725000 becomes 3725 s, giving
     * "1:02:05"; 65000 gives "01:05".
     */
    private static String time(long value) {
        long seconds = Math.max(0L, value) / 1000L;
        return seconds >= 3600L ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600L, (seconds / 60L) % 60L, seconds % 60L)
                : String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
    }
    /** Installs the seek, pause, audio and subtitle controls over ExoPlayer. */
    static void playbackControls(final Activity a, final ViewGroup root) {
        // Live streams get no seek/audio/subtitle panel.
        if (a.getIntent().getBooleanExtra("extra_rfc_live", false)) return;
        try {
            // Calls setUseController(false) on the view in field H, so only this overlay takes
            // touches and shows controls.
            Object view = a.getClass().getField("H").get(a);
            view.getClass().getMethod("setUseController", boolean.class).invoke(view, false);
        } catch (Exception ignored) {}
        final FrameLayout overlay = new FrameLayout(a);
        // The overlay fills the root and is clickable and focusable, so taps and focus still land
        // on it while the panel is hidden.
        overlay.setClickable(true); overlay.setFocusable(true); root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        final LinearLayout panel = new LinearLayout(a); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xCC070912); float density = a.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams panelLayout = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        panelLayout.setMargins((int) (12*density), 0, (int) (12*density), (int) (8*density)); overlay.addView(panel, panelLayout);
        // Time labels and the seek bar share one row.
        final LinearLayout timeBar = new LinearLayout(a); timeBar.setGravity(Gravity.CENTER_VERTICAL);
        final TextView current = new TextView(a), duration = new TextView(a);
        for (TextView label : new TextView[] { current, duration }) { label.setText("00:00"); label.setTextSize(13); label.setTextColor(Color.WHITE); label.setPadding(8,0,8,0); }
        // The bar runs from 0 to 1000, and positions are mapped to it in thousandths of the
        // duration.
        timeBar.addView(current); final SeekBar progress = new SeekBar(a); progress.setMax(1000);
        timeBar.addView(progress, new LinearLayout.LayoutParams(0, (int) (38*density), 1)); timeBar.addView(duration); panel.addView(timeBar);
        final LinearLayout row = new LinearLayout(a); panel.addView(row);
        control(a, row, "↶ 15 s", new Runnable() { @Override public void run() { seek(a, -15000); } });
        // The one-element array lets the runnable refer to the button that this same call creates.
        final Button[] pause = new Button[1]; pause[0] = control(a, row, "Ⅱ Pausar", new Runnable() { @Override public void run() { togglePlayback(a, pause[0]); } });
        control(a, row, "15 s ↷", new Runnable() { @Override public void run() { seek(a, 15000); } });
        control(a, row, "Áudio", new Runnable() { @Override public void run() { showTracks(a, 1); } });
        control(a, row, "Legendas", new Runnable() { @Override public void run() { showTracks(a, 3); } });
        if (a.getIntent().getBooleanExtra("extra_rfc_has_next", false)) control(a, row, "Próximo ›", new Runnable() { @Override public void run() {
            save(a); a.getIntent().putExtra("extra_rfc_next", true); a.finish(); } });
        // BackButton draws its own chevron instead of showing text.
        final Button exit = new BackButton(a); exit.setTextSize(30); exit.setTextColor(Color.WHITE);
        exit.setContentDescription("Sair da reprodução");
        exit.setBackgroundColor(0xaa121928);
        int size = (int) (48 * density); FrameLayout.LayoutParams exitLayout = new FrameLayout.LayoutParams(size, size, Gravity.TOP|Gravity.LEFT);
        exitLayout.setMargins((int) (12*density), (int) (12*density), 0, 0); overlay.addView(exit, exitLayout);
        final android.widget.TextView title = new android.widget.TextView(a); title.setText(a.getIntent().getStringExtra("extra_rfc_display_title"));
        title.setTextColor(Color.WHITE); title.setTextSize(17); title.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL); title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END); title.setPadding(8, 6, 8, 6); title.setBackgroundColor(0x99070912);
        FrameLayout.LayoutParams titleLayout = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP|Gravity.CENTER_HORIZONTAL); titleLayout.setMargins((int)(72*density),(int)(12*density),(int)(72*density),0); overlay.addView(title, titleLayout);
        // Registering the Remote after every view exists lets dispatchRemote and visible() use all
        // of its fields; visible(true) shows the panel and starts the hide timer.
        focusStyle(exit); focusStyle(progress); final Remote remote = new Remote(); remote.overlay = overlay; remote.panel = panel; remote.exit = exit; remote.title = title; remote.pause = pause[0];
        remotes.put(a, remote); remote.visible(true);
        exit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { save(a); a.finish(); } });
        // Tapping empty overlay space toggles the panel.
        overlay.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { remote.visible(panel.getVisibility() != View.VISIBLE); } });
        // While a drag is in progress, progress changes only move the thumb; the seek happens once
        // in onStopTrackingTouch.
        final boolean[] dragging = new boolean[1];
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) { dragging[0] = true; remote.arm(); }
            @Override public void onProgressChanged(SeekBar bar, int percent, boolean fromUser) {
                if (fromUser) remote.arm(); if (!fromUser || dragging[0]) return;
                try { Object player = player(a); long total = ((Number) player.getClass().getMethod("C").invoke(player)).longValue();
                    // Example: total 600000 ms and bar value 250 seeks to 600000 × 250 / 1000 =
                    // 150000 ms.
                    if (total > 0) player.getClass().getMethod("l", int.class, long.class).invoke(player, 0, total * percent / 1000L); save(a); } catch (Exception ignored) {}
            }
            @Override public void onStopTrackingTouch(SeekBar bar) { try { Object player = player(a); long total = ((Number) player.getClass().getMethod("C").invoke(player)).longValue();
                // On release the seek goes to the bar's final value, then progress is saved and
                // dragging ends.
                if (total > 0) player.getClass().getMethod("l", int.class, long.class).invoke(player, 0, total * bar.getProgress() / 1000L); save(a); } catch (Exception ignored) {}
                dragging[0] = false; remote.arm(); }
        });
        final Handler handler = new Handler(); handler.post(new Runnable() {
            boolean subtitlesDisabled = false;
            // The loop reposts itself every 500 ms, also after a failed read, and stops only once
            // the activity is finishing or destroyed.
            @Override public void run() { if (activityGone(a)) return; try { Object player = player(a);
                if (player != null) {
                    // The first tick that finds a player disables subtitles once; the flag is set
                    // only after selectTrack returns, so a failed attempt is retried on the next
                    // tick.
                    if (!subtitlesDisabled) { selectTrack(a, 3, null, true); subtitlesDisabled = true; }
                    long position = ((Number) player.getClass().getMethod("x").invoke(player)).longValue();
                    long length = ((Number) player.getClass().getMethod("C").invoke(player)).longValue();
                    current.setText(time(position)); duration.setText(length > 0 ? time(length) : "--:--");
                    // Example: position 150000 of 600000 sets the bar to 250. The bar is left
                    // alone during a drag so the thumb does not jump under the finger.
                    if (!dragging[0]) progress.setProgress(length > 0 ? (int) Math.min(1000L, Math.max(0L, position * 1000L / length)) : 0);
                    // The bar stays disabled until a positive duration is known.
                    progress.setEnabled(length > 0);
                    boolean play = (Boolean) player.getClass().getMethod("D").invoke(player);
                    // Each tick relabels the pause button from the player's actual state,
                    // correcting any label set by togglePlayback.
                    pause[0].setText(play ? "Ⅱ Pausar" : "▶ Reproduzir");
                } } catch (Exception ignored) {} handler.postDelayed(this, 500L); }
        });
    }

    /**
     * The caller puts the returned key in the extra_rfc_pending intent extra; the entry stays in
     * the map until startDeferred or cancelPending removes it.
     */
    public static String defer(Address address) { String key = UUID.randomUUID().toString(); pending.put(key, address); return key; }
    /** Removes a deferred address by its key. */
    public static void cancelPending(String key) { if (key != null) pending.remove(key); }
    public static void install(final Activity a) {
        // Already installed: only restart playback with the current address.
        if (installed.containsKey(a)) {
            if (!a.getIntent().getBooleanExtra("extra_rfc_resolving", false)) {
                String address = a.getIntent().getStringExtra("extra_primary_url");
                // The rfc:pending value and a null address are skipped, so only a concrete address
                // restarts playback through P.
                if (address != null && !address.equals("rfc:pending")) try {
                    a.getClass().getMethod("P", String.class).invoke(a, address);
                } catch (Exception ignored) {}
            }
            return;
        }
        // The activity is marked before anything is posted, so a second call takes the restart
        // path above.
        installed.put(a, true); installImmersive(a);
        // Progress is also saved every 5 s; the loop ends once the activity is finishing or
        // destroyed.
        Handler h = new Handler(); h.postDelayed(new Runnable() { @Override public void run() {
            if (activityGone(a)) return; save(a); h.postDelayed(this, 5000L); } }, 5000L);
        final View decor = a.getWindow().getDecorView();
        // Building waits for a task posted to the decor view, and is skipped if the activity is
        // already finishing by then.
        decor.post(new Runnable() { @Override public void run() {
            if (a.isFinishing()) return;
            // playbackControls returns at once for live streams, and the check below returns for
            // the rest, so the code after it runs only for live streams.
            ViewGroup root = (ViewGroup) decor; playbackControls(a, root); startDeferred(a);
            if (!a.getIntent().getBooleanExtra("extra_rfc_live", false)) return;
        boolean live = a.getIntent().getBooleanExtra("extra_rfc_live", false);
        boolean hasNext = a.getIntent().getBooleanExtra("extra_rfc_has_next", false);
        if (!live && !hasNext) return;
        ViewGroup parent = (ViewGroup) decor;
        Button exit = live ? new BackButton(a) : new Button(a);
        exit.setText(live ? "" : "Próximo episódio ›"); exit.setTextColor(Color.WHITE);
        exit.setTextSize(live ? 30 : 14); exit.setBackgroundColor(0xaa121928);
        float density = a.getResources().getDisplayMetrics().density;
        int width = (int) ((live ? 48 : 180) * density), height = (int) (48*density);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height,
                Gravity.TOP | (live ? Gravity.LEFT : Gravity.RIGHT));
        p.setMargins(12, 12, 12, 12);
        final Remote remote = new Remote();
        FrameLayout overlay = new FrameLayout(a);
        overlay.setClickable(true); overlay.setFocusable(true);
        parent.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        overlay.addView(exit, p);
        // In this overlay the exit button serves as panel, exit and pause target, so Remote's
        // show, hide and focus rules apply to it alone; title is a new unattached View for
        // visible() to toggle.
        remote.overlay = overlay; remote.panel = exit; remote.exit = exit;
        remote.title = new View(a); remote.pause = exit; remotes.put(a, remote); remote.visible(true);
        overlay.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            remote.visible(remote.panel.getVisibility() != View.VISIBLE); } });
        exit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // extra_rfc_next is set to the negation of live before the activity finishes.
            save(a); a.getIntent().putExtra("extra_rfc_next", !live); a.finish(); } });
            } });
    }

    /**
     * Used by the repost loops and the deferred-start callbacks to stop work once the activity is
     * finishing or destroyed.
     */
    static boolean activityGone(Activity a) {
        if (a.isFinishing()) return true;
        try {
            // isDestroyed is looked up reflectively; if unavailable the activity counts as present.
            return (Boolean) Activity.class.getMethod("isDestroyed").invoke(a);
        } catch (Exception e) { return false; }
    }

    /** Resolves a deferred address off the UI thread and starts playback with it. */
    static void startDeferred(final Activity a) {
        // pending.remove consumes the key, so a second call for the same intent finds nothing and
        // returns.
        final String key = a.getIntent().getStringExtra("extra_rfc_pending");
        final Address address = key == null ? null : pending.remove(key);
        if (address == null) return;
        // Show the activity's progress view while the address is resolved.
        try { ((View) a.getClass().getField("I").get(a)).setVisibility(View.VISIBLE); } catch (Exception ignored) {}
        new Thread(new Runnable() { @Override public void run() {
            // resolve runs on a named background thread; its result and any failure are handed
            // back through runOnUiThread, and each is checked with activityGone because the
            // activity may have closed in the meantime.
            try { final String url = address.resolve(); a.runOnUiThread(new Runnable() { @Override public void run() {
                if (activityGone(a)) return;
                // The address is written to the intent before P is invoked, so a later install
                // call restarts with it. Resolving is cleared only after P succeeds, and from then
                // on save stores progress.
                try { a.getIntent().putExtra("extra_primary_url", url); a.getClass().getMethod("P", String.class).invoke(a, url);
                    a.getIntent().putExtra("extra_rfc_resolving", false); }
                catch (Exception ignored) { failedStart(a, "Não foi possível iniciar o conteúdo"); } } }); }
            catch (final Exception e) { a.runOnUiThread(new Runnable() { @Override public void run() {
                if (!activityGone(a)) failedStart(a, e.getMessage()); } }); }
        } }, "RFC-player-address").start();
    }

    static void failedStart(final Activity a, String message) {
        try { ((View) a.getClass().getField("I").get(a)).setVisibility(View.GONE); } catch (Exception ignored) {}
        new AlertDialog.Builder(a).setTitle("Não foi possível reproduzir")
            .setMessage(message == null || message.length() == 0 ? "Falha ao consultar o endereço do conteúdo" : message)
            .setPositiveButton("Voltar", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { a.finish(); } })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) { a.finish(); } })
            .show();
    }

    /** Button that draws a centred back chevron instead of text. */
    public static final class BackButton extends Button {
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        public BackButton(Context context) {
            super(context); density = context.getResources().getDisplayMetrics().density;
            // Clearing the text, padding and minimum sizes keeps the button's default styling from
            // enlarging its 48 dp square or pushing the chevron off centre.
            setText(""); setPadding(0,0,0,0); setMinWidth(0); setMinimumWidth(0);
            setMinHeight(0); setMinimumHeight(0); setIncludeFontPadding(false);
            setGravity(Gravity.CENTER); setFocusable(true);
        }
        @Override protected void onDraw(Canvas canvas) {
            // The chevron is drawn after super, so it appears on top of the background.
            super.onDraw(canvas);
            float centreX = getWidth() / 2f, centreY = getHeight() / 2f;
            stroke.setColor(Color.WHITE); stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(density * 2f); stroke.setStrokeCap(Paint.Cap.ROUND); stroke.setStrokeJoin(Paint.Join.ROUND);
            Path chevron = new Path();
            // Example at density 2: the stroke runs from (cx+8, cy−14) to (cx−8, cy) to (cx+8,
            // cy+14), a left-pointing chevron 16 px wide and 28 px tall with a 4 px round stroke.
            chevron.moveTo(centreX + 4*density, centreY - 7*density);
            chevron.lineTo(centreX - 4*density, centreY);
            chevron.lineTo(centreX + 4*density, centreY + 7*density);
            canvas.drawPath(chevron, stroke);
        }
    }

    static final class Remote {
        /**
         * panel, exit and title are shown and hidden together; pause receives focus whenever the
         * controls appear, and overlay receives it when they hide.
         */
        FrameLayout overlay; View panel, exit, title; Button pause;
        final Handler timeout = new Handler();
        final Runnable hide = new Runnable() { @Override public void run() { visible(false); } };
        /**
         * The 2.5 s hide is rescheduled only while the panel is visible, so pressing keys with the
         * panel hidden does not queue a hide.
         */
        void arm() { timeout.removeCallbacks(hide); if (panel.getVisibility() == View.VISIBLE) timeout.postDelayed(hide, 2500L); }
        void visible(boolean value) {
            // Panel and exit become INVISIBLE and keep their layout space, while the title becomes
            // GONE.
            timeout.removeCallbacks(hide); panel.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
            exit.setVisibility(value ? View.VISIBLE : View.INVISIBLE); title.setVisibility(value ? View.VISIBLE : View.GONE);
            // Moving focus to the overlay on hide lets the next Select or arrow press reach
            // dispatchRemote's reveal branch rather than a hidden button.
            if (value) { pause.requestFocus(); arm(); } else overlay.requestFocus();
        }
    }

    /**
     * Activities that install has already set up; weak keys let finished activities be collected.
     */
    private static final WeakHashMap<Activity, Boolean> installed = new WeakHashMap<>();
}
