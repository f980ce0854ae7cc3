/*
 * Runs one video in a full-screen ExoPlayer, driven by touch or a D-pad, with a bottom panel of
 * buttons and a seek bar. P() builds a fresh player for an address, and a generation counter makes
 * callbacks from an earlier player do nothing. The tick runnable refreshes the clock and seek bar
 * once a second, gives up after 45 seconds of loading, offers the next episode near the end and
 * saves progress every 5 seconds. Failures move to a terminal state, where the pause button
 * reloads the address. finish() stores progress in SharedPreferences and returns position, started
 * and next flags to the caller.
 */
package com.zenvobex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Full-screen VOD playback screen with D-pad controls, track selection and resume progress.
 */
public final class HorizonReferenceVodActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private SurfaceView video;
    private SubtitleView captions;
    private LinearLayout panel;
    private LinearLayout buttons;
    /**
     * Loading spinner: shown while P() prepares and while buffering, hidden once playback is ready
     * or fails.
     */
    public ProgressBar I;
    private TextView status;
    private TextView time;
    private SeekBar seek;
    private AlertDialog episodePrompt;
    private Button pause;
    private ExoPlayer player;
    private DefaultTrackSelector selector;

    private String url;
    private String forcedMime;
    private long position;
    private long duration;
    private long lastSave;
    private long loadingSince;
    /**
     * Position picked on the seek bar with the D-pad but not yet committed; -1 means no preview is
     * in progress, and it also stops the clock, the seek bar and auto-hide from overwriting it.
     */
    private long previewPosition = -1L;

    /**
     * Raised by each P() call; a player listener acts only while the value it captured still
     * matches, so events from a released player are dropped.
     */
    private int generation;
    /**
     * Counts format-fallback retries for the current address; P() clears it only when the address
     * changes, so a reload of the same address keeps it at 1 and a second parsing error goes to
     * fail().
     */
    private int sourceAttempt;

    private boolean closed;
    private boolean started;
    private boolean userPaused;
    private boolean dragging;
    private boolean background;
    private boolean next;
    private boolean offeredNext;
    /**
     * Set when the next-episode prompt is declined or cancelled, so reaching the end finishes
     * without asking the caller to advance.
     */
    private boolean stayOnEpisode;
    /**
     * True while a fallback reload is queued; if the activity went to the background before it
     * ran, onResume() performs the reload.
     */
    private boolean retryPending;
    /**
     * Set by fail(); while true the stall check is skipped, onResume() won't restart playback and
     * toggle() reloads instead of pausing.
     */
    private boolean terminal;
    private boolean forceProgressive;
    /**
     * Last panel button that gained focus, so pressing D-pad down from the seek bar returns there
     * rather than to pause.
     */
    private View lastButton;

    /**
     * Hides the panel only during started, unpaused playback with no preview and the seek bar
     * unfocused; in every other case the panel stays up until the next show() posts this again.
     */
    private final Runnable hide = new Runnable() {
        public void run() {
            if (started && !userPaused && previewPosition < 0L && !seek.hasFocus()) panel.setVisibility(View.GONE);
        }
    };

    /**
     * Once-a-second loop started in onCreate(); it reposts itself until closed, and onDestroy()
     * removes it with every other callback.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (closed) return;
            if (player != null && !background) {
                long p = player.getCurrentPosition();
                long d = player.getDuration();
                // Before the first ready state the player may report 0, so the resume position
                // from the intent or saved state is kept until playback starts.
                if (started && p >= 0L) position = p;
                if (d > 0L) duration = d;
                if (player.isPlaying()) offerNext(p, d);
                if (previewPosition < 0L) time.setText(clock(position) + " / " + clock(duration)
                        + (seek.hasFocus() ? "   ·   OK para ajustar" : ""));
                // The seek bar runs 0..1000, so 30000 ms of 120000 ms gives progress 250; it is
                // left alone while a touch drag or D-pad preview owns it.
                if (!dragging && previewPosition < 0L && duration > 0L)
                    seek.setProgress((int) Math.min(1000L, (position * 1000L) / duration));
                // loadingSince is set at load start and each buffering state and cleared at ready;
                // if buffering lasts more than 45 seconds the load is failed and the player
                // stopped, unless the user paused.
                if (!terminal && !userPaused && player.getPlaybackState() == Player.STATE_BUFFERING
                        && loadingSince > 0L && SystemClock.elapsedRealtime() - loadingSince > 45000L) {
                    fail("Tempo de resposta excedido. Tente novamente.");
                    player.stop();
                }
            }
            long now = SystemClock.elapsedRealtime();
            // Save runs at most every 5 seconds on this loop; save() itself does nothing before
            // playback has started.
            if (now - lastSave >= 5000L) { save(); lastSave = now; }
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * The saved instance position takes priority over the intent's start position, and the UI is
     * built before any load so fail() has views to write into.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        position = Math.max(0L, getIntent().getLongExtra("extra_start_position", 0L));
        if (saved != null) position = saved.getLong("position", position);
        build();
        handler.post(tick);
        String candidate = getIntent().getStringExtra("extra_primary_url");
        // With no address, or one that still carries the rfc: prefix, the class named
        // HorizonPlayerControls is looked up by name and its static startDeferred(Activity) is
        // invoked; any reflection error ends in fail().
        if (candidate == null || candidate.startsWith("rfc:")) {
            try {
                Class<?> controls = Class.forName("com.zenvobex.android.HorizonPlayerControls");
                Method method = controls.getDeclaredMethod("startDeferred", Activity.class);
                method.setAccessible(true);
                method.invoke(null, this);
            } catch (Exception error) {
                fail("Não foi possível obter o endereço do vídeo.");
            }
        } else P(candidate);
    }

    /**
     * Converts dp to pixels rounding to nearest, e.g. dp(8) at density 2.0 gives 16.5 truncated to
     * 16.
     */
    private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }

    private void styleButton(Button b, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(focused ? 0xff203554 : 0xff121a29);
        shape.setCornerRadius(dp(8));
        shape.setStroke(dp(focused ? 2 : 1), focused ? 0xffffffff : 0xff42516a);
        b.setBackgroundDrawable(shape);
        b.setTextColor(0xffffffff);
    }

    /**
     * Fires at most once per activity, only for an intent flagged both as an episode and as having
     * a next one, when the known duration has 15 seconds or less left, e.g. p = 590000 with d =
     * 600000.
     */
    private void offerNext(long p, long d) {
        if (!offeredNext && episodePrompt == null && getIntent().getBooleanExtra("extra_rfc_has_next", false)
                && getIntent().getBooleanExtra("extra_rfc_episode", false) && d > 0L
                && p >= 0L && p < d && d - p <= 15000L && !isFinishing()) {
            offeredNext = true;
            episodePrompt = new AlertDialog.Builder(this)
                    .setMessage("Passar para o próximo episódio?")
                    .setPositiveButton("Próximo episódio", (dialog, which) -> { next = true; finish(); })
                    .setNegativeButton("Continuar assistindo", (dialog, which) -> stayOnEpisode = true)
                    .create();
            // Backing out of the dialog counts the same as "keep watching", so the end of playback
            // won't advance.
            episodePrompt.setOnCancelListener(dialog -> stayOnEpisode = true);
            episodePrompt.show();
            // AlertDialog only creates its buttons when shown, so the styling and focus listeners
            // are attached after show().
            for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
                final Button b = episodePrompt.getButton(which);
                styleButton(b, b.hasFocus());
                b.setOnFocusChangeListener((v, hasFocus) -> styleButton((Button) v, hasFocus));
            }
        }
    }

    /**
     * Adds an equal-width button to the row; a click runs the action and then keeps the panel
     * visible, and gaining focus records it as lastButton.
     */
    private Button button(String text, Runnable action) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextColor(0xffffffff);
        b.setTextSize(13);
        b.setSingleLine(true);
        b.setMinimumWidth(0);
        b.setPadding(dp(4), 0, dp(4), 0);
        styleButton(b, false);
        b.setOnClickListener(v -> { action.run(); show(); });
        b.setOnFocusChangeListener((v, has) -> {
            styleButton((Button) v, has); if (has) { lastButton = v; show(); }
        });
        buttons.addView(b, new LinearLayout.LayoutParams(0, dp(48), 1f));
        return b;
    }

    /**
     * Builds the view tree in code: the video surface, then captions, spinner and status text,
     * then the bottom panel with title, clock, seek bar and buttons, stacked in that order inside
     * one FrameLayout.
     */
    private void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        setContentView(root);
        video = new SurfaceView(this);
        root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        captions = new SubtitleView(this);
        captions.setUserDefaultStyle();
        captions.setUserDefaultTextSize();
        root.addView(captions, new FrameLayout.LayoutParams(-1, -1));
        // Tapping the screen toggles the panel; hiding it also drops any D-pad preview.
        root.setOnClickListener(v -> {
            if (panel.getVisibility() == View.VISIBLE) { previewPosition = -1L; panel.setVisibility(View.GONE); }
            else show();
        });
        I = new ProgressBar(this);
        root.addView(I, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER));
        status = new TextView(this);
        status.setTextColor(0xffffffff);
        status.setTextSize(16);
        status.setGravity(Gravity.CENTER);
        status.setText("Carregando…");
        FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(-1, dp(70), Gravity.CENTER);
        statusLp.topMargin = dp(100);
        root.addView(status, statusLp);

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(5), dp(10), dp(8));
        panel.setBackgroundColor(0xdd101010);
        root.addView(panel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        TextView title = new TextView(this);
        title.setTextColor(0xffffffff);
        title.setTextSize(17);
        title.setMaxLines(1);
        String displayTitle = getIntent().getStringExtra("extra_rfc_display_title");
        title.setText(displayTitle == null ? getIntent().getStringExtra("extra_channel_name") : displayTitle);
        panel.addView(title);
        time = new TextView(this);
        time.setTextColor(0xffffffff);
        panel.addView(time);
        seek = new SeekBar(this);
        seek.setMax(1000);
        seek.setFocusable(true);
        // Losing focus cancels a D-pad preview, so a previewed position never applies unless OK is
        // pressed while the bar is focused.
        seek.setOnFocusChangeListener((v, has) -> { v.setBackgroundColor(has ? 0xff203554 : 0x00000000); if (!has) previewPosition = -1L; if (has) show(); });
        panel.addView(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {}
            @Override public void onStartTrackingTouch(SeekBar bar) { previewPosition = -1L; dragging = true; handler.removeCallbacks(hide); }
            // A touch drag seeks on release by scaling progress to the duration, e.g. progress 500
            // of a 7200000 ms video seeks to 3600000.
            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (player != null && player.isCurrentMediaItemSeekable() && duration > 0L)
                    player.seekTo((duration * bar.getProgress()) / 1000L);
                dragging = false;
                show();
            }
        });
        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(buttons);
        button("Voltar", () -> finish());
        button("−15s", () -> jump(-15000L));
        pause = button("Pausar", () -> toggle());
        button("+15s", () -> jump(15000L));
        button("Áudio", () -> tracks(C.TRACK_TYPE_AUDIO));
        button("Legenda", () -> tracks(C.TRACK_TYPE_TEXT));
        // The Next button exists only when the intent says another episode follows; it finishes
        // with next set, as the dialog's positive button does.
        if (getIntent().getBooleanExtra("extra_rfc_has_next", false)) button("Próximo", () -> { next = true; finish(); });
        pause.requestFocus();
        show();
    }

    /**
     * Starts or restarts playback of an address: it rejects empty or rfc:-prefixed values,
     * rebuilds the player and data source chain each call and starts at the current position.
     */
    public void P(String value) {
        if (closed || isFinishing()) return;
        if (value == null || value.length() == 0 || value.startsWith("rfc:")) { fail("Endereço de vídeo indisponível."); return; }
        // A new address clears the fallback state; the same address keeps forcedMime and
        // forceProgressive, which is how the error handler's retry takes effect.
        if (!value.equals(url)) { sourceAttempt = 0; forcedMime = null; forceProgressive = false; }
        url = value; terminal = false; retryPending = false; loadingSince = SystemClock.elapsedRealtime();
        I.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE); status.setText("Carregando…");
        final int current = ++generation;
        try {
            // The old player is released before a new one is built, so only one player ever holds
            // the surface.
            if (player != null) { player.release(); player = null; }
            // A process-wide cookie store is installed only when none exists, so cookies set by
            // the server carry across the HTTP requests of this and later loads.
            if (CookieHandler.getDefault() == null) {
                CookieManager cookies = new CookieManager();
                cookies.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                CookieHandler.setDefault(cookies);
            }
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(20000)
                    .setReadTimeoutMs(30000)
                    .setAllowCrossProtocolRedirects(true);
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this, httpFactory);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                    .setEnableDecoderFallback(true);
            selector = new DefaultTrackSelector(this);
            player = new ExoPlayer.Builder(this, renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setTrackSelector(selector)
                    .build();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
            player.setHandleAudioBecomingNoisy(true);
            player.setVideoSurfaceView(video);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    // Events from a player of an earlier generation, or after onDestroy(), are
                    // ignored.
                    if (closed || current != generation) return;
                    if (state == Player.STATE_READY) {
                        started = true; loadingSince = 0L; I.setVisibility(View.GONE); status.setVisibility(View.GONE); show();
                    } else if (state == Player.STATE_BUFFERING) { loadingSince = SystemClock.elapsedRealtime(); I.setVisibility(View.VISIBLE); }
                    else if (state == Player.STATE_ENDED) {
                        // At the end the position is set to the full duration so complete() holds
                        // and save() stores 0 with the watched flag.
                        if (player.getDuration() > 0L) duration = player.getDuration();
                        position = duration; save();
                        // Reaching the end advances only if the intent has a next episode and the
                        // user didn't decline the prompt.
                        next = !stayOnEpisode && getIntent().getBooleanExtra("extra_rfc_has_next", false);
                        finish();
                    }
                }
                @Override public void onPlayerError(PlaybackException error) {
                    if (closed || current != generation) return;
                    Log.e("HorizonVOD", "Falha de reprodução: " + error.errorCode + " " + error.getErrorCodeName());
                    // The first error with a code from 3000 to 3004 on this address triggers one
                    // retry with the format guess flipped; any other error, or a second one,
                    // fails.
                    if (sourceAttempt == 0 && error.errorCode >= 3000 && error.errorCode <= 3004) {
                        sourceAttempt++;
                        String mime = mime(url);
                        // If the address looked like HLS, the retry loads it as a plain
                        // progressive stream; otherwise the retry forces the HLS type.
                        forceProgressive = MimeTypesCompat.isHls(mime);
                        forcedMime = forceProgressive ? null : "application/x-mpegURL";
                        retryPending = true;
                        // The retry runs on a later loop pass, outside the listener; if the
                        // activity is in the background then, retryPending stays set for
                        // onResume().
                        handler.post(() -> {
                            if (closed || background || isFinishing()) return;
                            retryPending = false;
                            P(url);
                        });
                    } else {
                        fail("Não foi possível reproduzir. Código " + error.errorCode + ".");
                    }
                }
                // Zero sizes are skipped, since resize() divides by the height.
                @Override public void onVideoSizeChanged(VideoSize size) {
                    if (!closed && size.width > 0 && size.height > 0)
                        resize(size.width, size.height, size.pixelWidthHeightRatio);
                }
                @Override public void onCues(CueGroup cues) {
                    if (!closed) captions.setCues(cues.cues);
                }
            });
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setTitle(getIntent().getStringExtra("extra_rfc_display_title"))
                    .build();
            MediaItem.Builder item = new MediaItem.Builder()
                    .setUri(Uri.parse(url))
                    .setMediaMetadata(metadata);
            // A type forced by the fallback retry wins over the one guessed from the address; with
            // neither, ExoPlayer picks a source from the URI.
            String mime = forcedMime != null ? forcedMime : mime(url);
            if (mime != null) item.setMimeType(mime);
            if (forceProgressive) {
                player.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(item.build()), position);
            } else {
                player.setMediaItem(item.build(), position);
            }
            player.prepare();
            // A load started while paused or in the background prepares without playing.
            player.setPlayWhenReady(!userPaused && !background);
            getIntent().putExtra("extra_rfc_resolving", false);
        } catch (Throwable error) {
            Log.e("HorizonVOD", "Erro ao inicializar motor de reprodução", error);
            fail("Não foi possível iniciar o reprodutor.");
        }
    }

    /**
     * Asks ExoPlayer to infer the stream kind from the URI and map it to an adaptive type; when
     * that yields nothing, query parameters may still mark the address as HLS.
     */
    private String mime(String value) {
        String mime = Util.getAdaptiveMimeTypeForContentType(Util.inferContentType(Uri.parse(value), ""));
        return mime == null && inferHls(value) ? "application/x-mpegURL" : mime;
    }

    /**
     * Checks a fixed list of query keys for HLS values, ignoring case, e.g. "?output=m3u8" returns
     * true; a parse error returns false.
     */
    private static boolean inferHls(String value) {
        try {
            Uri uri = Uri.parse(value);
            for (String key : new String[] { "format", "output", "type", "mime", "content_type" }) {
                String parameter = uri.getQueryParameter(key);
                if (parameter != null && (parameter.equalsIgnoreCase("hls")
                        || parameter.equalsIgnoreCase("m3u8")
                        || parameter.equalsIgnoreCase("application/x-mpegurl")
                        || parameter.equalsIgnoreCase("application/vnd.apple.mpegurl"))) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Puts the screen in the terminal state: spinner hidden, message shown, panel visible and the
     * pause button relabelled so pressing it reloads through toggle().
     */
    private void fail(String message) {
        terminal = true;
        I.setVisibility(View.GONE);
        status.setText(message);
        status.setVisibility(View.VISIBLE);
        show();
        pause.setText("Tentar de novo");
    }

    /**
     * With no player or after a failure, this resets the fallback state and reloads the same
     * address instead of pausing.
     */
    private void toggle() {
        if (player == null || terminal) {
            sourceAttempt = 0; forcedMime = null; forceProgressive = false;
            // The label is set first, so a reload that fails at once keeps fail()'s retry label.
            pause.setText("Pausar");
            P(url);
            return;
        }
        // If the player was set to play, it becomes user-paused, and the reverse; userPaused also
        // blocks auto-resume in onResume() and auto-hide of the panel.
        userPaused = player.getPlayWhenReady();
        player.setPlayWhenReady(!userPaused);
        pause.setText(userPaused ? "Reproduzir" : "Pausar");
    }

    /**
     * Seeks relative to the live position, clamped to 0 and, when known, the duration, e.g. -15000
     * at 10000 lands on 0.
     */
    private void jump(long delta) {
        if (player != null && player.isCurrentMediaItemSeekable()) {
            long target = Math.max(0L, player.getCurrentPosition() + delta);
            if (duration > 0L) target = Math.min(target, duration);
            player.seekTo(target);
        }
        show();
    }

    /**
     * Builds a single-choice list for one track type, with entry 0 meaning "Automático" for audio
     * or "Desativar" for subtitles, and applies the choice as a track selection override.
     */
    private void tracks(int type) {
        if (player == null || selector == null) return;

        ArrayList<String> labels = new ArrayList<>();
        ArrayList<TrackSelectionOverride> overrides = new ArrayList<>();
        labels.add(type == C.TRACK_TYPE_TEXT ? "Desativar" : "Automático");
        overrides.add(null);
        int selectedIndex = 0;

        // Labels and overrides are filled in step, so a list index maps straight to its override;
        // unsupported tracks are skipped.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                if (!group.isTrackSupported(trackIndex)) continue;

                Format format = group.getTrackFormat(trackIndex);
                String label = format.label;
                if (label == null || label.isEmpty()) label = format.language;
                // Without a label or language the name uses the list position, e.g. the second
                // listed track becomes "Faixa 2".
                if (label == null || label.isEmpty()) {
                    label = "Faixa " + labels.size();
                }
                labels.add(label);
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex));
                // If several tracks are selected, the last one listed is preselected.
                if (group.isTrackSelected(trackIndex)) {
                    selectedIndex = labels.size() - 1;
                }
            }
        }

        // Only the built-in first entry means no playable track of this type exists.
        if (labels.size() == 1) {
            Toast.makeText(this, "Nenhuma faixa disponível", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(type == C.TRACK_TYPE_TEXT ? "Legenda" : "Áudio")
                .setSingleChoiceItems(labels.toArray(new String[0]), selectedIndex, (dialog, which) -> {
                    // Old overrides of this type are cleared first; subtitles are disabled only
                    // for entry 0, while audio entry 0 leaves the player to choose.
                    TrackSelectionParameters current = player.getTrackSelectionParameters();
                    TrackSelectionParameters.Builder updated = current.buildUpon()
                            .clearOverridesOfType(type)
                            .setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT && which == 0);
                    TrackSelectionOverride override = overrides.get(which);
                    if (override != null) {
                        updated.setOverrideForType(override);
                    }
                    player.setTrackSelectionParameters(updated.build());
                    dialog.dismiss();
                    show();
                })
                .setNegativeButton("Fechar", null)
                .show();
    }

    /**
     * Shows the panel and restarts the 5-second auto-hide timer.
     */
    private void show() {
        if (panel == null) return;
        panel.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, 5000L);
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss from one hour up, e.g. 65000 gives "01:05" and
     * 3725000 gives "1:02:05".
     */
    private String clock(long value) {
        long s = Math.max(0L, value) / 1000L;
        if (s >= 3600L) return String.format(Locale.US, "%d:%02d:%02d", s / 3600L, (s / 60L) % 60L, s % 60L);
        return String.format(Locale.US, "%02d:%02d", s / 60L, s % 60L);
    }

    /**
     * Counts as watched when the video is longer than 10 seconds and at least 95% through or
     * within 15 seconds of the end, e.g. 585000 of 600000.
     */
    private boolean complete() {
        return duration > 10000L && (position >= duration * 0.95d || duration - position <= 15000L);
    }

    /**
     * Stores the resume point under the intent's progress key, plus the duration, in the
     * rfc_horizon preferences; a watched video resumes from 0 and is also flagged as watched.
     */
    private void save() {
        if (!started) return;
        String key = getIntent().getStringExtra("extra_rfc_progress_key");
        if (key == null || key.isEmpty()) return;
        SharedPreferences.Editor editor = getSharedPreferences("rfc_horizon", MODE_PRIVATE).edit()
                .putLong(key, complete() ? 0L : Math.max(0L, position))
                .putLong("duration_" + key, duration);
        if (complete()) editor.putBoolean("watched_" + key, true);
        editor.apply();
    }

    /**
     * Reads the final position from the player before saving so the result matches the stored
     * progress; a watched video returns 0.
     */
    @Override public void finish() {
        if (player != null && started) {
            position = Math.max(0L, player.getCurrentPosition());
            if (player.getDuration() > 0L) duration = player.getDuration();
        }
        save();
        setResult(RESULT_OK, new Intent()
                .putExtra("extra_return_position", complete() ? 0L : position)
                .putExtra("extra_rfc_not_started", !started)
                .putExtra("extra_rfc_next", next));
        super.finish();
    }

    /**
     * Leaving the foreground saves and pauses; the background flag also stops the tick updates and
     * delays a queued retry.
     */
    @Override protected void onPause() { background = true; save(); if (player != null) player.setPlayWhenReady(false); super.onPause(); }
    @Override protected void onResume() {
        super.onResume();
        boolean was = background; background = false;
        // A retry queued while in the background runs now; otherwise playback resumes unless the
        // user paused or the load failed.
        if (was && retryPending) {
            retryPending = false;
            P(url);
        } else if (was && player != null && !userPaused && !terminal) {
            player.setPlayWhenReady(true);
        }
    }
    @Override protected void onSaveInstanceState(Bundle out) { out.putLong("position", position); super.onSaveInstanceState(out); }
    /**
     * Marks the screen closed before releasing, so listener callbacks and the tick loop stop, and
     * removes every pending runnable from the handler.
     */
    @Override protected void onDestroy() {
        closed = true;
        if (episodePrompt != null) { episodePrompt.dismiss(); episodePrompt = null; }
        handler.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    /**
     * Handles keys only while the seek bar is focused on a visible panel, and returns true when it
     * consumed the key.
     */
    private boolean handleTimelineKey(KeyEvent event) {
        if (seek == null || !seek.hasFocus() || panel.getVisibility() != View.VISIBLE) return false;

        int key = event.getKeyCode();
        boolean commit = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        boolean adjust = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
        if (!adjust && !commit) {
            // While previewing, back, up and down cancel the preview; only back is consumed, so up
            // and down still move focus.
            if (event.getAction() == KeyEvent.ACTION_DOWN && previewPosition >= 0L
                    && (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)) {
                previewPosition = -1L;
                show();
                return key == KeyEvent.KEYCODE_BACK;
            }
            return false;
        }
        // Key-up events for handled keys are swallowed, so the seek bar's own key handling never
        // moves it.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (player == null || duration <= 0L || !player.isCurrentMediaItemSeekable()) {
            previewPosition = -1L;
            show();
            return true;
        }

        // Left or right does nothing until OK starts a preview; OK with no preview falls through
        // and starts one at the current position.
        if (adjust && previewPosition < 0L) return true;
        if (commit && event.getRepeatCount() > 0) return true;
        // A second OK seeks to the previewed position, ends preview mode and moves focus back to
        // pause.
        if (commit && previewPosition >= 0L) {
            long target = Math.min(duration, previewPosition);
            player.seekTo(target);
            previewPosition = -1L;
            pause.requestFocus();
            show();
            return true;
        }

        if (previewPosition < 0L) previewPosition = Math.max(0L, player.getCurrentPosition());
        if (adjust) {
            // Each step moves 15 seconds, and once the key has repeated five times it moves 60
            // seconds, e.g. a right press at 30000 gives 45000.
            long step = event.getRepeatCount() >= 5 ? 60000L : 15000L;
            previewPosition += key == KeyEvent.KEYCODE_DPAD_RIGHT ? step : -step;
        }
        previewPosition = Math.min(duration, Math.max(0L, previewPosition));
        // The preview is drawn on the 0..1000 bar, e.g. 45000 of 600000 gives progress 75; the
        // hide timer is removed so the panel stays up.
        seek.setProgress((int)((previewPosition * 1000L) / duration));
        time.setText(clock(previewPosition) + " / " + clock(duration) + "   ·   OK para ir");
        handler.removeCallbacks(hide);
        return true;
    }

    /**
     * Routes keys in order: panel focus moves between buttons and seek bar, then the timeline
     * preview, then back, media and D-pad shortcuts, and finally normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (panel != null && panel.getVisibility() == View.VISIBLE && event.getAction() == KeyEvent.ACTION_DOWN) {
            View focused = getCurrentFocus();
            // Up from any panel button moves focus to the seek bar, and down from the seek bar
            // returns to the last focused button.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    && focused instanceof Button && focused.getParent() == buttons) {
                seek.requestFocus();
                return true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && seek.hasFocus()) {
                previewPosition = -1L;
                (lastButton == null ? pause : lastButton).requestFocus();
                return true;
            }
        }
        if (handleTimelineKey(event)) return true;

        int key = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (key == KeyEvent.KEYCODE_BACK) { finish(); return true; }
            if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { toggle(); show(); return true; }
            if (key == KeyEvent.KEYCODE_MEDIA_REWIND) { jump(-15000L); return true; }
            if (key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { jump(15000L); return true; }
            // With the panel hidden, OK or any arrow key only brings it back with focus on pause
            // and goes no further.
            if (panel.getVisibility() != View.VISIBLE
                    && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                    || (key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT))) {
                show(); pause.requestFocus(); return true;
            }
            // Any D-pad key on the visible panel restarts the auto-hide timer.
            if (key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER) show();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sizes the surface to the largest box that fits the screen at the video's display aspect
     * ratio, centred.
     */
    private void resize(int width, int height, float pixelRatio) {
        int containerWidth = root.getWidth();
        int containerHeight = root.getHeight();
        if (containerWidth <= 0 || containerHeight <= 0) return;

        // The pixel ratio widens or narrows the frame for non-square pixels before fitting.
        double videoRatio = (width / (double)height) * pixelRatio;
        int fittedWidth;
        int fittedHeight;
        // Fit to width first; if that is too tall, fit to height, e.g. 1440x1080 on 1920x1080
        // gives a 1440 by 1080 box.
        int scaledHeight = (int)(containerWidth / videoRatio);
        if (scaledHeight > containerHeight) {
            fittedHeight = containerHeight;
            fittedWidth = (int)(fittedHeight * videoRatio);
        } else {
            fittedWidth = containerWidth;
            fittedHeight = scaledHeight;
        }

        video.setLayoutParams(new FrameLayout.LayoutParams(
                fittedWidth,
                fittedHeight,
                Gravity.CENTER));
    }

    /**
     * Exact, case-sensitive check of a type string against the HLS type that mime() returns.
     */
    private static class MimeTypesCompat {
        static boolean isHls(String mimeType) {
            return "application/x-mpegURL".equals(mimeType);
        }
    }
}
