package com.zenvobex.android;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;
import android.media.MediaPlayer;

import com.sun.net.httpserver.HttpServer;
import com.zenvobex.stubs.HorizonPanelStub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the stand-in panel on a free port and HorizonActivity driven as a user would. */
final class HorizonHost {
    /**
     * Port 0 lets the system pick a free port; panel is the base address typed into the login
     * screen.
     */
    final HttpServer server;
    final String panel;
    ActivityController<HorizonActivity> controller;
    HorizonActivity activity;
    /**
     * Keeps the last address each VideoView was answered for, so an address is answered once; weak
     * keys let views of destroyed activities be collected.
     */
    private final Map<VideoView, String> played = new WeakHashMap<VideoView, String>();

    HorizonHost() throws Exception {
        server = HorizonPanelStub.start(0);
        panel = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    HorizonHost launch() {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        controller = Robolectric.buildActivity(HorizonActivity.class).setup();
        activity = controller.get();
        return this;
    }

    HorizonHost restart() {
        // Tears the current activity down fully before a new one is launched.
        controller.pause().stop().destroy();
        return launch();
    }

    /** Plays the device's part for VideoView: a stream the stand-in serves prepares, a missing one errors. */
    private void videos() {
        List<View> views = new ArrayList<View>();
        walk(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (!(view instanceof VideoView)) continue;
            ShadowVideoView video = Shadow.extract(view);
            String uri = video.getVideoURIString();
            if (uri == null || uri.equals(played.get(view))) continue;
            played.put((VideoView) view, uri);
            int code;
            try {
                // Only the response code matters: 200 prepares the video, and any other code,
                // including 0 when the connection fails, reports an error with what 1.
                code = ((HttpURLConnection) new URL(uri).openConnection()).getResponseCode();
            } catch (IOException e) {
                code = 0;
            }
            if (code == 200 && video.getOnPreparedListener() != null) video.getOnPreparedListener().onPrepared(new MediaPlayer());
            else if (code != 200 && video.getOnErrorListener() != null) video.getOnErrorListener().onError(new MediaPlayer(), 1, 0);
        }
    }

    /** Lets real threads (HTTP to the stand-in) and the main looper's clock run together. */
    void idle(long millis) {
        // Advances the looper clock in 50 ms slices, so idle(300) runs six slices.
        for (long spent = 0; spent < millis; spent += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (activity != null && !activity.isDestroyed()) videos();
            // The short real sleep gives background threads time to post their results between
            // slices.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    void until(Callable<Boolean> condition) throws Exception {
        // Allows up to 400 rounds of 100 ms looper time, about 40 seconds, then checks a final
        // time; on failure the message lists the texts on screen.
        for (int round = 0; round < 400 && !condition.call(); round++) idle(100);
        assertTrue("condição não atingida; tela: " + texts(), condition.call());
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing; otherwise lookups fall back to the activity
        // window.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static void walk(View view, List<View> out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), out);
    }

    List<String> texts() {
        return texts(root());
    }

    /** The visible texts under a root view, e.g. another activity's window. */
    static List<String> texts(View root) {
        List<View> views = new ArrayList<View>();
        walk(root, views);
        List<String> out = new ArrayList<String>();
        for (View view : views) if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        return out;
    }

    boolean shows(String text) {
        return shows(root(), text);
    }

    static boolean shows(View root, String text) {
        for (String shown : texts(root)) if (shown.contains(text)) return true;
        return false;
    }

    View find(String text) {
        List<View> views = new ArrayList<View>();
        walk(root(), views);
        // Exact matches on text or content description win over prefix matches, so a label that is
        // the start of a longer label still finds its own view first.
        for (View view : views) {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            if (shown != null && shown.toString().equals(text)) return view;
        }
        // Prefix matches consider only TextViews, taking the first one in walk order.
        for (View view : views)
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        throw new AssertionError("sem \"" + text + "\" na tela: " + texts());
    }

    /** Clicks a view, or the list or grid item that holds it. */
    void click(String text, boolean longPress) {
        View view = find(text);
        // Walks up from the found view; if any ancestor sits directly in an AdapterView, the click
        // goes to that item through the list's listeners instead of the view itself.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                // A long press calls the list's long-click listener directly, passing the item
                // position as both position and id.
                if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, child, position, position);
                else list.performItemClick(child, position, position);
                idle(300);
                return;
            }
        }
        if (longPress) view.performLongClick(); else view.performClick();
        idle(300);
    }

    void click(String text) { click(text, false); }

    void back() {
        // Only the key-up event is dispatched.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle(300);
    }

    void type(String hint, String value) {
        List<View> views = new ArrayList<View>();
        walk(root(), views);
        // The first visible EditText whose hint contains the text gets the value; a missing hint
        // reads as the text null.
        for (View view : views)
            if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) {
                ((EditText) view).setText(value);
                idle(100);
                return;
            }
        throw new AssertionError("sem campo " + hint);
    }

    /** Signs in from the login screen and waits for home. */
    HorizonHost signIn(String user, String password) throws Exception {
        type("Endereço do painel", panel);
        type("Usuário", user);
        type("Senha", password);
        click("Entrar");
        until(() -> "home".equals(activity.screen));
        return this;
    }

    void close() {
        // Stopping a server that is already stopped is tolerated.
        try { server.stop(0); } catch (IllegalStateException stopped) {}
    }
}
