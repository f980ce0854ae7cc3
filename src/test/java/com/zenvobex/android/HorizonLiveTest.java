/*
 * Drives the live TV screen end to end through a HorizonHost, which launches the app, signs in,
 * clicks controls by their label and polls with until. JUnit builds a new instance per test, so
 * each test gets its own host from the constructor, and stop closes it afterwards. One test plays
 * a sports channel, checks its stream address and programme line, expands and collapses the
 * player, and checks the channel comes back on return; the other opens a failing channel and
 * expects it to end offline.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live TV. */
@RunWith(RobolectricTestRunner.class)
public class HorizonLiveTest {
    private final HorizonHost host;

    public HorizonLiveTest() throws Exception {
        host = new HorizonHost();
    }

    @After public void stop() {
        host.close();
    }

    @Test public void channelPlaysShowsEpgExpandsAndIsRemembered() throws Exception {
        host.launch().signIn("demo", "demo123");
        host.click("TV ao vivo");
        host.click("Esportes (2)");
        host.until(() -> host.shows("Arena Esportes"));
        host.click("Arena Esportes");
        // Playback is recorded asynchronously, so the test polls until livePlayingId names the
        // clicked channel before reading the mini player's address.
        host.until(() -> "106".equals(host.activity.livePlayingId));
        assertEquals(host.panel + "/stream/live/106.ts", shadowOf(host.activity.mini).getVideoURIString());
        host.until(() -> host.shows("Arena Esportes\nAgora: "));
        assertFalse(host.shows("Programação indisponível"));
        // A second click on the channel that is already playing expands it, and Back collapses it
        // without leaving the live screen.
        host.click("Arena Esportes");
        assertTrue(host.activity.liveExpanded);
        host.back();
        assertFalse(host.activity.liveExpanded);
        assertEquals("live", host.activity.screen);

        // Leaving to home and entering TV ao vivo again, with no channel click, must replay
        // channel 106 and select it.
        host.back();
        host.click("TV ao vivo");
        host.until(() -> "106".equals(host.activity.livePlayingId));
        assertEquals("Arena Esportes", HorizonProtocol.title(host.activity.selected));
    }

    @Test public void brokenChannelFailsOverOnceThenShowsOffline() throws Exception {
        host.launch().signIn("demo", "demo123");
        host.click("TV ao vivo");
        host.until(() -> host.shows("Canal Fora do Ar"));
        host.click("Canal Fora do Ar");
        host.until(() -> host.shows("Canal indisponível no momento."));
        // Channel 106 played a .ts address, but this channel's last address is the .m3u8 form, so
        // the offline notice comes after the stream format was swapped.
        assertEquals(host.panel + "/stream/live/103.m3u8", shadowOf(host.activity.mini).getVideoURIString());
        assertTrue(HorizonLiveStatus.isNoticeVisible(host.activity));
        assertNull(host.activity.livePlayingId);
    }
}
