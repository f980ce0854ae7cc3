// Stand-in for the outside minified player activity that HorizonPlayerControls drives by reflection
// (public fields G engine, H player view, I progress view, N position, method P(address)); that
// activity is not available, so this short example host, written from those callers alone, does the
// host's part: install in onCreate, remote keys, pause in onPause and the decorated result on finish.
// Extras: extra_primary_url (an address) or extra_rfc_pending (a HorizonPlayerControls.defer key)
// with extra_rfc_resolving=true; optional extra_rfc_progress_key, extra_rfc_display_title,
// extra_rfc_live, extra_rfc_has_next.
package com.zenvobex.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenvobex.android.HorizonPlayerControls;

public class HorizonExamplePlayerActivity extends Activity {
    /** The player view; HorizonPlayerControls turns its own controller off. */
    public static final class Screen extends FrameLayout {
        public boolean controller = true;
        public Screen(Context context) { super(context); setBackgroundColor(Color.BLACK); }
        public void setUseController(boolean use) { controller = use; }
    }

    public T0.Engine G;
    public Screen H;
    public View I;
    public long N;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        H = new Screen(this);
        root.addView(H, new FrameLayout.LayoutParams(-1, -1));
        I = new ProgressBar(this);
        I.setVisibility(View.GONE);
        root.addView(I, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        setContentView(root);
        String address = getIntent().getStringExtra("extra_primary_url");
        if (address != null && !address.startsWith("rfc:")) P(address);
        HorizonPlayerControls.install(this);
    }

    /** Plays the address (a fixed 2 min length) from the last paused position N. */
    public void P(String address) {
        if (G == null) G = new T0.Engine();
        G.start(address, 120_000L, N);
        I.setVisibility(View.GONE);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        return HorizonPlayerControls.dispatchRemote(this, event) || super.dispatchKeyEvent(event);
    }

    @Override protected void onPause() {
        super.onPause();
        HorizonPlayerControls.pause(this);
    }

    @Override public void finish() {
        Intent result = new Intent();
        HorizonPlayerControls.decorate(this, result);
        setResult(RESULT_OK, result);
        super.finish();
    }
}
