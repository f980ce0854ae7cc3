/*
 * Covers settings reached from the gear button on home, each test with its own HorizonHost. A
 * saved live format must change the address of the next channel played. The connection test must
 * fill every metric. Choosing a DNS provider must ask for VPN consent first, start
 * HorizonDnsService with that provider once consent is given, and stop the service when DNS is
 * turned off.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

/** Settings: live stream format, VPN / DNS and connection test; sign out is in HorizonSessionTest. */
@RunWith(RobolectricTestRunner.class)
public class HorizonSettingsTest {
    private final HorizonHost host;

    public HorizonSettingsTest() throws Exception {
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
        // Back leaves settings for home, so the next channel click picks up the saved format.
        host.back();
        host.click("TV ao vivo");
        host.until(() -> host.shows("Jornal 24 Horas"));
        host.click("Jornal 24 Horas");
        host.until(() -> shadowOf(host.activity.mini).getVideoURIString() != null);
        // Channel 101 is addressed with .m3u8 once the M3U format is saved.
        assertEquals(host.panel + "/stream/live/101.m3u8", shadowOf(host.activity.mini).getVideoURIString());
    }

    @Test public void connectionTestFillsEveryField() throws Exception {
        host.launch().signIn("demo", "demo123");
        // The speed test base is pointed at the local panel before the settings screen opens.
        host.activity.prefs.edit().putString("speed_test_base", host.panel).apply();
        host.click("⚙");
        host.click("Teste de conexão");
        host.until(() -> host.shows("Status: Teste concluído"));
        for (String field : new String[] {"Ping: ", "Variação: ", "Download: ", "Upload: "})
            assertFalse(field, host.shows(field + "—"));
    }

    @Test public void dnsProviderStartsAfterConsentAndStops() throws Exception {
        // A non-null prepare result means VPN consent is needed, so the provider click must start
        // that consent intent for result with HorizonDnsUi.REQUEST.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        host.launch().signIn("demo", "demo123");
        host.click("⚙");
        host.click("VPN / DNS");
        host.click("Cloudflare DNS — 1.1.1.1 / 1.0.0.1");
        ShadowActivity.IntentForResult consent = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(HorizonDnsUi.REQUEST, consent.requestCode);
        // Returning RESULT_OK for the consent is what starts HorizonDnsService, with provider set
        // to cloudflare.
        shadowOf(host.activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        ShadowApplication application = shadowOf(host.activity.getApplication());
        Intent service = application.getNextStartedService();
        assertEquals(HorizonDnsService.class.getName(), service.getComponent().getClassName());
        assertEquals("cloudflare", service.getStringExtra("provider"));

        host.click("VPN / DNS");
        // Desativar DNS must stop the same service class.
        host.click("Desativar DNS");
        assertEquals(HorizonDnsService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    }
}
