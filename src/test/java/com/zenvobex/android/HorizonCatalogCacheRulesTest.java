/*
 * Tests HorizonCatalogCache's file-backed catalog. Writer stores JSON items, read filters them by
 * category with start, limit and compact options, copyResponse streams a panel response into a
 * Writer, appendNew merges a crawl behind a previous file, and matchFolder gathers folder labels
 * for wanted ids. Each test builds its own files in a TemporaryFolder, so no state is shared
 * between tests.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Android framework classes, including org.json, when the tests run
 * on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class HorizonCatalogCacheRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Try-with-resources closes the Writer, so every item is written out before the file is
     * returned.
     */
    private File write(String name, String... items) throws Exception {
        File f = tmp.newFile(name);
        try (HorizonCatalogCache.Writer w = new HorizonCatalogCache.Writer(f)) {
            for (String item : items) w.add(new JSONObject(item));
        }
        return f;
    }

    /**
     * Joins each element's id with commas; an empty array gives an empty string.
     */
    private static String ids(JSONArray a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.length(); i++) s.append(i == 0 ? "" : ",").append(a.optJSONObject(i).optString("id"));
        return s.toString();
    }

    @Test public void blocksServeReadsWhileCurrentAndFallBackAfterChange() throws Exception {
        File catalog = tmp.newFile("vod");
        HorizonCatalogCache.Writer w = new HorizonCatalogCache.Writer(catalog, catalog);
        // Even ids go to category a and odd ids to b, so each category gets 125 items.
        for (int i = 0; i < 250; i++) w.add(new JSONObject().put("id", i).put("category_id", i % 2 == 0 ? "a" : "b").put("extra", "x"));
        w.close();
        w.publishIndex(catalog);
        // The 250 items fill blocks 0 to 2, with no fourth block.
        for (int n = 0; n < 3; n++) assertTrue(new File(catalog.getPath() + ".block_" + n).exists());
        assertFalse(new File(catalog.getPath() + ".block_3").exists());
        // Only 20 items come back, because the catalog ends at id 249, even though the limit is
        // 30.
        JSONArray span = HorizonCatalogCache.read(catalog, "", 230, 30, false);
        assertEquals(20, span.length());
        assertEquals("230", span.optJSONObject(0).optString("id"));
        assertEquals("249", span.optJSONObject(19).optString("id"));
        // A marked block_1 proves reads come from the blocks while the index matches the catalog.
        File block1 = new File(catalog.getPath() + ".block_1");
        block1.delete();
        try (HorizonCatalogCache.Writer b = new HorizonCatalogCache.Writer(block1)) { b.add(new JSONObject("{\"id\":\"mark\"}")); }
        assertEquals("mark", ids(HorizonCatalogCache.read(catalog, "", 120, 1, false)));
        // Moving the catalog's timestamp back one minute makes the index stop matching, so the
        // read falls back to the catalog and returns the real item 120.
        assertTrue(catalog.setLastModified(catalog.lastModified() - 60000));
        assertEquals("120", ids(HorizonCatalogCache.read(catalog, "", 120, 1, false)));
        // Category, start, limit and compact count only matching items; limit 0 means all.
        JSONArray slim = HorizonCatalogCache.read(catalog, "b", 1, 2, true);
        // Category b holds ids 1, 3, 5 and so on; start 1 skips id 1 and limit 2 keeps 3 and 5.
        assertEquals("3,5", ids(slim));
        assertFalse(slim.optJSONObject(0).has("extra"));
        assertTrue(slim.optJSONObject(0).has("category_id"));
        assertEquals(125, HorizonCatalogCache.read(catalog, "a", 0, 0, false).length());
    }

    @Test public void copyResponseTakesFirstArrayTotalAndMoreForms() throws Exception {
        File out = tmp.newFile("page");
        HorizonCatalogCache.Writer w = new HorizonCatalogCache.Writer(out);
        HorizonCatalogCache.Page page = HorizonCatalogCache.copyResponse(stream(
                "{\"total\":\"7\",\"items\":[{\"id\":\"1\"},3,{\"id\":\"2\"}],\"data\":[{\"id\":\"9\"}],\"has_more\":\"TRUE\",\"success\":true}"), w);
        w.close();
        assertEquals(2, page.size);
        assertEquals(7, page.total);
        assertTrue(page.more);
        assertEquals("1,2", ids(HorizonCatalogCache.read(out, "", 0, 0, false)));
        HorizonCatalogCache.Page other = HorizonCatalogCache.copyResponse(stream("{\"data\":[],\"total\":12.0,\"has_more\":1}"),
                new HorizonCatalogCache.Writer(tmp.newFile("p2")));
        // A fractional total such as 12.0 is not accepted and gives -1, while a numeric has_more
        // of 1 counts as true.
        assertEquals(-1, other.total);
        assertTrue(other.more);
        assertFalse(HorizonCatalogCache.copyResponse(stream("{\"items\":[],\"has_more\":\"no\"}"),
                new HorizonCatalogCache.Writer(tmp.newFile("p3"))).more);
        // A success of "False" and a response with no array both fail with IOException.
        for (String bad : new String[]{"{\"success\":\"False\",\"items\":[]}", "{\"success\":true}"}) {
            try {
                HorizonCatalogCache.copyResponse(stream(bad), new HorizonCatalogCache.Writer(tmp.newFile()));
                fail(bad);
            } catch (java.io.IOException expected) {}
        }
    }

    @Test public void appendNewKeepsFirstOccurrence() throws Exception {
        File prev = write("prev", "{\"id\":\"1\",\"v\":\"old\"}", "{\"stream_id\":\"2\"}");
        // The crawl repeats id 1 and stream_id 2 from prev, and has id 3 twice.
        File crawl = write("crawl", "{\"id\":\"1\",\"v\":\"new\"}", "{\"id\":\"3\"}", "{\"id\":\"3\",\"v\":\"dup\"}", "{\"stream_id\":\"2\"}", "{\"series_id\":\"4\"}");
        File out = new File(tmp.getRoot(), "merged");
        HorizonCatalogCache.Merge m = HorizonCatalogCache.appendNew(prev, crawl, out);
        // Totals: 2 previous items plus 2 added (the first id 3 and series_id 4) gives 4.
        assertEquals(4, m.total);
        assertEquals(2, m.previous);
        assertEquals(2, m.added);
        JSONArray merged = HorizonCatalogCache.read(out, "", 0, 0, false);
        assertEquals("old", merged.optJSONObject(0).optString("v"));
        // The first id 3, which has no v, is kept ahead of its duplicate.
        assertFalse(merged.optJSONObject(2).has("v"));
        assertEquals("4", merged.optJSONObject(3).optString("series_id"));
    }

    @Test public void matchFolderJoinsLabelsAndIdsFollowCatalogChanges() throws Exception {
        File catalog = write("live", "{\"stream_id\":\"5\",\"id\":\"6\"}", "{\"series_id\":\"7\",\"stream_id\":\"8\"}", "{\"id\":\"9\"}");
        HashSet<String> wanted = new HashSet<>(Arrays.asList("5", "6", "7", "8", "10"));
        HashMap<String, String> labels = new HashMap<>();
        // Label A is passed twice but appears only once in the joined text.
        for (String label : new String[]{"A", "B", "A"}) HorizonCatalogCache.matchFolder(catalog, wanted, labels, label);
        assertEquals(2, labels.size());
        // Item 5/6 is keyed by id 6 and item 7/8 by series_id 7, and id 9 is not wanted, so there
        // are two entries.
        assertEquals("A • B", labels.get("6"));
        assertEquals("A • B", labels.get("7"));
        catalog.delete();
        write("live", "{\"id\":\"10\",\"name\":\"a longer catalog than before\"}");
        // After the catalog is rewritten, matching sees the new id 10, while labels from earlier
        // matches stay as they were.
        HorizonCatalogCache.matchFolder(catalog, wanted, labels, "C");
        assertEquals("C", labels.get("10"));
        assertEquals("A • B", labels.get("6"));
    }

    private static ByteArrayInputStream stream(String s) throws Exception {
        return new ByteArrayInputStream(s.getBytes("UTF-8"));
    }
}
