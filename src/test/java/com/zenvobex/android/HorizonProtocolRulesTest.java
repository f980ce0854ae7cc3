/*
 * Checks protocol rules with plain JUnit on org.json values built from literal text. These cover
 * HorizonProtocol's title choice, its accent- and case-insensitive NameIndex search, the login
 * session test and the device code. They also cover HorizonContinueHistory's newest-first ordering
 * and the episode codes HorizonResumeCard builds from fields or titles.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Search, titles, session, device code, continue-watching order and episode codes. */
public class HorizonProtocolRulesTest {
    /**
     * Joins the titles with "|" so that a whole ordered result is compared as one string.
     */
    private static String names(JSONArray a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.length(); i++) s.append(i == 0 ? "" : "|").append(HorizonProtocol.title(a.optJSONObject(i)));
        return s.toString();
    }

    @Test public void searchPutsPrefixesFirstIgnoringAccentsAndCase() throws Exception {
        // The source mixes name and title keys, holds a bare string "x", and has an item whose
        // title is the text null, so its name is used instead.
        JSONArray source = new JSONArray("[{\"name\":\"O Cão\"},{\"title\":\"Cãozinho\"},{\"name\":\"Gato\"},\"x\","
                + "{\"title\":\"null\",\"name\":\"ÉLAN cão\"},{\"title\":\"CAOS\"}]");
        HorizonProtocol.NameIndex index = new HorizonProtocol.NameIndex(source);
        // The query is trimmed and folded. Cãozinho and CAOS start with cao and come first; O Cão
        // and ÉLAN cão contain it later and follow in source order, while Gato is left out.
        assertEquals("Cãozinho|CAOS|O Cão|ÉLAN cão", names(index.find(" cao ")));
        assertEquals("ÉLAN cão", names(index.find("elan")));
        // An empty query returns all five objects, so the bare string among the six entries is not
        // indexed.
        assertEquals(5, index.find("").length());
        // Empty and null-text values are skipped, and episode_title wins over category_name. When
        // every candidate is null text, the title is "".
        assertEquals("E", HorizonProtocol.title(new JSONObject("{\"title\":\"\",\"name\":\"null\",\"episode_title\":\"E\",\"category_name\":\"C\"}")));
        assertEquals("", HorizonProtocol.title(new JSONObject("{\"title\":\"null\"}")));
    }

    @Test public void sessionAndDeviceCode() throws Exception {
        // A session needs success true and a non-empty token, and a missing success counts as
        // false.
        assertTrue(HorizonProtocol.hasLoginSession(new JSONObject("{\"success\":true,\"token\":\"t\"}")));
        assertFalse(HorizonProtocol.hasLoginSession(new JSONObject("{\"success\":false,\"token\":\"t\"}")));
        assertFalse(HorizonProtocol.hasLoginSession(new JSONObject("{\"success\":true,\"token\":\"\"}")));
        assertFalse(HorizonProtocol.hasLoginSession(new JSONObject("{\"token\":\"t\"}")));
        // deviceUid is deterministic: "01-" followed by 12 upper-case hex digits, equal for equal
        // input and different when one letter changes.
        String uid = HorizonProtocol.deviceUid("abc");
        assertTrue(uid, uid.matches("01-[0-9A-F]{12}"));
        assertEquals(uid, HorizonProtocol.deviceUid("abc"));
        assertNotEquals(uid, HorizonProtocol.deviceUid("abd"));
    }

    @Test public void continueHistoryMovesNewestToFront() throws Exception {
        // The bare number 7 is dropped. The series_id 2 entry is replaced by the new progress (pos
        // 9) at the front as a copy, leaving three entries.
        JSONArray history = new JSONArray("[{\"id\":\"1\"},{\"series_id\":\"2\",\"pos\":1},7,{\"stream_id\":\"3\"}]");
        JSONObject progress = new JSONObject("{\"series_id\":\"2\",\"pos\":9}");
        JSONArray ordered = HorizonContinueHistory.newest(history, progress);
        assertEquals(3, ordered.length());
        assertEquals(9, ordered.getJSONObject(0).getInt("pos"));
        assertNotSame(progress, ordered.get(0));
        assertEquals("1", ordered.getJSONObject(1).getString("id"));
        assertEquals("3", ordered.getJSONObject(2).getString("stream_id"));
        // Feeding the result back with stream_id 3 moves that entry first. The exact JSON text
        // fixes the order and shows no other entry was altered.
        JSONArray again = HorizonContinueHistory.newest(ordered, new JSONObject("{\"stream_id\":\"3\"}"));
        assertEquals("[{\"stream_id\":\"3\"},{\"series_id\":\"2\",\"pos\":9},{\"id\":\"1\"}]", again.toString());
    }

    @Test public void episodeCodeFieldsWinOverTitle() throws Exception {
        // Explicit season and episode fields win over a code in the title, and the season is
        // trimmed. episode_num beats _episode_ordinal, a title code also beats _episode_ordinal,
        // digits keep their zero padding, and missing or NULL parts become "—".
        String[][] cases = {
                {"{\"title\":\"Show S02E05\"}", "T02 - E05"},
                {"{\"title\":\"Show s2.e10\",\"season\":\" 3 \"}", "T3 - E10"},
                {"{\"name\":\"Série T1 - E3\",\"episode_num\":\"7\",\"_episode_ordinal\":\"9\"}", "T1 - E7"},
                {"{\"title\":\"S01E02\",\"_episode_ordinal\":\"9\"}", "T01 - E02"},
                {"{\"season_number\":\"4\",\"_episode_ordinal\":\"9\"}", "T4 - E9"},
                {"{\"season\":\"NULL\",\"title\":\"Filme\"}", "T— - E—"}};
        // The input JSON is the assertion message, so a failure names its case.
        for (String[] c : cases) assertEquals(c[0], c[1], HorizonResumeCard.episodeCode(new JSONObject(c[0])));
    }
}
