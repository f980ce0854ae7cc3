/*
 * Runs HorizonPlayerControls inside the HorizonExamplePlayerActivity host under Robolectric at SDK
 * 35. open starts the host with a deferred address and waits for it to resolve. Tests then advance
 * simulated time with ShadowLooper so the host's scheduled progress work runs, send keys through
 * dispatchKeyEvent, and read the host's G, H and N fields and the rfc_horizon preferences. They
 * cover seeking, pausing and Back, task cleanup on destroy, the subtitle dialog and the live
 * layout.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvobex.stubs.HorizonExamplePlayerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** HorizonPlayerControls over the example host (stubs/android) that stands in for the outside player. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HorizonPlayerControlsTest {
    /**
     * The deferred supplier returns this address, and open asserts that the host ends up with it.
     */
    private static final String URL = "http://127.0.0.1/x.mp4";
    private ActivityController<HorizonExamplePlayerActivity> controller;

    /** Opens the host with a deferred address and waits until the resolved address reaches P. */
    private HorizonExamplePlayerActivity open(boolean live) throws Exception {
        // The pending extra holds what defer returns rather than a plain address, and
        // extra_rfc_resolving starts true. open checks that the host has cleared it once the
        // address arrived.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HorizonExamplePlayerActivity.class)
                .putExtra("extra_rfc_pending", HorizonPlayerControls.defer(() -> URL))
                .putExtra("extra_rfc_resolving", true).putExtra("extra_rfc_progress_key", "movie_201")
                .putExtra("extra_rfc_display_title", "Filme").putExtra("extra_rfc_live", live);
        controller = Robolectric.buildActivity(HorizonExamplePlayerActivity.class, intent).setup();
        HorizonExamplePlayerActivity a = controller.get();
        // Resolution happens off the test thread, so this alternates idling the main looper with
        // 10 ms real sleeps, for at most 300 rounds, until G reports an address.
        for (int i = 0; i < 300 && (a.G == null || a.G.address() == null); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        assertEquals(URL, a.G.address());
        assertFalse(a.getIntent().getBooleanExtra("extra_rfc_resolving", true));
        return a;
    }

    /**
     * dispatchKeyEvent returns whether something consumed the key, and the tests assert on that.
     */
    private static boolean key(Activity a, int action, int code) { return a.dispatchKeyEvent(new KeyEvent(action, code)); }

    /**
     * Depth-first walk of the view tree that collects visible Buttons in child order and also
     * descends into their children when they are ViewGroups.
     */
    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) found.add((Button) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static Button button(Activity a, String text) {
        // contentEquals compares by characters, so styled button text still matches a plain
        // string.
        for (Button b : buttons(a.getWindow().getDecorView(), new ArrayList<>())) if (text.contentEquals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    @Test public void deferredAddressSeekPauseAndBackKeepProgressAndReturnTheResult() throws Exception {
        HorizonExamplePlayerActivity a = open(false);
        SharedPreferences prefs = a.getSharedPreferences("rfc_horizon", Context.MODE_PRIVATE);
        assertFalse(a.H.controller);
        // Fast forward lands exactly 15000 ms past the position read just before. The new position
        // is saved under the progress key at once, not on a later tick.
        long target = a.G.x() + 15_000L;
        assertTrue(key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals(target, a.G.x());
        assertEquals(target, prefs.getLong("movie_201", -1));
        // Four simulated seconds of playing before pause move the position, N and the saved value
        // by 4000 ms, and the pause also stores the 120000 ms duration.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        controller.pause();
        assertFalse(a.G.D());
        assertEquals(target + 4_000L, a.N);
        assertEquals(target + 4_000L, prefs.getLong("movie_201", -1));
        assertEquals(120_000L, prefs.getLong("duration_movie_201", -1));
        // Ten more seconds while paused must leave the position unchanged.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(target + 4_000L, a.G.x());
        controller.resume();
        // Play again to within the last 15 s: Back stores the run as completed (position 0, watched).
        key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        // Back acts on key up. Key down is consumed but does not finish, and only the up event
        // does.
        assertTrue(key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        assertTrue(key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(0L, prefs.getLong("movie_201", -1));
        assertTrue(prefs.getBoolean("watched_movie_201", false));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertFalse(result.getBooleanExtra("extra_rfc_not_started", true));
        assertFalse(result.getBooleanExtra("extra_rfc_next", true));
        // Once the activity is finishing, the controls no longer consume media keys.
        assertFalse("keys are no longer translated", key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
    }

    @Test public void destroyWithoutFinishingEndsTheUpdateLoops() throws Exception {
        HorizonExamplePlayerActivity a = open(false);
        // The lifecycle is driven to destroy without finish(). A zero next-task time afterwards
        // means no repeating update is still scheduled on the main looper.
        controller.pause().stop().destroy();
        assertFalse(a.isFinishing());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test public void subtitleChosenInTheDialogReachesThePlayer() throws Exception {
        HorizonExamplePlayerActivity a = open(false);
        // The first 600 ms of simulated time run before the subtitle state and the dialog are
        // read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("subtitles start off", Arrays.asList(3), new ArrayList<>(a.G.G().disabled));
        button(a, "Legendas").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists an off entry first and then the tracks, so clicking item 2 picks
        // inglês. That must empty disabled and leave exactly one override, whose tracks list is
        // [1].
        assertEquals(Arrays.asList("Desativada", "português • Forçada", "inglês"),
                Arrays.asList(Arrays.stream(shadowOf(dialog).getItems()).map(CharSequence::toString).toArray()));
        shadowOf(dialog).clickOnItem(2);
        T0.j chosen = a.G.G();
        assertTrue(chosen.disabled.isEmpty());
        z0.V text = a.G.A().a.get(1).b;
        assertEquals(1, chosen.overrides.size());
        assertEquals(Arrays.asList(1), ((z0.W) chosen.overrides.get(text)).tracks);
    }

    @Test public void liveShowsOnlyTheExitButton() throws Exception {
        HorizonExamplePlayerActivity a = open(true);
        List<Button> shown = buttons(a.getWindow().getDecorView(), new ArrayList<>());
        // A live host shows exactly one visible button, the BackButton, and H.controller is true
        // here while it was false in the on-demand test.
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof HorizonPlayerControls.BackButton);
        assertTrue(a.H.controller);
        shown.get(0).performClick();
        assertTrue(a.isFinishing());
        // Leaving live through that button never asks for a next item.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra("extra_rfc_next", true));
    }
}
