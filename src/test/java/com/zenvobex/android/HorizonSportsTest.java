package com.zenvobex.android;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Sports agenda. */
@RunWith(RobolectricTestRunner.class)
public class HorizonSportsTest {
    private final HorizonHost host;

    public HorizonSportsTest() throws Exception {
        host = new HorizonHost();
    }

    @After public void stop() {
        host.close();
    }

    @Test public void agendaIsShownCachedAndReloaded() throws Exception {
        host.launch().signIn("demo", "demo123");
        host.click("Esportes");
        host.until(() -> host.shows("16:00  Atlético Serrano x União Litoral  •  Esporte Total"));
        assertTrue(host.shows("Basquete"));
        assertFalse("a modalidade desativada fica de fora", host.shows("UFC"));
        assertTrue(host.activity.sportsFile(host.activity.token).exists());
        JSONObject first = host.activity.sportsReady;
        assertEquals(15, first.getInt("cache_minutes"));

        // The next load is planned for when cache_minutes run out.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        host.idle(500);
        assertSame(first, host.activity.sportsReady);
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        host.until(() -> host.activity.sportsReady != first);

        // With the panel gone, Atualizar keeps the rows it had and says what failed.
        host.server.stop(0);
        host.click("Atualizar");
        host.until(() -> host.shows("Parte da agenda não carregou"));
        assertTrue(host.shows("Pinheiros Azul x Tigres do Norte"));

        // A later start with the panel still gone keeps the saved rows rather than storing empty ones.
        host.restart();
        host.until(() -> host.activity.sportsReady != null);
        assertEquals(4, host.activity.sportsReady.getJSONArray("items").length());
    }
}
