/*
 * Builds resume-playback cards inside a caller's LinearLayout and gives all cards of one owner the
 * same height. The caller adds a title button, then render wraps it in a Caption with an episode
 * line, a progress bar and a clock. bind then attaches a Samples source and the owner's shared
 * Height record to that Caption. When measured, a Caption asks Samples to build every card,
 * measures each at the current width and caches the tallest, which becomes its exact height until
 * the width or count changes. render must run before bind, since bind only acts on a Caption that
 * is the root's last child.
 */
package com.zenvobex.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Resume-card rendering: title, episode code, progress bar and playback clock,
 * with every card of the same owner sized to a shared height.
 */
public final class HorizonResumeCard {
    /**
     * Matches a season and episode marker in a title, such as "S01E02" or "T1 - E3", ignoring
     * case.
     */
    private static final Pattern EPISODE =
            Pattern.compile("(?i)(?:S|T)\\s*(\\d+)\\s*[- ._]*E\\s*(\\d+)");

    private static String field(JSONObject item, String... names) {
        for (String name : names) {
            String value = item.optString(name, "").trim();
            // Values are trimmed, and the text "null" in any case counts as empty.
            if (!value.isEmpty() && !value.equalsIgnoreCase("null")) return value;
        }
        return "";
    }

    public static String episodeCode(JSONObject item) {
        String season = field(item, "_season", "season", "season_number");
        String episode = field(item, "episode_num", "episode_number");
        Matcher parsed = EPISODE.matcher(field(item, "title", "name"));
        // Explicit fields win, and the title only fills the parts they lack: a title "Show S02E05"
        // with no fields gives "T02 - E05".
        if (parsed.find()) {
            if (season.isEmpty()) season = parsed.group(1);
            if (episode.isEmpty()) episode = parsed.group(2);
        }
        if (episode.isEmpty()) episode = field(item, "_episode_ordinal");
        // A part that is still missing shows as a dash, so the code keeps its shape.
        return "T" + (season.isEmpty() ? "—" : season) + " - E"
                + (episode.isEmpty() ? "—" : episode);
    }

    private static String clock(long milliseconds) {
        // Negative times clamp to zero; 3,723,000 ms gives "01:02:03", and hours do not wrap at
        // 24.
        long seconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static TextView label(Context context, String text, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Keyed weakly by owner, so each owner's cards share one Height record that goes away with the
     * owner.
     */
    private static final WeakHashMap<Object, Height> heights =
            new WeakHashMap<Object, Height>();

    public interface Samples {
        int getCount();
        View sample(int index, Button template);
    }

    /**
     * Caches the tallest sample height together with the width and sample count it was measured
     * at.
     */
    private static final class Height {
        int width;
        int count;
        int pixels;
    }

    /** Attaches the samples used to give every card of the owner the same height. */
    public static void bind(LinearLayout root, Samples samples, Object owner) {
        // Only the Caption that render left as the root's last child gets wired; anything else
        // returns with no change.
        View view = root.getChildAt(root.getChildCount() - 1);
        if (!(view instanceof Caption)) return;
        Caption resume = (Caption) view;
        Height height = heights.get(owner);
        if (height == null) { height = new Height(); heights.put(owner, height); }
        resume.samples = samples;
        resume.shared = height;
    }

    /** Adds a title button styled like the template and its frame. */
    public static void addSampleTitle(LinearLayout root, Button template, String text) {
        Button title = new Button(root.getContext());
        // getTextSize returns pixels, so the size is applied in pixels to avoid scaling it a
        // second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, template.getTextSize());
        title.setTypeface(template.getTypeface());
        Drawable box = ((View) template.getParent()).getBackground();
        // A new drawable from the constant state gives the sample its own frame instead of sharing
        // the template parent's drawable instance.
        title.setBackgroundDrawable(box != null && box.getConstantState() != null
                ? box.getConstantState().newDrawable(root.getResources()) : null);
        title.setTransformationMethod(template.getTransformationMethod());
        title.setText(text);
        root.addView(title);
    }

    /** Moves the last title button into a framed caption with episode, progress and clock. */
    public static void render(LinearLayout root, long position, long duration,
                       final JSONObject series, final boolean completed) {
        Context context = root.getContext();
        // Expects the last child to be the title button added just before; the cast fails
        // otherwise.
        Button title = (Button) root.getChildAt(root.getChildCount() - 1);
        Drawable box = title.getBackground();
        root.removeView(title);

        Caption resume = new Caption(context);
        // The button's frame moves to the caption, so one frame surrounds the title, episode line,
        // bar and clock together.
        title.setBackgroundDrawable(null);
        resume.setBackgroundDrawable(box);
        int pad = Math.round(context.getResources().getDisplayMetrics().density * 5);
        resume.setPadding(pad, pad, pad, pad);
        root.addView(resume, -1, -2);

        title.setPadding(0, 0, 0, 0);
        title.setSingleLine(false);
        // Lets long titles wrap over as many lines as they need instead of being cut, which is why
        // card heights can differ.
        title.setMaxLines(Integer.MAX_VALUE);
        title.setEllipsize(null);
        title.setGravity(Gravity.CENTER);
        title.setMinHeight(0);
        title.setMinimumHeight(0);
        if (series != null) {
            String name = field(series, "_show_title");
            if (!name.isEmpty()) title.setText(name);
        }
        resume.addView(title, -1, -2);
        if (series != null)
            resume.addView(label(context, episodeCode(series), 11), -1, -2);
        ProgressBar bar = new ProgressBar(
                context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setProgress(completed ? 1000
                : duration > 0 ? (int) Math.min(1000, position * 1000.0 / duration) : 0);
        resume.addView(bar, -1, Math.max(2, pad));
        // A completed item with a known duration shows its duration over its duration; without a
        // duration the total reads as a dash.
        resume.addView(label(context, clock(completed && duration > 0 ? duration : position)
                + " / " + (duration > 0 ? clock(duration) : "—"), 10), -1, -2);
    }

    private static final class Caption extends LinearLayout {
        Samples samples;
        Height shared;
        Caption(Context context) { super(context); setOrientation(VERTICAL); setGravity(Gravity.CENTER); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Without samples, or before a width is known, the caption measures normally.
            if (samples == null || View.MeasureSpec.getSize(widthSpec) == 0) {
                super.onMeasure(widthSpec, heightSpec);
                return;
            }
            int width = View.MeasureSpec.getSize(widthSpec);
            int count = samples.getCount();
            // Height is recomputed only when the width or sample count changes; otherwise all
            // cards reuse the cached height.
            if (shared.width != width || shared.count != count) {
                int fixed = View.MeasureSpec.makeMeasureSpec(
                        width, View.MeasureSpec.EXACTLY);
                int tallest = 0;
                for (int i = 0; i < count; i++) {
                    // The current title button serves as the template each sample copies.
                    View sample = samples.sample(i, (Button) getChildAt(0));
                    if (sample instanceof Caption) {
                        // An UNSPECIFIED height lets each sample report its natural height.
                        sample.measure(fixed, View.MeasureSpec.UNSPECIFIED);
                        tallest = Math.max(tallest, sample.getMeasuredHeight());
                    }
                }
                shared.width = width;
                shared.count = count;
                shared.pixels = tallest;
            }
            // If no sample produced a Caption, the tallest height stays 0 and the parent's spec is
            // used unchanged.
            int height = shared.pixels > 0
                    ? View.MeasureSpec.makeMeasureSpec(
                            shared.pixels, View.MeasureSpec.EXACTLY) : heightSpec;
            super.onMeasure(widthSpec, height);
        }
    }
}
