/*
 * Pure helpers for device identity, for reading server JSON replies and for accent-insensitive
 * name search. rows and title pull the item list and display name out of loosely shaped objects.
 * NameIndex uses title and searchName to build one normalized key per row up front, so repeated
 * queries over the same list only compare strings.
 */
package com.zenvobex.android;

import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure protocol, identity and search helpers.  Nothing here touches Android UI
 * or the network.
 */
public final class HorizonProtocol {
    private HorizonProtocol() {}

    /**
     * Hashes the id, with a fixed prefix, under SHA-256 and keeps the first six bytes as uppercase
     * hex, giving "01-" plus twelve hex digits; the same android id always yields the same uid.
     */
    public static String deviceUid(String androidId) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256")
                .digest(("RFC Horizon|" + androidId).getBytes("UTF-8"));
        StringBuilder s = new StringBuilder("01-");
        for (int i = 0; i < 6; i++) s.append(String.format(
                java.util.Locale.US, "%02X", h[i]));
        return s.toString();
    }

    public static String title(JSONObject item) {
        for (String key : new String[] {"title", "name", "episode_title", "category_name"}) {
            String value = item.optString(key, "");
            // The text "null" is skipped like an empty value, so the next key is tried.
            if (value.length() > 0 && !value.equals("null")) return value;
        }
        return "";
    }

    public static JSONArray rows(JSONObject body) {
        JSONArray rows = body.optJSONArray("items");
        if (rows == null) rows = body.optJSONArray("data");
        // Returns an empty array when neither key holds an array, so callers can iterate without a
        // null check.
        return rows == null ? new JSONArray() : rows;
    }

    public static JSONArray filterNames(JSONArray source, String query) {
        return new NameIndex(source).find(query);
    }

    /** Normalizes every name once up front so each search only has to scan. */
    public static final class NameIndex {
        private final JSONArray source;
        private final String[] names;
        public NameIndex(JSONArray source) {
            this.source = source;
            names = new String[source.length()];
            for (int i = 0; i < names.length; i++) {
                JSONObject item = source.optJSONObject(i);
                // Entries that are not objects get an empty key, so positions stay aligned with
                // source.
                names[i] = item == null ? "" : searchName(title(item));
            }
        }
        public JSONArray find(String query) {
            // A blank query normalizes to "", which every name starts with, so all object rows are
            // returned in order.
            String needle = searchName(query.trim());
            JSONArray result = new JSONArray();
            // Prefix matches come first, then the remaining rows that contain the needle
            // elsewhere; each pass keeps source order.
            for (int i = 0; i < names.length; i++)
                if (source.optJSONObject(i) != null && names[i].startsWith(needle))
                    result.put(source.optJSONObject(i));
            for (int i = 0; i < names.length; i++)
                if (source.optJSONObject(i) != null && !names[i].startsWith(needle)
                        && names[i].contains(needle)) result.put(source.optJSONObject(i));
            return result;
        }
    }

    private static String searchName(String value) {
        // NFD splits accented letters into a base letter plus combining marks, which the loop
        // drops, so "Ação" becomes "acao" after lowercasing.
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            int type = Character.getType(c);
            if (type != Character.NON_SPACING_MARK
                    && type != Character.COMBINING_SPACING_MARK
                    && type != Character.ENCLOSING_MARK) out.append(c);
        }
        // A fixed locale keeps lowercasing the same whatever the device language.
        return out.toString().toLowerCase(Locale.US);
    }

    /**
     * A login counts only when success is true and a non-empty token is present.
     */
    public static boolean hasLoginSession(JSONObject body) {
        return body.optBoolean("success", false)
                && body.optString("token", "").length() > 0;
    }
}
