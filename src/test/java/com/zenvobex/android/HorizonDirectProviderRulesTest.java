/*
 * Checks the direct provider, which turns the app's panel script requests into player API calls,
 * without touching the network. Each provider gets a config with a base address, credentials and
 * optional movie database settings. It also gets a transport that answers from the answers map by
 * URL prefix. The tests cover config validation, catalogue and play address building, programme
 * guide cleanup and the movie database lookup path.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class HorizonDirectProviderRulesTest {
    /**
     * The credentials appear URL-encoded, with the space as %20 and the plus sign as %2B.
     */
    private static final String API = "http://h:8080/player_api.php?username=a%20b&password=p%2Bq";
    private final Map<String, JSONObject> answers = new HashMap<>();
    /**
     * Returns the first registered answer whose key is a prefix of the requested URL; any other
     * URL fails the test, so a request to an unexpected address shows up at once.
     */
    private final HorizonDirectProvider.Transport transport = (url, token) -> {
        for (Map.Entry<String, JSONObject> e : answers.entrySet()) if (url.startsWith(e.getKey())) return e.getValue();
        throw new AssertionError("unexpected " + url);
    };

    private HorizonDirectProvider provider(String tmdb) throws Exception {
        // The doubled trailing slash in the base address collapses to a single slash in the built
        // addresses.
        JSONObject direct = new JSONObject().put("base_url", "http://h:8080//").put("username", "a b").put("password", "p+q");
        if (tmdb != null) direct.put("tmdb", new JSONObject(tmdb));
        return new HorizonDirectProvider(direct, transport);
    }

    @Test public void constructorRejectsIncompleteConfigs() {
        // A non-http scheme, a missing username, a missing password and a missing base address
        // must each make the constructor throw.
        String[] bad = {"{\"base_url\":\"ftp://h\",\"username\":\"u\",\"password\":\"p\"}",
                "{\"base_url\":\"http://h\",\"password\":\"p\"}", "{\"base_url\":\"http://h\",\"username\":\"u\"}",
                "{\"username\":\"u\",\"password\":\"p\"}"};
        for (String config : bad) {
            try { new HorizonDirectProvider(new JSONObject(config), transport); fail(config); } catch (Exception expected) {}
        }
    }

    @Test public void catalogAndPlayAddresses() throws Exception {
        HorizonDirectProvider p = provider(null);
        // Only category_id is carried over, and the configured credentials replace the request's
        // own username; page is dropped.
        assertEquals(API + "&action=get_vod_streams&category_id=7", p.catalogUrl("vod-movies.php?category_id=7&page=2&username=x"));
        try { p.catalogUrl("nope.php?category_id=7"); fail(); } catch (java.io.IOException expected) {}
        answers.put(API + "&action=get_vod_streams&category_id=7", new JSONObject("{\"items\":[{\"stream_id\":5,\"name\":\"Duna\"}]}"));
        // call() renames stream_id to id and returns it as a string.
        assertEquals("5", p.call("vod-movies.php?category_id=7").getJSONArray("items").getJSONObject(0).getString("id"));
        String root = "http://h:8080/";
        assertEquals(root + "live/a%20b/p%2Bq/12.m3u8", p.call("play.php?id=12").getString("stream_url"));
        assertEquals(root + "live/a%20b/p%2Bq/12.ts", p.call("play.php?id=12&ext=ts").getString("stream_url"));
        // An unsafe ext falls back to mp4 for movies, while series take their id from episode_id
        // and keep a plain extension such as mkv.
        assertEquals(root + "movie/a%20b/p%2Bq/5.mp4", p.call("vod-play.php?id=5&ext=..%2Fx").getString("stream_url"));
        assertEquals(root + "series/a%20b/p%2Bq/9.mkv", p.call("series-play.php?episode_id=9&id=x&ext=mkv").getString("stream_url"));
        // Ids that are not plain digits, and a series request without episode_id, are refused with
        // IOException rather than rewritten.
        for (String bad : new String[]{"vod-play.php?id=1a", "series-play.php?id=9", "play.php?id=..%2F1"}) {
            try { p.call(bad); fail(bad); } catch (java.io.IOException expected) {}
        }
    }

    @Test public void epgSkipsEndedListingsAndDecodesTitles() throws Exception {
        // The first listing ended long ago and is skipped, so three items remain. The first of
        // them becomes now and the second becomes next. Encoded titles come back decoded, and
        // plain ones pass through unchanged.
        answers.put(API + "&action=get_short_epg", new JSONObject("{\"epg_listings\":["
                + "{\"title\":\"Sm9ybmFsIE5hY2lvbmFs\",\"stop_timestamp\":1000},"
                + "{\"title\":\"Tm90w61jaWFz\",\"stop_timestamp\":" + (System.currentTimeMillis() / 1000 + 3600) + "},"
                + "{\"title\":\"Cine\"},{\"title\":\"Esportes\"}]}"));
        JSONObject epg = provider(null).call("epg.php?stream_id=3");
        assertEquals(3, epg.getJSONArray("items").length());
        assertEquals("Notícias", epg.getString("now"));
        assertEquals("Cine", epg.getString("next"));
        assertEquals("Esportes", epg.getJSONArray("items").getJSONObject(2).getString("title"));
    }

    @Test public void tmdbOffUnlessEnabledAndFoundThroughTransport() throws Exception {
        // Lookups stay off with no settings, with enabled false, or with no key; each case reports
        // both enabled and found as false.
        for (String off : new String[]{null, "{\"enabled\":false,\"key\":\"k\"}", "{\"enabled\":true}"}) {
            JSONObject r = provider(off).call("tmdb.php?title=Dune");
            assertFalse(r.getBoolean("enabled"));
            assertFalse(r.getBoolean("found"));
        }
        HorizonDirectProvider p = provider("{\"enabled\":true,\"key\":\"k\"}");
        // The year in brackets is stripped from the query and the year argument 2021-10-22 becomes
        // 2021. Only the first result's id, 42, is fetched, because fetching 7 would hit no
        // registered answer.
        answers.put("https://api.themoviedb.org/3/search/movie?query=Dune&year=2021&language=pt-BR&api_key=k",
                new JSONObject("{\"results\":[{\"id\":42},{\"id\":7}]}"));
        answers.put("https://api.themoviedb.org/3/movie/42?language=pt-BR&api_key=k",
                new JSONObject("{\"overview\":\"Areia\",\"vote_average\":7.5,\"runtime\":155}"));
        answers.put("https://api.themoviedb.org/3/search/tv?query=Dark&first_air_date_year=2017", new JSONObject("{\"results\":[{\"id\":8}]}"));
        // For series, a runtime of 0 falls back to the first episode run time, 52.
        answers.put("https://api.themoviedb.org/3/tv/8?", new JSONObject("{\"runtime\":0,\"episode_run_time\":[52]}"));
        JSONObject movie = p.call("tmdb.php?title=Dune%20(2021)&year=2021-10-22");
        assertTrue(movie.getBoolean("found"));
        assertEquals("Areia", movie.getString("plot"));
        assertEquals(7.5, movie.getDouble("rating"), 0);
        assertEquals(155, movie.getInt("runtime"));
        assertEquals(52, p.call("tmdb.php?type=tv&title=Dark&year=2017").getInt("runtime"));
    }
}
