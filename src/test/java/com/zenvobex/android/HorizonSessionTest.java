/*
 * Walks the account lifecycle through a HorizonHost built for each test and closed after it. It
 * checks that a first launch lands on login and a wrong password is rejected. It checks that
 * signing in preloads every catalog kind into block files and opens home, and that a restart keeps
 * the session and merges newly released items. It also covers a direct account read through a
 * provider, sign-out clearing state, Sair closing the app, and continuing home after a failed
 * preload.
 */
package com.zenvobex.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign in, first-start preload, home, catalog update, sign out and exit. */
@RunWith(RobolectricTestRunner.class)
public class HorizonSessionTest {
    private final HorizonHost host;

    public HorizonSessionTest() throws Exception {
        host = new HorizonHost();
    }

    @After public void stop() {
        host.close();
    }

    @Test public void startsToLoginAndRejectsWrongPassword() throws Exception {
        host.launch();
        assertEquals("login", host.activity.screen);
        assertTrue(host.shows("Código do aparelho: 01-"));
        // Entrar with empty fields reports the missing panel address.
        host.click("Entrar");
        assertTrue(host.shows("Preencha o endereço do painel"));
        host.type("Endereço do painel", host.panel);
        host.type("Usuário", "demo");
        host.type("Senha", "errada");
        host.click("Entrar");
        host.until(() -> host.shows("Usuário ou senha"));
        // A rejected sign-in must leave no token in the preferences.
        assertEquals("", host.activity.prefs.getString("token", ""));
    }

    @Test public void signInPreloadsCatalogsAndOpensHome() throws Exception {
        host.launch().signIn("demo", "demo123");
        HorizonActivity activity = host.activity;
        assertTrue(activity.token.length() > 0);
        // Every kind in KINDS must have a ".blocks" file next to its catalog file after the
        // preload.
        for (String kind : HorizonActivity.KINDS) {
            File catalog = activity.catalogFile(kind);
            assertTrue(new File(catalog.getPath() + ".blocks").exists());
        }
        // Panel pages hold three items, so the four action movies arrive over two pages.
        assertEquals(4, HorizonCatalogCache.read(activity.catalogFile("movie"), "20", 0, 0, false).length());
        // The parent of the TV button is the home row. The six buttons must appear in this order,
        // and the gear carries Configurações as its content description.
        LinearLayout row = (LinearLayout) host.find("TV ao vivo").getParent();
        String[] order = {"TV ao vivo", "Filmes", "Séries", "Esportes", "⚙", "Sair"};
        for (int i = 0; i < order.length; i++) assertEquals(order[i], ((Button) row.getChildAt(i)).getText().toString());
        assertEquals("Configurações", row.getChildAt(4).getContentDescription());
        host.until(() -> host.shows("Validade: 31/12/2099"));
        // The session is kept: the next start goes home without the login.
        host.restart();
        assertEquals("home", host.activity.screen);
    }

    @Test public void laterStartMergesNewItems() throws Exception {
        host.launch().signIn("demo", "demo123");
        // Opening /__release on the test panel before the restart makes the next start merge new
        // items and announce three of them.
        new URL(host.panel + "/__release").openStream().close();
        host.restart();
        host.until(() -> host.shows("Catálogo atualizado: 3 itens novos."));
        assertEquals(4, HorizonCatalogCache.read(host.activity.catalogFile("movie"), "21", 0, 0, false).length());
    }

    @Test public void directAccountReadsTheProvider() throws Exception {
        host.launch().signIn("direto", "direto123");
        assertNotNull(host.activity.provider);
        assertEquals(9 - 1, HorizonCatalogCache.read(host.activity.catalogFile("live"), "", 0, 0, false).length());
        host.until(() -> host.shows("Validade: 31/12/2099 às 23:59:59"));
    }

    @Test public void signOutReturnsToLogin() throws Exception {
        host.launch().signIn("demo", "demo123");
        // Signing out raises preloadEpoch by exactly one, deletes the movie catalog file and
        // removes the stored token.
        int epoch = host.activity.preloadEpoch;
        host.click("⚙");
        host.click("Sair da conta");
        assertEquals("login", host.activity.screen);
        assertEquals(epoch + 1, host.activity.preloadEpoch);
        assertFalse(host.activity.catalogFile("movie").exists());
        assertFalse(host.activity.getSharedPreferences("rfc_horizon", Context.MODE_PRIVATE).contains("token"));
    }

    @Test public void sairOnHomeExits() throws Exception {
        host.launch().signIn("demo", "demo123");
        host.click("Sair");
        assertTrue(host.activity.isFinishing());
        // Besides finishing, Sair must shut down the activity's net executor.
        assertTrue(host.activity.net.isShutdown());
    }

    @Test public void preloadFailureLetsEntrarContinueHome() throws Exception {
        host.launch();
        host.type("Endereço do painel", host.panel);
        host.type("Usuário", "demo");
        host.type("Senha", "demo123");
        // performClick is called directly so the wait below starts as soon as the screen turns to
        // loading.
        host.find("Entrar").performClick();
        // The panel goes away once the sign-in answer is in, before the preload starts.
        host.until(() -> "loading".equals(host.activity.screen));
        host.close();
        host.until(() -> host.shows("Não foi possível baixar tudo"));
        assertEquals("loading", host.activity.screen);
        // From the failed preload, Entrar goes straight to home without retrying.
        host.click("Entrar");
        assertEquals("home", host.activity.screen);
    }
}
