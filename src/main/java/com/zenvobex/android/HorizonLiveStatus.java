/*
 * Watches live channel playback in a VideoView and covers it with an offline image when the stream
 * fails to start or stalls. One Monitor per activity polls the player once a second on the main
 * looper and feeds Health, which turns render, buffering and position events into a stall verdict.
 * On a stall, a caller can try one alternate source through tryAlternate; otherwise the failure
 * goes to HorizonActivity, or the monitor fails locally. Callers bind the player, begin each
 * playback and then set source, because begin clears the alternate.
 */
package com.zenvobex.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class HorizonLiveStatus {
    /**
     * Timing state for one playback attempt. All times are elapsedRealtime milliseconds, and check
     * returning true means give up.
     */
    public static final class Health {
        private long lastProgress;
        private long initial;
        private long bufferSince;
        private int lastPosition;
        private boolean rendered;
        private boolean progressObserved;
        private boolean advanced;

        public void begin(long now) {
            lastProgress = now;
            initial = now;
            bufferSince = 0;
            // -1 means no position has been sampled yet, so the first check only records a
            // baseline.
            lastPosition = -1;
            rendered = false;
            progressObserved = false;
            advanced = false;
        }
        public void rendered(long now) {
            rendered = true;
            lastProgress = now;
        }
        public void buffering(long now, boolean active) {
            bufferSince = active ? now : 0;
            if (!active) lastProgress = now;
        }
        /**
         * Used while the player is hidden or unfocused. It moves the start and progress clocks to
         * now and restarts any running buffering clock, so that time never counts toward a
         * timeout.
         */
        public void waiting(long now) {
            lastProgress = now;
            initial = now;
            if (bufferSince != 0) bufferSince = now;
        }
        /**
         * Reports true after 15 s without a first frame, well before check gives up at 30 s.
         */
        public boolean waitingForStart(long now) { return !rendered && now - initial >= 15000; }
        public boolean advancedThisCheck() { return advanced; }
        public boolean check(long now, boolean playing, int position) {
            advanced = false;
            // Progress means a positive position that differs from the previous sample, such as
            // 4000 then 5000, and seeing it also counts as rendered.
            if (position > 0 && lastPosition >= 0 && position != lastPosition) {
                advanced = true;
                progressObserved = true;
                rendered = true;
                lastProgress = now;
            }
            lastPosition = position;
            // Nothing rendered yet: give up after 30 seconds.
            if (!rendered) return now - initial >= 30000;
            // Buffering for 20 seconds without recovering counts as a stall.
            if (bufferSince != 0 && now - bufferSince >= 20000) return true;
            // A paused player keeps resetting the progress clock, so the 20 s stall window starts
            // over once it plays again.
            if (!playing) {
                lastProgress = now;
                return false;
            }
            // Only report a stall once the position has been seen advancing.
            return progressObserved && now - lastProgress >= 20000;
        }
    }

    /**
     * Drives one Health instance from player callbacks and from a self-rescheduling one-second
     * check. generation is bumped on every stop so that a switch queued by retry can tell it is
     * stale. retried allows one failover per begin, and switching covers the gap until the queued
     * switch runs.
     */
    static final class Monitor implements Runnable, MediaPlayer.OnInfoListener,
            MediaPlayer.OnCompletionListener {
        final WeakReference<Activity> activity;
        final WeakReference<VideoView> video;
        final WeakReference<ImageView> image;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Health health = new Health();
        boolean active;
        boolean retried;
        boolean switching;
        int generation;
        String alternate;

        Monitor(Activity activity, VideoView video, ImageView image) {
            this.activity = new WeakReference<Activity>(activity);
            this.video = new WeakReference<VideoView>(video);
            this.image = new WeakReference<ImageView>(image);
        }

        @Override public void onCompletion(MediaPlayer player) {
            if (active) reportFailure();
        }

        @Override public boolean onInfo(MediaPlayer player, int what, int extra) {
            // Events after stop are ignored, and returning false leaves each event unhandled for
            // other listeners.
            if (!active) return false;
            long now = SystemClock.elapsedRealtime();
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                health.rendered(now);
                hideNotice();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                health.buffering(now, true);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                health.buffering(now, false);
            }
            return false;
        }

        void begin() {
            // stop cancels any pending check and invalidates any queued switch from the previous
            // attempt.
            stop();
            retried = false;
            switching = false;
            alternate = null;
            VideoView view = video.get();
            ImageView notice = image.get();
            // If either view has been collected, the monitor stays inactive and nothing is
            // scheduled.
            if (view == null || notice == null) return;
            notice.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            health.begin(SystemClock.elapsedRealtime());
            active = true;
            view.setOnInfoListener(this);
            view.setOnCompletionListener(this);
            handler.postDelayed(this, 1000);
        }

        void stop() {
            active = false;
            switching = false;
            generation++;
            handler.removeCallbacks(this);
        }

        // A failover already in progress counts as handled.
        boolean retry() {
            // True means a switch is running or has just been queued. False, when inactive,
            // already retried, without an alternate or without a player, leaves the failure to the
            // caller.
            if (active && switching) return true;
            if (!active || retried || alternate == null || video.get() == null) return false;
            retried = true;
            switching = true;
            showNotice();
            final int generation = this.generation;
            final String next = alternate;
            // The periodic check is paused during the switch and rescheduled once the new source
            // is set.
            handler.removeCallbacks(this);
            // Switch the source on a later main-loop cycle, unless the monitor
            // was stopped or restarted in the meantime.
            handler.post(new Runnable() {
                @Override public void run() {
                    if (!active || Monitor.this.generation != generation) return;
                    VideoView current = video.get();
                    if (current == null) {
                        stop();
                        return;
                    }
                    try {
                        // Stop the stalled source before moving to the alternate one.
                        current.stopPlayback();
                        current.setVisibility(View.VISIBLE);
                        showNotice();
                        // Timers restart for the alternate source, and the notice stays up until
                        // it renders a frame or advances.
                        health.begin(SystemClock.elapsedRealtime());
                        current.setOnInfoListener(Monitor.this);
                        current.setOnCompletionListener(Monitor.this);
                        switching = false;
                        current.setVideoURI(Uri.parse(next));
                        handler.postDelayed(Monitor.this, 1000);
                    } catch (Exception failure) {
                        switching = false;
                        reportFailure();
                    }
                }
            });
            return true;
        }

        // Invalidates so the notice is redrawn right away.
        void showNotice() {
            ImageView notice = image.get();
            if (notice != null) {
                notice.setVisibility(View.VISIBLE);
                notice.invalidate();
            }
        }

        void hideNotice() {
            ImageView notice = image.get();
            if (notice != null) notice.setVisibility(View.GONE);
        }

        void fail() {
            // Stops monitoring, shows the offline image, detaches all four player listeners and
            // stops playback. INVISIBLE keeps the player's layout space while the image covers it.
            stop();
            VideoView current = video.get();
            showNotice();
            if (current != null) {
                current.setOnCompletionListener(null);
                current.setOnInfoListener(null);
                current.setOnPreparedListener(null);
                current.setOnErrorListener(null);
                current.stopPlayback();
                current.setVisibility(View.INVISIBLE);
            }
        }

        void reportFailure() {
            Activity controller = activity.get();
            // A HorizonActivity receives the failure through its static hook; any other activity
            // falls back to fail().
            if (controller instanceof HorizonActivity) {
                HorizonActivity.livePlaybackFailed((HorizonActivity) controller);
            } else {
                fail();
            }
        }

        @Override public void run() {
            if (!active) return;
            Activity controller = activity.get();
            VideoView player = video.get();
            // A collected or finishing activity, or a collected player, ends monitoring without
            // reporting a failure.
            if (controller == null || player == null || controller.isFinishing()) {
                stop();
                return;
            }
            long now = SystemClock.elapsedRealtime();
            try {
                // Without window focus or a shown player, the health timers are paused.
                if (!controller.hasWindowFocus() || !player.isShown()) {
                    health.waiting(now);
                } else {
                    boolean playing = player.isPlaying();
                    int position = player.getCurrentPosition();
                    // After a true verdict the check is not rescheduled; the failure handler
                    // decides what happens next.
                    if (health.check(now, playing, position)) {
                        reportFailure();
                        return;
                    }
                    // Advancing hides the notice, and 15 s without a first frame shows it.
                    if (health.advancedThisCheck()) hideNotice();
                    else if (health.waitingForStart(now)) showNotice();
                }
            } catch (IllegalStateException error) {
                // The player can change state between the checks; treat that
                // as a failure of this playback attempt.
                reportFailure();
                return;
            }
            // Reschedules itself only when no failure was reported on this pass.
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * One monitor per activity, with weak keys so an entry can go along with its activity.
     */
    private static final WeakHashMap<Activity, Monitor> states =
            new WeakHashMap<Activity, Monitor>();

    public static void bind(Activity activity, FrameLayout container, VideoView video) {
        Monitor monitor = states.get(activity);
        // Rebinding the same player while its notice is still alive keeps the existing monitor and
        // its state.
        if (monitor != null && monitor.video.get() == video && monitor.image.get() != null) return;
        if (monitor != null) monitor.stop();
        ImageView notice = new ImageView(activity);
        notice.setScaleType(ImageView.ScaleType.FIT_CENTER);
        notice.setBackgroundColor(Color.BLACK);
        notice.setFocusable(false);
        notice.setContentDescription("Canal fora do ar");
        notice.setVisibility(View.GONE);
        // The image is decoded at its own pixel size in RGB_565, 2 bytes per pixel. If it cannot
        // be read or decoded, the error is logged and no new monitor is created.
        try (InputStream stream = new BufferedInputStream(
                activity.getAssets().open("channel_offline.png"))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (bitmap == null) throw new IOException("Imagem de canal indisponível inválida");
            notice.setImageBitmap(bitmap);
        } catch (Exception error) {
            Log.e("HorizonLiveStatus", "Não foi possível abrir imagem de canal fora do ar", error);
            return;
        }
        final WeakReference<VideoView> videoRef =
                new WeakReference<VideoView>(video);
        // The notice passes touches on to the player beneath it. For a HorizonActivity, a
        // HorizonLiveTouch listener is set in its place.
        notice.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View view, MotionEvent event) {
                        VideoView target = videoRef.get();
                        return target != null && target.dispatchTouchEvent(event);
                    }
                });
        if (activity instanceof HorizonActivity) {
            notice.setOnTouchListener(new HorizonLiveTouch((HorizonActivity) activity));
        }
        // Inserted at index 1, above the container's first child and under any later ones, so the
        // container must already hold at least one child.
        container.addView(notice, 1, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        monitor = new Monitor(activity, video, notice);
        states.put(activity, monitor);
    }

    public static void begin(Activity activity) {
        Monitor monitor = states.get(activity);
        if (monitor != null) monitor.begin();
    }

    public static void source(Activity activity, String current) {
        Monitor monitor = states.get(activity);
        // Stores what HorizonLiveSources.alternate returns for the current URL as the single
        // failover target. A null result makes retry return false.
        if (monitor != null) monitor.alternate = HorizonLiveSources.alternate(current);
    }

    public static boolean tryAlternate(Activity activity) {
        Monitor monitor = states.get(activity);
        // False when no monitor is bound or no alternate can be tried.
        return monitor != null && monitor.retry();
    }

    public static void fail(Activity activity) {
        Monitor monitor = states.get(activity);
        if (monitor != null) monitor.fail();
    }

    public static void stop(Activity activity) {
        Monitor monitor = states.get(activity);
        if (monitor != null) monitor.stop();
    }

    public static boolean isNoticeVisible(Activity activity) {
        Monitor monitor = states.get(activity);
        ImageView notice = monitor == null ? null : monitor.image.get();
        return notice != null && notice.getVisibility() == View.VISIBLE;
    }
}
