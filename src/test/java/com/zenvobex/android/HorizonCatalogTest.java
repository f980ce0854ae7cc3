package com.zenvobex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Movies and series: folders, search, favorites, details, playback and continue watching. */
@RunWith(RobolectricTestRunner.class)
public class HorizonCatalogTest {
    private final HorizonHost host;

    public HorizonCatalogTest() throws Exception {
        host = new HorizonHost();
    }

    @After public void stop() {
        host.close();
    }

    /**
     * Joins the titles of the rows the activity currently holds, each followed by a semicolon, so
     * four rows give four semicolons and no rows give the empty string.
     */
    private String titles() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < host.activity.currentRows.length(); i++)
            out.append(HorizonProtocol.title(host.activity.currentRows.optJSONObject(i))).append(';');
        return out.toString();
    }

    @Test public void folderSearchAndFavorites() throws Exception {
        host.launch().signIn("demo", "demo123");
        host.click("Filmes");
        assertEquals("catalog", host.activity.screen);
        // The folder label carries its item count; the wait checks both the data rows and the
        // grid's child views, since the grid is filled from the rows.
        host.click("Filmes de Ação (4)");
        host.until(() -> host.activity.currentRows.length() == 4 && host.activity.catalogGrid.getChildCount() == 4);
        assertEquals("Missão Resgate;Fuga em Alta Velocidade;Operação Trovão;Alvo Duplo;", titles());
        // The lowercase, unaccented query still finds the capitalised, accented title.
        host.type("Buscar", "trovao");
        host.until(() -> titles().equals("Operação Trovão;"));

        host.type("Buscar", "");
        // Clearing the query widens the list to seven rows, more than the folder's four.
        host.until(() -> host.activity.currentRows.length() == 7);
        // A long press toggles the favorite, so the same long press further down removes it again.
        host.click("Férias em Família", true);
        host.click("Favoritos");
        host.until(() -> host.shows("Comédia"));
        assertEquals("Férias em Família;", titles());
        host.click("Férias em Família", true);
        assertEquals("", titles());
        // After the removal the stored movie favorites are an empty JSON array, not a missing key.
        assertEquals("[]", host.activity.prefs.getString("favorites_movie", ""));
    }

    @Test public void movieDetailsPlayAndContinueWatching() throws Exception {
        host.launch().signIn("demo", "demo123");
        host.click("Filmes");
        host.until(() -> host.activity.catalogGrid.getChildCount() > 0);
        host.click("Missão Resgate");
        host.until(() -> host.shows("Uma noite de resgate impossível.\nNota: 7.1\nDuração: 112 min"));
        // The player is started with a pending address instead of a stream URL and has to resolve
        // the real stream itself.
        host.click("Assistir");
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("rfc:pending", started.intent.getStringExtra("extra_primary_url"));

        // A stream the panel does not have never starts, so continue watching stays empty.
        Intent gone = new Intent(started.intent).putExtra("extra_primary_url", host.panel + "/stream/movie/299.mp4")
                .putExtra("extra_rfc_resolving", false);
        // The player is built from the altered intent, with the resolving flag false, so it opens
        // the unknown stream directly and ends up showing the error code.
        HorizonReferenceVodActivity missing = Robolectric.buildActivity(HorizonReferenceVodActivity.class, gone).setup().get();
        host.until(() -> HorizonHost.shows(missing.getWindow().getDecorView(), "Código 2004"));
        missing.finish();
        // The activity can update its history only after it receives the player's result; here
        // nothing is recorded.
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(missing).getResultIntent());
        assertEquals("[]", host.activity.prefs.getString("continue_history", "[]"));

        host.click("Missão Resgate");
        host.click("Assistir");
        started = shadowOf(host.activity).getNextStartedActivityForResult();
        HorizonReferenceVodActivity player = Robolectric.buildActivity(HorizonReferenceVodActivity.class, started.intent).setup().get();
        // The player rewrites its own intent's primary URL once it has resolved the pending
        // address, so polling for the http prefix waits for that step.
        host.until(() -> player.getIntent().getStringExtra("extra_primary_url").startsWith("http"));
        assertEquals(host.panel + "/stream/movie/201.mp4", player.getIntent().getStringExtra("extra_primary_url"));
        host.until(() -> !HorizonHost.shows(player.getWindow().getDecorView(), "Carregando…"));
        player.finish();
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        // The entry at index 0 is the movie just played, and going back to home shows it under the
        // continue watching row.
        JSONArray history = new JSONArray(host.activity.prefs.getString("continue_history", "[]"));
        assertEquals("Missão Resgate", HorizonProtocol.title(history.getJSONObject(0)));
        host.back();
        assertTrue(host.shows("Continuar assistindo"));
        assertTrue(host.shows("Missão Resgate"));
    }

    @Test public void nextEpisodeIsChained() throws Exception {
        host.launch().signIn("demo", "demo123");
        host.click("Séries");
        host.until(() -> host.activity.catalogGrid.getChildCount() > 0);
        host.click("Laços de Sangue");
        host.until(() -> host.shows("Temporada 2"));
        // Episode rows show season and episode code before the title, and the started player is
        // told that a following episode exists.
        host.click("T2 - E1  Retorno");
        ShadowActivity.IntentForResult first = shadowOf(host.activity).getNextStartedActivityForResult();
        assertTrue(first.intent.getBooleanExtra("extra_rfc_has_next", false));
        // A result carrying the next flag makes the activity start the following episode on its
        // own, without another click.
        shadowOf(host.activity).receiveResult(first.intent, Activity.RESULT_OK, new Intent().putExtra("extra_rfc_next", true));
        Intent next = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertTrue(next.getStringExtra("extra_rfc_display_title"), next.getStringExtra("extra_rfc_display_title").contains("Despedida"));
        assertTrue(next.getBooleanExtra("extra_rfc_episode", false));
        // Without episode_num the card falls back to the episode's place in its season.
        JSONObject watched = new JSONArray(host.activity.prefs.getString("continue_history", "[]")).getJSONObject(0);
        watched.remove("episode_num");
        assertEquals("T2 - E1", HorizonResumeCard.episodeCode(watched));
    }
}
