/*
 * Moves a progress entry to the front of a continue-watching list: a copy of progress comes first,
 * then each history object with a different id in its original order, and entries that are not
 * objects are dropped.
 */
package com.zenvobex.android;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HorizonContinueHistory {
    private HorizonContinueHistory() {}

    public static JSONArray newest(JSONArray history, JSONObject progress) throws Exception {
        // The id falls back from id to series_id to stream_id, and then to an empty string.
        String id = progress.optString("id",
                progress.optString("series_id", progress.optString("stream_id", "")));
        JSONArray ordered = new JSONArray();
        ordered.put(new JSONObject(progress.toString()));
        for (int index = 0; index < history.length(); ++index) {
            JSONObject item = history.optJSONObject(index);
            if (item == null) continue;
            String itemId = item.optString("id",
                    item.optString("series_id", item.optString("stream_id", "")));
            if (!id.equals(itemId)) ordered.put(item);
        }
        return ordered;
    }
}
