/*
 * Checks the pure playback helpers with plain JUnit and no Android runtime. It covers the
 * HorizonLiveStatus.Health tracker, driven by explicit millisecond timestamps, the .ts/.m3u8 swap
 * used for live failover, grid focus targets and artwork address resolution. Each Health scenario
 * calls begin first, which resets the tracker, before check, rendered or buffering.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;

import org.junit.Test;

/** Pure rules of live health, live failover sources, grid moves and artwork addresses. */
public class HorizonPlaybackRulesTest {
    @Test public void healthStartWindows() {
        HorizonLiveStatus.Health h = new HorizonLiveStatus.Health();
        h.begin(1000);
        // With begin at 1000, waitingForStart turns true at 16000, which is 15000 ms later. An
        // unrendered start is reported by check only at 31000, 30000 ms after begin.
        assertFalse(h.waitingForStart(15999));
        assertTrue(h.waitingForStart(16000));
        assertFalse(h.check(30999, true, 0));
        assertTrue(h.check(31000, true, 0));
        // The second begin resets the windows. Once rendered is called, the start wait no longer
        // applies.
        h.begin(0);
        h.rendered(500);
        assertFalse(h.waitingForStart(20000));
        // Rendered but never advancing: no stall however long it sits.
        assertFalse(h.check(100000, true, 0));
        assertFalse(h.check(200000, true, 0));
    }

    @Test public void healthStallsOnlyAfterProgressAndNotWhilePaused() {
        HorizonLiveStatus.Health h = new HorizonLiveStatus.Health();
        h.begin(0);
        // The first check records position 100, and the next one sees 200, so advancedThisCheck is
        // true and there is no stall yet.
        h.check(1000, true, 100);
        assertFalse(h.check(2000, true, 200));
        assertTrue(h.advancedThisCheck());
        // This check passes false and does not count toward a stall. 79999 is still fine but 80000
        // stalls, exactly 20000 ms after this check at 60000, not after the last advance at 2000.
        assertFalse(h.check(60000, false, 200));
        assertFalse(h.check(79999, true, 200));
        assertFalse(h.advancedThisCheck());
        assertTrue(h.check(80000, true, 200));
        h.begin(0);
        h.rendered(0);
        // Buffering from 1000 counts as a stall at 21000, 20000 ms later, even with position 0.
        // Ending it at 21000 clears that, so 50000 is fine.
        h.buffering(1000, true);
        assertFalse(h.check(20999, true, 0));
        assertTrue(h.check(21000, true, 0));
        h.buffering(21000, false);
        assertFalse(h.check(50000, true, 0));
    }

    @Test public void liveAlternateSwapsTsAndM3u8() {
        // Only the path extension is swapped. The .m3u8 text in the query and fragment stays as it
        // is, and a path ending in .mp4 gives null even with .ts in the query.
        assertEquals("http://h/live/u/p/1.m3u8", HorizonLiveSources.alternate("http://h/live/u/p/1.ts"));
        assertEquals("http://h/live/1.ts?t=a.m3u8#x", HorizonLiveSources.alternate("http://h/live/1.m3u8?t=a.m3u8#x"));
        assertNull(HorizonLiveSources.alternate("http://h/live/1.mp4?f=.ts"));
        assertNull(HorizonLiveSources.alternate(null));
    }

    @Test public void gridTargets() {
        // The last argument takes the Android D-pad key code values: 19 up, 20 down, 21 left, 22
        // right.
        assertEquals(-2, HorizonCatalogNavigation.target(0, 3, 0, 22));
        assertEquals(-1, HorizonCatalogNavigation.target(7, 3, 3, 21));
        assertEquals(3, HorizonCatalogNavigation.target(7, 3, 4, 21));
        assertEquals(6, HorizonCatalogNavigation.target(7, 3, 5, 20));
        assertEquals(6, HorizonCatalogNavigation.target(7, 3, 6, 20));
        assertEquals(5, HorizonCatalogNavigation.target(7, 3, 2, 20));
        assertEquals(2, HorizonCatalogNavigation.target(7, 3, 2, 22));
        assertEquals(6, HorizonCatalogNavigation.target(7, 3, 6, 22));
        assertEquals(1, HorizonCatalogNavigation.target(7, 3, 1, 19));
        assertEquals(3, HorizonCatalogNavigation.target(7, 3, 99, 19));
        assertEquals(4, HorizonCatalogNavigation.target(7, 0, 3, 20));
    }

    @Test public void artworkResolve() {
        // A relative path is joined under the base path, a path starting with "/" goes to the base
        // host's root, and an absolute address is trimmed of surrounding spaces.
        assertEquals("http://h/api/img/a.png", HorizonArtwork.resolve("http://h/api", "img/a.png"));
        assertEquals("http://h/x.png", HorizonArtwork.resolve("http://h/api", "/x.png"));
        assertEquals("https://c/y.png", HorizonArtwork.resolve("http://h", " https://c/y.png "));
        // An image data address, with its type in any case and containing a newline, comes back
        // unchanged.
        String data = "data:IMAGE/png;base64,iVBORw0K\nGgo=";
        assertEquals(data, HorizonArtwork.resolve("http://h", data));
        // Non-image data, other schemes, the text null in any case, empty or null input all
        // resolve to "". String.valueOf keeps the message printable when bad is null.
        for (String bad : new String[]{"data:text/html;base64,PGI+", "ftp://h/a.png", " NULL ", "", null, "file:/etc/x"})
            assertEquals(String.valueOf(bad), "", HorizonArtwork.resolve("http://h", bad));
        assertEquals("", HorizonArtwork.resolve(null, "a.png"));
    }
}
