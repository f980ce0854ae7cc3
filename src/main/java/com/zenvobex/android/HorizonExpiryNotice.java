/*
 * Decides whether a formatted expiry text warrants a warning and shows it in a dialog reduced to
 * one centered OK button. classify returns -1 for expired, 1 for expiring today, 3 for expiring
 * exactly three calendar days ahead, and 0 otherwise. show maps that code to a message and records
 * the session it succeeded for. reset clears that record and dismisses any open dialog.
 */
package com.zenvobex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Parses the displayed expiry date and shows a modal notice once per session. */
public final class HorizonExpiryNotice {
    /**
     * The one dialog this instance owns, dismissed and replaced on each show.
     */
    private AlertDialog dialog;
    /**
     * Session key of the last successful show; a matching key suppresses further dialogs.
     */
    private String shownSession;

    public void reset() {
        shownSession = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void show(Activity activity, String session, String body) {
        if (session == null || session.length() == 0 || session.equals(shownSession)
                || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        int state = classify(body, System.currentTimeMillis());
        // Code 0 leaves the session unmarked, so a later call can still warn as the date gets
        // nearer.
        if (state == 0) return;
        String message = state == 3 ? "Daqui a três dias sua assinatura vence." : state == 1
                ? "Sua assinatura vence hoje."
                : "Sua assinatura está vencida. Entre em contato com seu provedor para fazer a renovação.";
        try {
            if (dialog != null) dialog.dismiss();
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Aviso de assinatura")
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The button is looked up after show() and narrowed to 160 dp, for example 320 px at
            // density 2.0.
            Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            ok.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams params = ok.getLayoutParams();
            params.width = Math.round(160 * activity.getResources().getDisplayMetrics().density);
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linear = (LinearLayout.LayoutParams) params;
                linear.weight = 0;
                linear.gravity = Gravity.CENTER;
                linear.leftMargin = 0;
                linear.rightMargin = 0;
            }
            ok.setLayoutParams(params);
            if (ok.getParent() instanceof LinearLayout) {
                LinearLayout buttons = (LinearLayout) ok.getParent();
                buttons.setGravity(Gravity.CENTER);
                for (int index = 0; index < buttons.getChildCount(); index++) {
                    View child = buttons.getChildAt(index);
                    // Hides every other child of the button bar so only OK remains visible.
                    if (child != ok) child.setVisibility(View.GONE);
                }
            }
            ok.setFocusableInTouchMode(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
            // The session is marked only once everything above succeeded. If a RuntimeException
            // escapes, the dialog is dropped and the next call tries again.
            shownSession = session;
        } catch (RuntimeException ignored) {
            dialog = null;
        }
    }

    public static int classify(String raw, long now) {
        if (raw == null) return 0;
        TimeZone zone = TimeZone.getTimeZone("America/Sao_Paulo");
        // The timed form is chosen by the " às " separator that HorizonExpiry writes, and the
        // full-length check rejects trailing text.
        boolean timed = raw.contains(" às ");
        SimpleDateFormat parser = new SimpleDateFormat(timed
                ? "dd/MM/yyyy 'às' HH:mm:ss" : "dd/MM/yyyy", Locale.US);
        parser.setTimeZone(zone);
        parser.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = parser.parse(raw, position);
        if (date == null || position.getIndex() != raw.length()) return 0;
        Calendar expires = Calendar.getInstance(zone);
        expires.setTime(date);
        // A plain date stays valid until 23:59:59.999 of that day, so it reads as "today" all day
        // and as expired only afterwards.
        if (!timed) {
            expires.set(Calendar.HOUR_OF_DAY, 23);
            expires.set(Calendar.MINUTE, 59);
            expires.set(Calendar.SECOND, 59);
            expires.set(Calendar.MILLISECOND, 999);
        }
        if (now > expires.getTimeInMillis()) return -1;
        Calendar today = Calendar.getInstance(zone);
        today.setTimeInMillis(now);
        if (sameDay(today, expires)) return 1;
        // With now on day D and a plain expiry on D+3, this gives 3, while D+2 or D+4 gives 0.
        today.add(Calendar.DAY_OF_MONTH, 3);
        if (sameDay(today, expires)) return 3;
        return 0;
    }

    /**
     * Compares calendar days in the zone both calendars carry, using era, year and day of year.
     */
    private static boolean sameDay(Calendar left, Calendar right) {
        return left.get(Calendar.ERA) == right.get(Calendar.ERA)
                && left.get(Calendar.YEAR) == right.get(Calendar.YEAR)
                && left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR);
    }
}
