/*
 * Stores the live TV stream format choice and turns it into a URL suffix. run shows a
 * single-choice dialog between TS and M3U8 and, on save, writes "ts" or "m3u8" under
 * "live_stream_format" in the "rfc_horizon" preferences, which suffix reads back. gear makes a
 * button size itself only by its 22 sp single-line text.
 */
package com.zenvobex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Toast;

public final class HorizonFlowUi implements Runnable {
    final Activity activity;

    public HorizonFlowUi(Activity activity) {
        this.activity = activity;
    }

    public static String suffix(Activity activity) {
        String value = activity.getSharedPreferences("rfc_horizon", Context.MODE_PRIVATE)
                .getString("live_stream_format", "ts");
        // Anything other than exactly "ts" gives "&ext=m3u8", and a missing value defaults to TS.
        return "&ext=" + ("ts".equals(value) ? "ts" : "m3u8");
    }

    public static void gear(Button button) {
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setTextSize(22);
        button.setSingleLine(true);
    }

    @Override
    public void run() {
        // A one-element array lets the anonymous listener update the selection. Index 0 is TS and
        // 1 is M3U8, matching the item order below.
        final int[] choice = {"&ext=ts".equals(HorizonFlowUi.suffix(activity)) ? 0 : 1};
        AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Fluxo da TV ao vivo")
                .setSingleChoiceItems(new String[] {"TS", "M3U (M3U8 / HLS)"}, choice[0],
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // This only records the choice; nothing is stored until Save is pressed,
                        // and Cancel leaves the preference as it was.
                        choice[0] = which;
                    }
                }).setPositiveButton("Salvar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Apply to all channels opened after this point.
                        activity.getSharedPreferences("rfc_horizon", Context.MODE_PRIVATE).edit()
                                .putString("live_stream_format", choice[0] == 0 ? "ts" : "m3u8").apply();
                        Toast.makeText(activity, "Fluxo salvo. Aplicado ao abrir outro canal.",
                                Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("Cancelar", null).create();
        dialog.show();
        if (dialog.getWindow() != null) {
            // A dark background is painted on the dialog window once it is shown.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.rgb(18, 26, 40)));
        }
    }
}
