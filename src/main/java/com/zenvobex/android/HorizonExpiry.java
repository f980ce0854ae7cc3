/*
 * Turns subscription expiry fields into one display string, read and written in the fixed
 * America/Sao_Paulo zone. format runs its three candidates through three passes: first each as an
 * epoch number or full date and time, then each as a plain date, then each as a literal unlimited
 * marker, and falls back to a fixed "not informed" text. Timed results use the "dd/MM/yyyy 'às'
 * HH:mm:ss" form, which HorizonExpiryNotice.classify recognizes by its " às " separator.
 */
package com.zenvobex.android;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class HorizonExpiry {
    private static final TimeZone ZONE = TimeZone.getTimeZone("America/Sao_Paulo");

    /**
     * Strict parse that returns null unless the pattern consumes the whole string. Without the
     * index check, "yyyy-MM-dd" would accept just the date part of a date-and-time value.
     */
    private static Date parse(String raw, String pattern) {
        SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
        parser.setLenient(false);
        parser.setTimeZone(ZONE);
        ParsePosition position = new ParsePosition(0);
        Date value = parser.parse(raw, position);
        return value != null && position.getIndex() == raw.length() ? value : null;
    }

    private static String output(Date value, boolean includeTime) {
        SimpleDateFormat format = new SimpleDateFormat(
                includeTime ? "dd/MM/yyyy 'às' HH:mm:ss" : "dd/MM/yyyy", new Locale("pt", "BR"));
        format.setTimeZone(ZONE);
        return format.format(value);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public static String format(String raw, String expiresAt, String display) {
        // Candidates are tried in the order raw, expiresAt, display. A null becomes empty and
        // matches no pattern.
        String[] values = new String[] {clean(raw), clean(expiresAt), clean(display)};
        // Every value is tried as a full timestamp before any is tried as a plain date, so a timed
        // display value wins over a date-only raw one.
        for (String value : values) {
            if (value.matches("[0-9]{9,13}")) {
                try {
                    long timestamp = Long.parseLong(value);
                    // Numbers below 100000000000 are read as seconds, so 1700000000 becomes
                    // 1700000000000 ms. Values of 12 or 13 digits at or above that bound are
                    // already milliseconds.
                    if (timestamp < 100000000000L) {
                        timestamp *= 1000L;
                    }
                    return output(new Date(timestamp), true);
                } catch (Exception ignored) {
                }
            }
            // Drops the "às"/"as" joiner, turns an offset like "+03:00" into "+0300" and a
            // trailing "Z" into "+0000", which are the forms the Z pattern letter parses.
            String normalized = value.replace(" às ", " ").replace(" as ", " ");
            if (normalized.matches(".*[+-][0-9]{2}:[0-9]{2}$")) {
                normalized = normalized.substring(0, normalized.length() - 3) + normalized.substring(normalized.length() - 2);
            }
            if (normalized.endsWith("Z")) {
                normalized = normalized.substring(0, normalized.length() - 1) + "+0000";
            }
            // Offset-bearing patterns come first, and values without an offset are read in ZONE.
            String[] fullPatterns = new String[] {
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ",
                    "yyyy-MM-dd HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
                    "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm", "dd/MM/yyyy HH:mm"
            };
            for (String pattern : fullPatterns) {
                Date parsed = parse(normalized, pattern);
                if (parsed != null) return output(parsed, true);
            }
        }
        // Uses the untouched values, and the full-length check keeps anything with a time from
        // matching here.
        for (String value : values) {
            String[] datePatterns = new String[] {"yyyy-MM-dd", "dd/MM/yyyy"};
            for (String pattern : datePatterns) {
                Date parsed = parse(value, pattern);
                if (parsed != null) return output(parsed, false);
            }
        }
        for (String value : values) {
            if (value.equalsIgnoreCase("Ilimitado") || value.equalsIgnoreCase("Sem vencimento")) return value;
        }
        return "Não informado";
    }

    public static String from(JSONObject expiry) {
        return format(expiry.optString("expiry_raw", ""),
                expiry.optString("expires_at", ""),
                expiry.optString("expires_at_display", ""));
    }
}
