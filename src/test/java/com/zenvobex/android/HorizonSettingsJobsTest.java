package com.zenvobex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings: live stream format and connection test (J13, J15); sign out is in HorizonSessionTest. */
@RunWith(RobolectricTestRunner.class)
public class HorizonSettingsJobsTest {
    private final HorizonHost host;

    public HorizonSettingsJobsTest() throws Exception {
        host = new HorizonHost();
    }

    @After public void stop() {
        host.close();
    }

    @Test public void formatChoiceReachesTheNextChannel() throws Exception {
        host.launch().signIn("demo", "demo123");
        host.click("⚙");
        host.click("Fluxo da TV ao vivo");
        host.click("M3U (M3U8 / HLS)");
        host.click("Salvar");
        host.back();
        host.click("TV ao vivo");
        host.until(() -> host.shows("Jornal 24 Horas"));
        host.click("Jornal 24 Horas");
        host.until(() -> shadowOf(host.activity.mini).getVideoURIString() != null);
        assertEquals(host.panel + "/stream/live/101.m3u8", shadowOf(host.activity.mini).getVideoURIString());
    }

    @Test public void connectionTestFillsEveryField() throws Exception {
        host.launch().signIn("demo", "demo123");
        host.activity.prefs.edit().putString("speed_test_base", host.panel).apply();
        host.click("⚙");
        host.click("Teste de conexão");
        host.until(() -> host.shows("Status: Teste concluído"));
        for (String field : new String[] {"Ping: ", "Variação: ", "Download: ", "Upload: "})
            assertFalse(field, host.shows(field + "—"));
    }
}
