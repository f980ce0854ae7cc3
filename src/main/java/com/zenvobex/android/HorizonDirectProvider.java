/*
 * Answers the app's page-style requests, such as "live-streams.php?category_id=5", directly from a
 * provider's player_api.php and from the TMDB API, returning JSON marked with success. The
 * constructor reads the base URL, the credentials and optional tmdb settings, and rejects
 * incomplete ones. Transport performs each GET and returns parsed JSON; its token argument is
 * empty except for some TMDB keys. handles() tells whether call() knows a path, and call() then
 * builds stream URLs locally or fetches and reshapes account, EPG, catalog and metadata responses.
 */
package com.zenvobex.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HorizonDirectProvider {
    public interface Transport {
        JSONObject get(String url, String token) throws Exception;
    }

    public final String base, user, password;
    private final JSONObject tmdb;
    private final Transport transport;

    public HorizonDirectProvider(JSONObject direct, Transport transport) throws Exception {
        base = direct.optString("base_url", "").replaceAll("/+$", "");
        user = direct.optString("username", "");
        password = direct.optString("password", "");
        tmdb = direct.optJSONObject("tmdb");
        this.transport = transport;
        // An empty base, or one with no scheme, fails here with MalformedURLException before the
        // field checks below.
        URL address = new URL(base);
        if (!(address.getProtocol().equals("https") ||
                address.getProtocol().equals("http")) ||
                address.getHost().length() == 0 || user.length() == 0 ||
                password.length() == 0) {
            throw new IOException("Conexão direta incompleta");
        }
    }

    public static String encode(String value) throws Exception {
        // URLEncoder turns spaces into '+', which is swapped for %20 so the value also works in
        // path segments. A literal '+' is already %2B, so "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    /**
     * Reads the query after the first '?' and splits each pair at its first '='. A bare key maps
     * to "" and a repeated key keeps its last value, so "x.php?id=7&flag&id=8" gives id=8 and
     * flag="". With no '?', the map is empty.
     */
    public static Map<String, String> parameters(String url) throws Exception {
        HashMap<String, String> output = new HashMap<>();
        int marker = url.indexOf('?');
        if (marker < 0) return output;
        for (String part : url.substring(marker + 1).split("&")) {
            String[] pair = part.split("=", 2);
            output.put(URLDecoder.decode(pair[0], "UTF-8"),
                    pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        return output;
    }

    public static String action(String path) {
        if (path.equals("live-categories.php")) return "get_live_categories";
        if (path.equals("vod-categories.php")) return "get_vod_categories";
        if (path.equals("series-categories.php")) return "get_series_categories";
        if (path.equals("live-streams.php")) return "get_live_streams";
        if (path.equals("vod-movies.php")) return "get_vod_streams";
        if (path.equals("series-list.php")) return "get_series";
        if (path.equals("series-info.php")) return "get_series_info";
        return "";
    }

    /**
     * Credentials always come first. The action is left out when empty, which the account request
     * relies on, extra entries with empty values are skipped, and extras follow the map's
     * iteration order.
     */
    public String apiUrl(String actionName, Map<String, String> extra) throws Exception {
        String result = base + "/player_api.php?username=" + encode(user) +
                "&password=" + encode(password);
        if (actionName.length() > 0) result += "&action=" + encode(actionName);
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            if (entry.getValue().length() > 0) result += "&" + encode(entry.getKey()) +
                    "=" + encode(entry.getValue());
        }
        return result;
    }

    /**
     * Only category_id is carried over from the requested query, and a path with no action mapping
     * is rejected.
     */
    public String catalogUrl(String requested) throws Exception {
        String path = requested.split("\\?", 2)[0];
        Map<String, String> input = parameters(requested);
        HashMap<String, String> extra = new HashMap<>();
        if (input.containsKey("category_id")) extra.put("category_id", input.get("category_id"));
        String actionName = action(path);
        if (actionName.length() == 0) throw new IOException("Catálogo inválido");
        return apiUrl(actionName, extra);
    }

    public String absolute(String location) {
        return HorizonArtwork.resolve(base, location);
    }

    public JSONObject normalize(JSONObject input, String path) throws Exception {
        JSONObject output = new JSONObject(input.toString());
        // Series lists use series_id and other lists stream_id, with id as the fallback, and
        // nothing is written when all are empty. The work is done on a copy, so the input object
        // is unchanged.
        String id = input.optString(path.equals("series-list.php") ? "series_id" : "stream_id",
                input.optString("id", ""));
        if (id.length() > 0) output.put("id", id);
        output.put("name", input.optString("name", input.optString("title", "")));
        output.put("title", output.optString("name"));
        output.put("category_id", input.optString("category_id", ""));
        for (String field : new String[]{"cover", "cover_big", "stream_icon", "image"}) {
            if (input.has(field)) output.put(field, absolute(input.optString(field, "")));
        }
        // The cover becomes the first present of cover, stream_icon and cover_big, and cover_big
        // is filled in when absent. An item with only stream_icon gets both set to its resolved
        // value.
        String artwork = output.optString("cover", output.optString("stream_icon",
                output.optString("cover_big", "")));
        output.put("cover", artwork);
        if (!output.has("cover_big")) output.put("cover_big", artwork);
        return output;
    }

    public boolean handles(String requested) {
        String path = requested.split("\\?", 2)[0];
        return action(path).length() > 0 || path.equals("home.php") ||
                path.equals("play.php") || path.equals("vod-play.php") ||
                path.equals("series-play.php") || path.equals("epg.php") ||
                path.equals("tmdb.php");
    }

    public JSONObject call(String requested) throws Exception {
        String path = requested.split("\\?", 2)[0];
        Map<String, String> input = parameters(requested);
        JSONObject output = new JSONObject();
        output.put("success", true);

        if (path.equals("home.php")) {
            // No action is passed, so the API returns account details. The expiry comes from
            // exp_date, or else exp_date_original, and is copied unchanged into all three fields.
            JSONObject response = transport.get(apiUrl("", Collections.emptyMap()), "");
            JSONObject account = response.optJSONObject("user_info");
            if (account == null) throw new IOException("O provedor não retornou a conta");
            String expiry = account.optString("exp_date", account.optString("exp_date_original", ""));
            output.put("expires_at", expiry);
            output.put("expires_at_display", expiry);
            output.put("expiry_raw", expiry);
            return output;
        }

        // Stream URLs are built with no network call: play.php?id=42 gives
        // <base>/live/<user>/<password>/42.m3u8. An ext of 1 to 8 letters or digits replaces the
        // default, which is m3u8 for live and mp4 otherwise, and ids that are not all digits are
        // rejected.
        if (path.equals("play.php") || path.equals("vod-play.php") ||
                path.equals("series-play.php")) {
            String kind = path.equals("play.php") ? "live" :
                    path.equals("vod-play.php") ? "movie" : "series";
            String key = input.get(path.equals("series-play.php") ? "episode_id" : "id");
            if (key == null || !key.matches("[0-9]+")) {
                throw new IOException("Conteúdo inválido");
            }
            String extension = input.get("ext");
            if (extension == null || !extension.matches("[a-zA-Z0-9]{1,8}")) {
                extension = kind.equals("live") ? "m3u8" : "mp4";
            }
            output.put("stream_url", base + "/" + kind + "/" + encode(user) + "/" +
                    encode(password) + "/" + key + "." + extension);
            return output;
        }

        if (path.equals("epg.php")) {
            HashMap<String, String> options = new HashMap<>();
            options.put("stream_id", input.get("stream_id"));
            options.put("limit", "4");
            JSONArray listings = transport.get(apiUrl("get_short_epg", options), "")
                    .optJSONArray("epg_listings");
            JSONArray items = new JSONArray();
            // Timestamps are compared in seconds. An entry is dropped once its stop_timestamp has
            // passed, while one without a stop_timestamp is kept as if it never ends, and now and
            // next are the titles of the first two remaining entries.
            long now = System.currentTimeMillis() / 1000;
            if (listings != null) {
                for (int index = 0; index < listings.length(); ++index) {
                    JSONObject item = listings.optJSONObject(index);
                    if (item == null || item.optLong("stop_timestamp", Long.MAX_VALUE) < now) continue;
                    JSONObject decoded = new JSONObject(item.toString());
                    decoded.put("title", decodeTitle(item.optString("title", "")));
                    items.put(decoded);
                }
            }
            output.put("items", items);
            output.put("now", items.length() > 0 ? items.optJSONObject(0).optString("title") : "");
            output.put("next", items.length() > 1 ? items.optJSONObject(1).optString("title") : "");
            return output;
        }

        if (path.equals("tmdb.php")) return metadata(input);

        String actionName = action(path);
        HashMap<String, String> options = new HashMap<>();
        if (input.containsKey("series_id")) options.put("series_id", input.get("series_id"));
        if (input.containsKey("category_id")) options.put("category_id", input.get("category_id"));
        JSONObject response = transport.get(apiUrl(actionName, options), "");
        // Series info is passed through whole, with only the success flag added.
        if (path.equals("series-info.php")) {
            response.put("success", true);
            return response;
        }

        // Lists are read from items, or else from data, and entries that are not objects are
        // skipped. Everything arrives in one page, so has_more is false.
        JSONArray source = response.optJSONArray("items");
        if (source == null) source = response.optJSONArray("data");
        if (source == null) throw new IOException("O provedor não retornou os conteúdos");
        JSONArray mapped = new JSONArray();
        for (int index = 0; index < source.length(); ++index) {
            if (source.optJSONObject(index) != null) mapped.put(normalize(source.optJSONObject(index), path));
        }
        output.put("items", mapped);
        output.put("total", mapped.length());
        output.put("has_more", false);
        return output;
    }

    private JSONObject metadata(Map<String, String> input) throws Exception {
        JSONObject output = new JSONObject();
        output.put("success", true);
        output.put("found", false);
        String key = tmdb == null ? "" : tmdb.optString("key", "");
        // The result starts as success with found false. enabled false is added when the tmdb
        // block is missing, is disabled or has no key.
        if (tmdb == null || !tmdb.optBoolean("enabled", false) || key.length() == 0) {
            output.put("enabled", false);
            return output;
        }

        String kind = "tv".equals(input.get("type")) ? "tv" : "movie";
        String title = input.get("title");
        if (title == null || title.trim().length() == 0) return output;
        // A trailing year in parentheses is removed from the search text, so "Title (1999)"
        // becomes "Title".
        title = title.replaceAll("\\s*\\([12][0-9]{3}\\)\\s*$", "").trim();
        String language = tmdb.optString("language", "pt-BR");
        // Keys that look like JWTs are passed as a token; other keys go in the query.
        String auth = key.startsWith("eyJ") ? key : "";
        String common = "&language=" + encode(language) +
                (auth.length() == 0 ? "&api_key=" + encode(key) : "");
        String year = input.get("year");
        String yearFilter = "";
        // A year that starts with four digits from 1000 to 2999 is cut to those digits and sent as
        // first_air_date_year for TV or year for movies, so "2021-05" adds &year=2021 to a movie
        // search. common starts with '&', which substring(1) drops for the details query.
        if (year != null && year.matches("[12][0-9]{3}.*")) {
            yearFilter = "&" + (kind.equals("tv") ? "first_air_date_year" : "year") +
                    "=" + year.substring(0, 4);
        }

        JSONObject search = transport.get("https://api.themoviedb.org/3/search/" + kind +
                "?query=" + encode(title) + yearFilter + common, auth);
        JSONArray results = search.optJSONArray("results");
        if (results == null || results.length() == 0) return output;
        int identifier = results.optJSONObject(0).optInt("id", 0);
        if (identifier <= 0) return output;

        JSONObject detail = transport.get("https://api.themoviedb.org/3/" + kind + "/" +
                identifier + "?" + common.substring(1), auth);
        output.put("found", true);
        output.put("plot", detail.optString("overview", ""));
        output.put("rating", detail.optDouble("vote_average", 0));
        int runtime = detail.optInt("runtime", 0);
        JSONArray episodeRuntime = detail.optJSONArray("episode_run_time");
        // Movies report runtime. When it is 0, the first episode_run_time entry, the TV field, is
        // used instead.
        output.put("runtime", runtime == 0 && episodeRuntime != null &&
                episodeRuntime.length() > 0 ? episodeRuntime.optInt(0) : runtime);
        return output;
    }

    /**
     * A title is treated as Base64 only if it uses the standard alphabet, has a length divisible
     * by 4 and decodes to UTF-8 without U+FFFD. Otherwise the original is returned.
     */
    public static String decodeTitle(String title) {
        try {
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
            if (!title.matches("[A-Za-z0-9+/]+={0,2}") || title.length() % 4 != 0) return title;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int value = 0, bits = 0;
            for (char letter : title.toCharArray()) {
                if (letter == '=') break;
                int index = alphabet.indexOf(letter);
                if (index < 0) return title;
                // Each character adds 6 bits, and a byte is emitted once 8 are pending. Four
                // characters give 24 bits, which is three bytes, and a final group with one '='
                // gives 18 bits, two bytes and 2 unused bits. Bits shifted out of the int are
                // never read, since only the low 13 matter.
                value = value << 6 | index;
                bits += 6;
                if (bits >= 8) {
                    bits -= 8;
                    bytes.write((value >> bits) & 0xff);
                }
            }
            String decoded = new String(bytes.toByteArray(), "UTF-8");
            return decoded.indexOf(0xfffd) >= 0 ? title : decoded;
        } catch (Exception ignored) {
            return title;
        }
    }
}
