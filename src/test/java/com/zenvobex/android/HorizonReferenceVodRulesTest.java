/*
 * Drives HorizonReferenceVodActivity through intent extras under Robolectric. The first test gives
 * rfc:pending as the address, so playback never starts, then checks D-pad handling on the timeline
 * and the result of leaving through Próximo before any playback. The second serves a short
 * generated WAV from a loopback HTTP server and idles the looper until the activity finishes by
 * itself, then checks the completion record and the request for the next item.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The address is never resolved, so playback never starts: duration stays unknown. */
@RunWith(RobolectricTestRunner.class)
public class HorizonReferenceVodRulesTest {
    /**
     * Depth-first search that returns the first view of the wanted type. A given text is compared
     * after a cast to Button, so text is only passed with Button.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((Button) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    private static boolean key(Activity a, int action, int code) {
        return a.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test public void timelineKeysAndUnstartedFinishResult() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HorizonReferenceVodActivity.class)
                .putExtra("extra_primary_url", "rfc:pending")
                .putExtra("extra_rfc_progress_key", "k")
                .putExtra("extra_start_position", 5000L)
                .putExtra("extra_rfc_has_next", true);
        ActivityController<HorizonReferenceVodActivity> controller =
                Robolectric.buildActivity(HorizonReferenceVodActivity.class, intent).setup();
        HorizonReferenceVodActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        SeekBar seek = find(root, SeekBar.class, null);
        Button forward = find(root, Button.class, "+15s");
        // Focusing +15s and then the seek bar shows both take focus and leaves the seek bar
        // focused for the key checks.
        assertTrue(forward.requestFocus());
        assertTrue(seek.requestFocus());
        // With no known duration the timeline keys are consumed and move nothing.
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT}) {
            assertTrue(key(activity, KeyEvent.ACTION_DOWN, code));
            assertTrue(key(activity, KeyEvent.ACTION_UP, code));
        }
        // The seek bar stays at 0 and keeps focus after those keys. D-pad down then moves focus
        // from it to the +15s button.
        assertEquals(0, seek.getProgress());
        assertTrue(seek.hasFocus());
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(forward.hasFocus());

        // Leaving through Próximo before the start finishes with RESULT_OK, requests the next
        // item, marks it not started and returns the 5000 ms start position unchanged.
        find(root, Button.class, "Próximo").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("extra_rfc_next", false));
        assertTrue(result.getBooleanExtra("extra_rfc_not_started", false));
        assertEquals(5000L, result.getLongExtra("extra_return_position", -1L));
        // Nothing is saved before playback first became ready.
        assertFalse(activity.getSharedPreferences("rfc_horizon", 0).contains("k"));
        controller.pause().stop().destroy();
    }

    /** Twelve seconds of 8 kHz 8-bit mono silence, served in full at once. */
    private static com.sun.net.httpserver.HttpServer shortStream() throws Exception {
        // 8000 samples per second for 12 s gives 96000 one-byte samples after the 44-byte header.
        int samples = 8000 * 12;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The header's first size field is 36 + samples, the file length minus 8. The byte rate is
        // 8000, one byte per sample at 8000 Hz.
        wav.putInt(0x46464952).putInt(36 + samples).putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).putInt(0x61746164).putInt(samples);
        // Unsigned 8-bit PCM sits at 128 for silence.
        for (int i = 0; i < samples; i++) wav.put((byte) 128);
        // Port 0 on the loopback address lets the system choose a free port, which the intent
        // reads back from getAddress.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the whole file at once, with a length header equal to the buffer
        // capacity.
        server.createContext("/", x -> { x.sendResponseHeaders(200, wav.capacity()); x.getResponseBody().write(wav.array()); x.close(); });
        server.start();
        return server;
    }

    @Test public void playedToTheEndSavesZeroWatchedAndChainsTheNext() throws Exception {
        com.sun.net.httpserver.HttpServer server = shortStream();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HorizonReferenceVodActivity.class)
                    .putExtra("extra_primary_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/e.wav")
                    .putExtra("extra_rfc_progress_key", "k")
                    .putExtra("extra_rfc_has_next", true);
            HorizonReferenceVodActivity activity = Robolectric.buildActivity(HorizonReferenceVodActivity.class, intent).setup().get();
            // Up to 3000 rounds of 50 ms simulated time, 150 s in all, with short real sleeps so
            // the player's own threads can read the stream.
            for (int step = 0; step < 3000 && !activity.isFinishing(); step++) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(2);
            }
            assertTrue(activity.isFinishing());
            android.content.SharedPreferences prefs = activity.getSharedPreferences("rfc_horizon", 0);
            assertEquals(0L, prefs.getLong("k", -1L));
            assertTrue(prefs.getBoolean("watched_k", false));
            // For the 12 s file, the saved duration only has to reach 11000 ms.
            assertTrue(prefs.getLong("duration_k", 0L) >= 11000L);
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals(0L, result.getLongExtra("extra_return_position", -1L));
            assertTrue(result.getBooleanExtra("extra_rfc_next", false));
        } finally {
            // The server is stopped in finally, so a failed assertion still releases the port.
            server.stop(0);
        }
    }
}
