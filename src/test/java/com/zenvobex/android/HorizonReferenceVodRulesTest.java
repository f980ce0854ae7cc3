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
        assertTrue(forward.requestFocus());
        assertTrue(seek.requestFocus());
        // With no known duration the timeline keys are consumed and move nothing.
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_RIGHT}) {
            assertTrue(key(activity, KeyEvent.ACTION_DOWN, code));
            assertTrue(key(activity, KeyEvent.ACTION_UP, code));
        }
        assertEquals(0, seek.getProgress());
        assertTrue(seek.hasFocus());
        assertTrue(key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(forward.hasFocus());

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
}
