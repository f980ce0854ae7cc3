/*
 * Draws a first-start progress bar and holds back an enter button while loading runs. The caller
 * builds it into a host layout, calls bind with the button, sends stage updates for three stages,
 * and ends with complete or fail. The percent only ever rises, and each change refreshes the
 * accessibility description and triggers a redraw. After fail the button is enabled, and run
 * forwards to the activity's loadingContinue.
 */
package com.zenvobex.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Native first-start loading indicator: a horizontal bar filling from left to
 * right, with the live percentage drawn above the edge of the fill.
 */
public final class HorizonLoadingUi extends View implements Runnable {
    /**
     * Captures two counts from the stage detail text, which stage turns into progress within the
     * current stage.
     */
    private static final Pattern FOLDER = Pattern.compile("pasta (\\d+) de (\\d+)");

    private final HorizonActivity activity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density;
    private Button enter;
    private int percent;
    private boolean failed;

    public HorizonLoadingUi(HorizonActivity activity, LinearLayout host) {
        super(activity);
        this.activity = activity;
        density = getResources().getDisplayMetrics().density;
        setFocusable(false);
        setClickable(false);
        // -1 is MATCH_PARENT, so the bar spans the host's width at a fixed 48dp height.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(48));
        p.setMargins(dp(4), dp(10), dp(4), dp(14));
        host.addView(this, p);
        updateDescription();
    }

    private int dp(float value) { return Math.round(value * density); }

    public void bind(Button button) {
        enter = button;
        // The button stays disabled and dimmed until fail enables it again.
        enter.setEnabled(false);
        enter.setAlpha(0.45f);
    }

    public void stage(int index, String detail) {
        // Indices 0 to 2 are the three stages; an index out of that range, a null detail, or any
        // call after fail is ignored.
        if (failed || index < 0 || index > 2 || detail == null) return;
        double ratio = 0;
        if (detail.contains("Concluído")) ratio = 1;
        else {
            Matcher m = FOLDER.matcher(detail);
            if (m.find()) {
                try {
                    int done = Integer.parseInt(m.group(1));
                    int total = Integer.parseInt(m.group(2));
                    // Dividing by total + 1 keeps a stage short of its end until its completion
                    // text arrives: done 2 of total 3 gives 0.5.
                    ratio = total > 0 ? Math.min(1, Math.max(0, done / (double) (total + 1))) : 0;
                } catch (NumberFormatException ignored) {}
            }
        }
        // Each stage is a third of the bar: index 1 with ratio 0.5 gives floor(1.5 * 100 / 3) =
        // 50, and the cap of 99 leaves 100 to complete.
        setPercent(Math.min(99, (int) Math.floor((index + ratio) * 100.0 / 3)));
    }

    public void fail() {
        failed = true;
        if (enter != null) {
            enter.setEnabled(true);
            enter.setAlpha(1f);
        }
        updateDescription();
    }

    public void complete() {
        if (!failed) setPercent(100);
    }

    private void setPercent(int next) {
        // Taking the max keeps progress from moving backwards when a late or lower update arrives.
        percent = Math.max(percent, Math.min(100, next));
        updateDescription();
        invalidate();
    }

    private void updateDescription() {
        setContentDescription("Carregamento: " + percent + "%" + (failed
                ? ". Carga incompleta." : ""));
    }

    @Override public void run() { if (failed) activity.loadingContinue(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), top = dp(29), bottom = dp(41), radius = dp(4);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(0, top, width, bottom, radius, radius, paint);
        float fill = width * percent / 100f;
        if (percent > 0) {
            paint.setColor(0xFFE02020);
            canvas.drawRoundRect(0, top, fill, bottom, radius, radius, paint);
        }
        String text = percent + "%";
        paint.setTextSize(dp(17));
        paint.setFakeBoldText(true);
        paint.setColor(Color.WHITE);
        float tw = paint.measureText(text);
        // Centers the label on the fill edge but keeps it inside the view: with width 400, percent
        // 50 and a text width of 40, the label sits at x = 180.
        float x = Math.max(0, Math.min(width - tw, fill - tw / 2));
        canvas.drawText(text, x, dp(22), paint);
    }
}
