/*
 * Runs the whole app from one activity. A login posts credentials to a panel and stores the token,
 * panel address and optional direct-provider settings in preferences. A preload then downloads the
 * live, movie and series catalogs into files, and home leads to the live TV, catalog, sports and
 * settings screens. Each screen is rebuilt in code by page(), which raises generation so that
 * replies meant for an older screen are dropped; preloadEpoch does the same for downloads and is
 * raised on sign-out. Background work goes through run(), whose Reply is posted to the main
 * thread, and catalog files are committed under catalogCommitLock, which the preload, the
 * background update and sign-out share.
 */
package com.zenvobex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher and main screen: login, first-start preload, home and its sections (live TV, movies,
 * series, sports, settings), all built in code.
 */
public class HorizonActivity extends Activity {
    /** Work done off the main thread; its result is handed to a Reply on main. */
    interface Work { JSONObject run() throws Exception; }
    /**
     * Receives whatever a Work returned, or a {"success": false, "message": ...} object built from
     * the exception it threw.
     */
    interface Reply { void done(JSONObject response); }

    /**
     * KINDS, FOLDERS and LISTS are indexed by the same stage number: 0 is live, 1 is movies and 2
     * is series. download() and startUpdates() rely on that order, and catalogFile() names each
     * file after KINDS.
     */
    static final String[] KINDS = {"live", "movie", "series"};
    static final String[] FOLDERS = {"live-categories.php", "vod-categories.php", "series-categories.php"};
    static final String[] LISTS = {"live-streams.php", "vod-movies.php", "series-list.php"};
    /**
     * PLAY is the request code that onActivityResult matches against. PAGE is how many rows one
     * catalog read returns, so a full page of 48 means more may follow. COLUMNS sets the grid
     * width and also the distance from the end at which the next page is fetched.
     */
    static final int PLAY = 4101, PAGE = 48, COLUMNS = 5;

    /**
     * Every Reply and every progress or result update from a pool thread is posted through this
     * handler. onDestroy clears its queue.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;
    /**
     * Compared against in replies and key handling so that late results only touch the screen they
     * were started for. It is volatile because pool threads read it.
     */
    volatile String screen = "login";
    GridView catalogGrid;
    JSONArray currentRows;
    /**
     * generation rises on every page() and on every folder, search or favorites load, and replies
     * compare it with the value they captured. preloadEpoch rises on each preload and on sign-out,
     * which cancels in-flight downloads and updates. selectionSerial is passed to the live play
     * and EPG replies for the same purpose.
     */
    volatile int generation, preloadEpoch, selectionSerial;
    /**
     * Read by pool threads through auth(), and compared with a captured session to drop replies
     * after a sign-out or a new login.
     */
    volatile String token = "";
    /**
     * Held while a download renames its .part file into place, while an update merges, and while
     * sign-out deletes catalog files. Inside it the epoch is checked again, so a signed-out
     * session cannot write files after they are deleted.
     */
    final Object catalogCommitLock = new Object();
    VideoView mini;
    TextView epg;
    JSONObject selected;
    boolean liveExpanded;
    String livePlayingId;
    /**
     * sportsVisible is true only while the sports page is shown, and gates the timed refresh.
     * sportsWarming is set whenever a sports load is queued, and stops a second one from being
     * started on top of it.
     */
    volatile boolean sportsVisible, sportsWarming;
    /**
     * The last agenda prepared in memory, paired with the token in sportsReadySession. showSports
     * uses it only when that session matches the current token and otherwise falls back to the
     * saved file.
     */
    volatile JSONObject sportsReady;
    volatile String sportsReadySession;
    TextView status;

    /**
     * net serves login, home, folder reads and live requests concurrently. images is limited to
     * three parallel artwork downloads. preload runs one catalog download at a time, so the
     * first-start preload and a late catalog fetch from openFolder never overlap.
     */
    final ExecutorService net = Executors.newCachedThreadPool();
    final ExecutorService images = Executors.newFixedThreadPool(3);
    final ExecutorService preload = Executors.newSingleThreadExecutor();
    /**
     * updates, sportsWork, sportsImages, searchWork and metadataWork are single-threaded, so the
     * jobs on each run in submission order. For example, a search index is built at most once per
     * kind before later queries use it.
     */
    final ExecutorService updates = Executors.newSingleThreadExecutor();
    final ExecutorService sportsWork = Executors.newSingleThreadExecutor();
    final ExecutorService sportsImages = Executors.newSingleThreadExecutor();
    final ExecutorService searchWork = Executors.newSingleThreadExecutor();
    final ExecutorService metadataWork = Executors.newSingleThreadExecutor();

    final HorizonExpiryNotice expiryNotice = new HorizonExpiryNotice();
    /**
     * When non-null, GET paths the provider handles bypass the panel, and artwork and logo URLs
     * are resolved against provider.base instead of panel. It is rebuilt from the "direct"
     * preference by openSession().
     */
    HorizonDirectProvider provider;
    String panel = "";

    /**
     * LruCache counts entries here because sizeOf is not overridden, so up to 96 bitmaps are kept,
     * keyed by their resolved URL. It is touched only on the main thread.
     */
    private final LruCache<String, Bitmap> artwork = new LruCache<String, Bitmap>(96);
    /**
     * Sports badge bitmaps keyed by image URL. They are filled from the sportsImages thread and
     * read by renderSports on main, hence the concurrent map.
     */
    private final Map<String, Bitmap> sportsBitmaps = new ConcurrentHashMap<String, Bitmap>();
    /**
     * One search index per kind, built lazily by search() from the catalog file. startUpdates
     * drops an entry after replacing that catalog, and signOut drops all of them, so the next
     * search rebuilds from the new file.
     */
    private final Map<String, HorizonProtocol.NameIndex> nameIndex =
            new ConcurrentHashMap<String, HorizonProtocol.NameIndex>();
    private final CardAdapter cards = new CardAdapter();
    /**
     * Maps item ids to folder titles for the favorites view. showCatalog replaces the map with an
     * empty one, and favoriteFolder fills it once its background matching finishes.
     */
    private Map<String, String> favoriteLabels = new HashMap<String, String>();
    private String catalogKind = "movie", catalogFolder = "";
    /**
     * catalogMore says whether the last read filled a whole page. catalogLoading keeps scroll and
     * key events from starting a second loadMore while one is running.
     */
    private boolean catalogMore, catalogLoading;
    private LinearLayout homeRow, sportsList, liveSide;
    private View liveFolders;
    private ListView channelList;
    private JSONArray liveChannels = new JSONArray();
    private String liveFolder = "";
    private HorizonConnectionProbe probe;
    /**
     * playing is a copy of the item last sent to the player, tagged with _kind and _progress_key,
     * and is written to history on return. playingFrom is the grid item to refocus afterwards, and
     * is null when playback started from continue watching.
     */
    private JSONObject playing, playingFrom;
    private JSONArray playingEpisodes;
    private int playingIndex;

    /**
     * Posted by scheduleSports. When it fires it reloads the agenda, but only if the sports page
     * is still shown and no load is already running, starting from the current ready agenda.
     */
    private final Runnable sportsRefresh = new Runnable() {
        @Override public void run() {
            if (sportsVisible && !sportsWarming) startSports(sportsReady);
        }
    };

    /**
     * A stored token skips login. openSession() can still fail on a bad "direct" setting, in which
     * case it has already shown the login page and nothing else is started.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("rfc_horizon", MODE_PRIVATE);
        // Runs before the token is read, so the restored network settings are in place before any
        // request this start makes.
        HorizonDnsUi.restore(this);
        token = prefs.getString("token", "");
        if (token.length() == 0) {
            showLogin("");
        } else if (openSession()) {
            // A later start goes home at once and refreshes the catalogs in the background.
            startSports(savedSports());
            // With a stored session the catalog files from a previous run are shown straight away.
            // startUpdates then recrawls them in the background, rather than running the blocking
            // preload used after a fresh login.
            showHome();
            startUpdates();
        }
    }

    /**
     * Used for every query value, including the token in auth(), so spaces and '&' in titles or
     * ids cannot break the query string.
     */
    String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /** The first value that is neither empty nor the text "null", or "". */
    String value(JSONObject item, String... keys) {
        // Keys are tried in order. For {"id": "", "stream_id": "77"} with keys "id" and
        // "stream_id", the empty id is skipped and "77" is returned. A literal "null" string
        // counts as missing, as it does when a server writes null as text.
        for (String key : keys) {
            String value = item.optString(key, "");
            if (value.length() > 0 && !value.equals("null")) return value;
        }
        return "";
    }

    String title(JSONObject item) {
        return HorizonProtocol.title(item);
    }

    JSONArray rows(JSONObject body) {
        return HorizonProtocol.rows(body);
    }

    /**
     * A null response or one without a true "success" counts as failure, so replies test this
     * before reading rows.
     */
    boolean ok(JSONObject response) {
        return response != null && response.optBoolean("success", false);
    }

    String auth(String path) throws Exception {
        // Appends the session token with the right separator. "home.php" becomes
        // "home.php?token=…", and "tmdb.php?type=tv" becomes "tmdb.php?type=tv&token=…".
        return path + (path.indexOf('?') < 0 ? "?" : "&") + "token=" + encode(token);
    }

    /** Paths the direct provider handles go to it; the rest, and every POST, go to the panel. */
    JSONObject request(String path, JSONObject body, boolean post) throws Exception {
        // A POST body is sent only when post is true, so a GET with a body object passes null on
        // to http().
        if (!post && provider != null && provider.handles(path)) return provider.call(path);
        return http(panel + "/" + path, post ? body : null, "", 20000);
    }

    /**
     * The sports agenda always goes to the panel, never to the provider, and uses a shorter 10
     * second timeout than the 20 seconds of request().
     */
    JSONObject requestSports(String path) throws Exception {
        return http(panel + "/" + path, null, "", 10000);
    }

    /**
     * The same timeout is used for connecting and for each read. An Authorization header is added
     * only when a non-empty bearer is given, which happens only on the direct-provider transport.
     */
    private HttpURLConnection connect(String url, String bearer, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        if (bearer != null && bearer.length() > 0) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        return connection;
    }

    /**
     * For streamed bodies such as catalog pages and images. Unlike http() it does not read the
     * error body: any status of 400 or above becomes an IOException carrying the code.
     */
    private InputStream open(String url, int timeout) throws IOException {
        HttpURLConnection connection = connect(url, "", timeout);
        if (connection.getResponseCode() >= 400) {
            connection.disconnect();
            throw new IOException("Servidor respondeu HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    /** JSON over HTTP; a bare array answer comes back as {"items": [...]}. */
    JSONObject http(String url, JSONObject body, String bearer, int timeout) throws Exception {
        // Error bodies (status 400 and up) are still parsed, because the panel reports failures as
        // JSON with success false and a message, and callers show that message through message().
        HttpURLConnection connection = connect(url, bearer, timeout);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream output = connection.getOutputStream();
                try { output.write(body.toString().getBytes("UTF-8")); } finally { output.close(); }
            }
            int code = connection.getResponseCode();
            // getErrorStream can return null when the error response has no body, which is why
            // null is checked on the next line.
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) throw new IOException("Servidor respondeu HTTP " + code);
            String text = readAll(input).trim();
            // A top-level array is wrapped under "items" so callers can treat every answer as an
            // object and read its rows the same way.
            if (text.startsWith("[")) return new JSONObject().put("items", new JSONArray(text));
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("Resposta inválida do servidor (HTTP " + code + ")");
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Runs work on the given pool and posts the outcome to main. Any exception becomes a failed
     * response object, so the Reply is called exactly once and must check ok() itself.
     */
    void run(ExecutorService pool, final Work work, final Reply reply) {
        pool.execute(new Runnable() { @Override public void run() {
            JSONObject result;
            try {
                result = work.run();
            } catch (Exception e) {
                result = new JSONObject();
                try {
                    // A null exception message is replaced with the generic "Falha de conexão"
                    // text, so the status line never shows "null".
                    result.put("success", false).put("message", e.getMessage() == null
                            ? "Falha de conexão" : e.getMessage());
                } catch (JSONException ignored) {}
            }
            final JSONObject response = result;
            main.post(new Runnable() { @Override public void run() { reply.done(response); } });
        } });
    }

    /**
     * Prefers the server's "message" over "error", and uses the fallback when both are empty or
     * the text "null".
     */
    private String message(JSONObject response, String fallback) {
        String text = value(response, "message", "error");
        return text.length() == 0 ? fallback : text;
    }

    /**
     * Reloads token, panel and the optional direct-provider config from preferences. The
     * provider's Transport sends its GETs through http() with the provider's bearer token and a 20
     * second timeout. A config that fails to parse or to build a provider sends the user to login
     * with the error text and returns false.
     */
    private boolean openSession() {
        token = prefs.getString("token", "");
        panel = prefs.getString("panel", "");
        provider = null;
        String direct = prefs.getString("direct", "");
        try {
            if (direct.length() > 0) provider = new HorizonDirectProvider(new JSONObject(direct),
                    new HorizonDirectProvider.Transport() {
                        @Override public JSONObject get(String url, String bearer) throws Exception {
                            return http(url, null, bearer, 20000);
                        }
                    });
            return true;
        } catch (Exception e) {
            showLogin(e.getMessage());
            return false;
        }
    }

    /**
     * Converts dp to pixels with rounding. For example, 8 dp at density 2.0 gives 16.5, which
     * truncates to 16 px, and at density 1.5 it gives 12.5, which truncates to 12.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * A fresh drawable per call, because buttons swap backgrounds on focus and a shared instance
     * would recolor every button at once.
     */
    private GradientDrawable frame(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(8));
        shape.setStroke(dp(1), 0xff42516a);
        return shape;
    }

    /**
     * Leaving a screen starts here. The catalog scroll position is saved while the old views still
     * exist, the live player is released, and any running connection probe is cancelled. Then
     * screen and sportsVisible change, generation is raised, and a new root replaces the content
     * view.
     */
    private LinearLayout page(String name) {
        if ("catalog".equals(screen)) HorizonFolderPosition.capture(this);
        if ("live".equals(screen)) releaseMini();
        if (probe != null) probe.cancel();
        probe = null;
        screen = name;
        sportsVisible = "sports".equals(name);
        if (!sportsVisible) main.removeCallbacks(sportsRefresh);
        // Raising generation makes every pending Reply that captured an older serial return
        // without touching the new views.
        generation++;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(16), dp(24), dp(16));
        root.setBackgroundColor(0xff0b1220);
        // status is recreated for every page and is not attached here. Each page builder adds it
        // to its own layout, so it must be created before any code calls status.setText.
        status = text(null, "", 14);
        status.setTextColor(0xffb8c4d8);
        setContentView(root);
        return root;
    }

    private TextView text(ViewGroup parent, String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(0xffffffff);
        view.setTextSize(size);
        if (parent != null) parent.addView(view);
        return view;
    }

    private Button button(ViewGroup parent, String label, View.OnClickListener action) {
        final Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(0xffffffff);
        view.setBackgroundDrawable(frame(0xff121a29));
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean focused) {
                v.setBackgroundDrawable(frame(focused ? 0xff203554 : 0xff121a29));
            }
        });
        view.setOnClickListener(action);
        if (parent != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            parent.addView(view, params);
        }
        return view;
    }

    private LinearLayout row(ViewGroup parent) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (parent != null) parent.addView(row);
        return row;
    }

    private EditText field(ViewGroup parent, CharSequence hint, String value) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setText(value);
        view.setSingleLine(true);
        view.setTextColor(0xffffffff);
        view.setHintTextColor(0xff8090a8);
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * The panel address is pre-filled from preferences, and user and password start empty. The
     * button passes trimmed user and address, but the password untrimmed.
     */
    private void showLogin(String note) {
        LinearLayout root = page("login");
        text(root, "Acesso ao painel", 26);
        final EditText address = field(root, "Endereço do painel", prefs.getString("panel", ""));
        final EditText user = field(root, "Usuário", "");
        final EditText password = field(root, "Senha", "");
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        String device;
        // The device code is derived from ANDROID_ID through HorizonProtocol. If that throws, an
        // empty code is shown and sent with the login.
        try {
            device = HorizonProtocol.deviceUid(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            device = "";
        }
        final String code = device;
        text(root, "Código do aparelho: " + code, 14);
        button(root, "Entrar", new View.OnClickListener() { @Override public void onClick(View v) {
            login(address.getText().toString().trim(), user.getText().toString().trim(),
                    password.getText().toString(), code);
        } });
        root.addView(status);
        status.setText(note);
    }

    private void login(String address, String user, String password, String device) {
        // All three fields are required before any request is made, and the device code may be
        // empty.
        if (address.length() == 0 || user.length() == 0 || password.length() == 0) {
            status.setText("Preencha o endereço do painel, o usuário e a senha.");
            return;
        }
        panel = address.replaceAll("/+$", "");
        // Clears any provider from an earlier session. A login POST goes to the panel anyway, but
        // this stops a stale provider from serving requests before openSession rebuilds it.
        provider = null;
        final JSONObject body = new JSONObject();
        try {
            body.put("username", user).put("password", password).put("device", device);
        } catch (JSONException ignored) {}
        status.setText("Entrando…");
        run(net, new Work() { @Override public JSONObject run() throws Exception {
            return request("login.php", body, true);
        } }, new Reply() { @Override public void done(JSONObject response) {
            // A reply that arrives after the user has left the login page is ignored.
            if (!"login".equals(screen)) return;
            if (!HorizonProtocol.hasLoginSession(response)) {
                status.setText(message(response, "Não foi possível entrar."));
                return;
            }
            JSONObject direct = response.optJSONObject("direct");
            // Token, panel and direct config are saved before openSession(), because openSession
            // reads them back from preferences. A missing "direct" object is stored as an empty
            // string, which means no provider.
            prefs.edit().putString("token", response.optString("token")).putString("panel", panel)
                    .putString("direct", direct == null ? "" : direct.toString()).apply();
            // After a fresh login the preload runs first instead of going straight home, so the
            // catalog files exist before the sections open.
            if (openSession()) startPreload();
        } });
    }

    private void signOut() {
        // Raising the epoch first makes a running download or update fail its next epoch check.
        // Taking the commit lock below then waits for any commit in progress, so the files deleted
        // next cannot be recreated by the old session.
        preloadEpoch++;
        synchronized (catalogCommitLock) {
            token = "";
            provider = null;
            sportsReady = null;
            sportsReadySession = null;
            prefs.edit().remove("token").remove("direct").apply();
            // Deletes every file starting with catalog_ or sports_, which covers each catalog, its
            // .folders list, any .part, .crawl or .merged leftovers, and saved sports agendas.
            File[] files = getFilesDir().listFiles();
            if (files != null) for (File file : files) {
                if (file.getName().startsWith("catalog_") || file.getName().startsWith("sports_")) file.delete();
            }
        }
        nameIndex.clear();
        HorizonChannelCache.reset(this);
        expiryNotice.reset();
        showLogin("Sessão encerrada.");
    }

    /**
     * For example, kind "movie" gives catalog_movie.json in the app's files directory.
     */
    File catalogFile(String kind) {
        return new File(getFilesDir(), "catalog_" + kind + ".json");
    }

    /**
     * Sits beside the catalog with ".folders" added, for example catalog_live.json.folders, and
     * holds the folder list with per-folder counts.
     */
    private static File foldersFile(File catalog) {
        return new File(catalog.getPath() + ".folders");
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    private static String readAll(InputStream input) throws IOException {
        // Reads until read() returns no more bytes, decodes everything as UTF-8, and closes the
        // input even when reading fails.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
            return bytes.toString("UTF-8");
        } finally { input.close(); }
    }

    /**
     * A missing or unreadable folders file gives an empty list, so a section then shows only its
     * fixed buttons.
     */
    private JSONArray readFolders(File catalog) {
        try {
            return new JSONArray(readAll(new java.io.FileInputStream(foldersFile(catalog))));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Progress from the download thread reaches the loading UI only if its epoch is still current,
     * so a cancelled preload cannot overwrite a newer one.
     */
    private void postStage(final HorizonLoadingUi loading, final int stage, final String detail, final int epoch) {
        main.post(new Runnable() { @Override public void run() {
            if (epoch == preloadEpoch) loading.stage(stage, detail);
        } });
    }

    /**
     * Downloads one catalog folder by folder into target (with its block index when indexed) and
     * writes its folders, with item counts, beside it. Returns the number of items.
     */
    int download(int stage, File target, boolean indexed, HorizonLoadingUi loading, int epoch,
                 HorizonCatalogCache.Preview preview) throws Exception {
        // The folder list is fetched first. Each folder's items are then streamed into a .part
        // file, folder counts are added from the writer, and under the commit lock the .part file
        // replaces target. The index is published and the folder list saved beside the catalog. A
        // failed or cancelled run leaves the previous target in place.
        JSONObject answer = request(auth(FOLDERS[stage]), null, false);
        if (!ok(answer)) throw new IOException(message(answer, "O painel não retornou as pastas"));
        JSONArray folders = rows(answer);
        File part = new File(target.getPath() + ".part");
        // Only an indexed writer is given target as well, which publishIndex later uses.
        // Background crawls pass indexed false because their output is merged rather than read
        // directly.
        HorizonCatalogCache.Writer writer = indexed
                ? new HorizonCatalogCache.Writer(part, target) : new HorizonCatalogCache.Writer(part);
        writer.preview = preview;
        try {
            for (int index = 0; index < folders.length(); index++) {
                // Checked once per folder, so cancelling stops the crawl after the folder in
                // progress.
                if (epoch != preloadEpoch) throw new IOException("Carga cancelada");
                // The folder id comes from category_id or id. For stage 1 and folder 12 this gives
                // "vod-movies.php?category_id=12".
                String list = LISTS[stage] + "?category_id=" + encode(value(folders.optJSONObject(index), "category_id", "id"));
                // A direct provider returns a folder in one response, with no paging, through its
                // own catalog URL. The panel branch below pages with auth().
                if (provider != null) {
                    InputStream input = open(provider.catalogUrl(list), 30000);
                    try { HorizonCatalogCache.copyProviderResponse(input, writer, provider, LISTS[stage]); }
                    finally { input.close(); }
                } else {
                    long last = 0;
                    for (int page = 1; ; page++) {
                        HorizonCatalogCache.Page got;
                        InputStream input = open(panel + "/" + auth(list + "&page=" + page), 30000);
                        try { got = HorizonCatalogCache.copyResponse(input, writer); } finally { input.close(); }
                        // A page that repeats the previous one ends the folder, so a panel that
                        // ignores page cannot loop forever.
                        if (!got.more || got.size == 0 || page > 1 && got.fingerprint == last) break;
                        last = got.fingerprint;
                    }
                }
                if (loading != null) postStage(loading, stage, "pasta " + (index + 1) + " de " + folders.length(), epoch);
            }
        } finally { writer.close(); }
        // Each folder gets the number of items the writer saw for its id, or 0 when none were
        // written. The catalog screen shows this as "Name (count)".
        for (int index = 0; index < folders.length(); index++) {
            JSONObject folder = folders.optJSONObject(index);
            if (folder == null) continue;
            Integer count = writer.counts.get(value(folder, "category_id", "id"));
            folder.put("count", count == null ? 0 : count);
        }
        // The epoch is rechecked under the lock, so a sign-out that started after the crawl
        // finished cannot be overtaken by this commit.
        synchronized (catalogCommitLock) {
            if (epoch != preloadEpoch) throw new IOException("Carga cancelada");
            if (!part.renameTo(target)) throw new IOException("Falha ao salvar o catálogo");
            writer.publishIndex(target);
            FileOutputStream output = new FileOutputStream(foldersFile(target));
            try { output.write(folders.toString().getBytes("UTF-8")); } finally { output.close(); }
        }
        return writer.total;
    }

    private void startPreload() {
        // Raising the epoch cancels any older preload or update still running, and every stage
        // update and result below checks this value.
        final int epoch = ++preloadEpoch;
        LinearLayout root = page("loading");
        text(root, "Preparando TV ao vivo, filmes e séries", 22);
        final HorizonLoadingUi loading = new HorizonLoadingUi(this, root);
        final TextView[] stages = new TextView[3];
        for (int stage = 0; stage < 3; stage++) stages[stage] = text(root, "", 15);
        loading.bind(button(root, "Entrar", new View.OnClickListener() {
            @Override public void onClick(View v) { loading.run(); }
        }));
        root.addView(status);
        final String[] names = {"TV ao vivo", "Filmes", "Séries"};
        // Sports loading starts next to the catalog preload, with no previous agenda because the
        // session is new.
        startSports(null);
        // The three stages run in order on the single preload thread. Each posts a "Concluído"
        // line with its item count once its file is committed.
        preload.execute(new Runnable() { @Override public void run() {
            try {
                for (int stage = 0; stage < 3; stage++) {
                    final int current = stage;
                    final int count = download(stage, catalogFile(KINDS[stage]), true, loading, epoch, null);
                    main.post(new Runnable() { @Override public void run() {
                        if (epoch != preloadEpoch) return;
                        loading.stage(current, "Concluído");
                        stages[current].setText(names[current] + ": " + count + " itens");
                    } });
                }
                main.post(new Runnable() { @Override public void run() {
                    // The preload goes home only if it is still current and the loading page is
                    // still shown. A user who left with Entrar is not moved again.
                    if (epoch != preloadEpoch || !"loading".equals(screen)) return;
                    loading.complete();
                    showHome();
                } });
            } catch (final Exception e) {
                main.post(new Runnable() { @Override public void run() {
                    // On failure the loading UI is marked failed, but the files already committed
                    // remain. The Entrar button bound above still leads on with whatever was
                    // loaded.
                    if (epoch != preloadEpoch || !"loading".equals(screen)) return;
                    loading.fail();
                    status.setText("Não foi possível baixar tudo: " + e.getMessage()
                            + ". Use Entrar para continuar com o que já foi carregado.");
                } });
            }
        } });
    }

    /**
     * Goes home only from the loading page, so a late call after leaving it does nothing.
     */
    void loadingContinue() {
        if ("loading".equals(screen)) showHome();
    }

    /** Counts the live ids of crawl that previous does not hold. */
    private int newIds(File previous, File crawl) throws Exception {
        // Two passes over the files: every id of previous goes into a set, then each crawl item
        // whose id or stream_id is not in that set is counted. An item with neither key
        // contributes "" to both sides.
        final HashSet<String> known = new HashSet<String>();
        final int[] fresh = {0};
        HorizonCatalogCache.visit(previous, new HorizonCatalogCache.Visitor() {
            @Override public void item(JSONObject item) { known.add(value(item, "id", "stream_id")); }
        });
        HorizonCatalogCache.visit(crawl, new HorizonCatalogCache.Visitor() {
            @Override public void item(JSONObject item) { if (!known.contains(value(item, "id", "stream_id"))) fresh[0]++; }
        });
        return fresh[0];
    }

    /** A fresh crawl of every catalog, merged into the stored ones; the user is told how many items are new. */
    private void startUpdates() {
        // The current epoch is captured without raising it, so a later preload or sign-out cancels
        // this update, but starting the update cancels nothing.
        final int epoch = preloadEpoch;
        updates.execute(new Runnable() { @Override public void run() {
            try {
                int added = 0;
                for (int stage = 0; stage < 3; stage++) {
                    File target = catalogFile(KINDS[stage]);
                    File crawl = new File(target.getPath() + ".crawl");
                    // A full crawl into a .crawl file, not indexed, with no progress UI.
                    download(stage, crawl, false, null, epoch, null);
                    synchronized (catalogCommitLock) {
                        if (epoch != preloadEpoch) return;
                        File merged = new File(target.getPath() + ".merged");
                        // Live channels are replaced wholesale by the fresh crawl and only new ids
                        // are counted. Movies and series keep their stored items, and only items
                        // the crawl adds are appended.
                        if (stage == 0) {
                            added += newIds(target, crawl);
                            HorizonCatalogCache.liveSnapshot(crawl, merged);
                        } else {
                            added += HorizonCatalogCache.appendNew(target, crawl, merged).added;
                        }
                        // The merged file replaces the catalog, and the crawl's folder list
                        // replaces the stored one. Either rename failing aborts the remaining
                        // stages.
                        if (!merged.renameTo(target) || !foldersFile(crawl).renameTo(foldersFile(target)))
                            throw new IOException("Falha ao salvar o catálogo");
                        crawl.delete();
                        // The search index for this kind is dropped, so the next search rebuilds
                        // it from the new file.
                        nameIndex.remove(KINDS[stage]);
                    }
                }
                final int count = added;
                main.post(new Runnable() { @Override public void run() {
                    if (epoch != preloadEpoch) return;
                    String note = "Catálogo atualizado: " + count + (count == 1 ? " item novo." : " itens novos.");
                    Toast.makeText(HorizonActivity.this, note, Toast.LENGTH_LONG).show();
                    if ("home".equals(screen)) status.setText(note);
                } });
            } catch (Exception e) {
                // An update failure is only logged, because the user keeps working with the stored
                // catalogs.
                Log.w("Horizon", "Atualização do catálogo falhou", e);
            }
        } });
    }

    void showHome() {
        LinearLayout root = page("home");
        text(root, "Horizon", 28);
        homeRow = row(root);
        String[][] sections = {{"TV ao vivo", "live"}, {"Filmes", "movie"}, {"Séries", "series"}, {"Esportes", "sports"}};
        for (final String[] section : sections) {
            button(homeRow, section[0], new View.OnClickListener() { @Override public void onClick(View v) {
                // The chosen section is recorded through HorizonNavigation before the section
                // opens.
                HorizonNavigation.remember(HorizonActivity.this, section[1]);
                if ("live".equals(section[1])) showLive();
                else if ("sports".equals(section[1])) showSports();
                else showCatalog(section[1]);
            } });
        }
        Button gear = button(homeRow, "⚙", new View.OnClickListener() {
            @Override public void onClick(View v) { showSettings(); }
        });
        HorizonFlowUi.gear(gear);
        gear.setContentDescription("Configurações");
        // The gear button is given a fixed 56 dp width, so this must come after button() has set
        // its layout params.
        gear.getLayoutParams().width = dp(56);
        button(homeRow, "Sair", new View.OnClickListener() {
            @Override public void onClick(View v) { HorizonNavigation.exit(HorizonActivity.this); }
        });
        final TextView expiry = text(root, "Validade: carregando…", 15);
        continueRow(root);
        root.addView(status);
        HorizonNavigation.home(this, homeRow);
        // The token at the time of the request. A reply is used only if the home page is still
        // shown and the session has not changed.
        final String session = token;
        run(net, new Work() { @Override public JSONObject run() throws Exception {
            return request(auth("home.php"), null, false);
        } }, new Reply() { @Override public void done(JSONObject response) {
            if (!"home".equals(screen) || !session.equals(token)) return;
            if (!ok(response)) {
                expiry.setText("Validade: " + message(response, "indisponível"));
                return;
            }
            // The expiry text derived from the response is shown and also handed to expiryNotice
            // along with the session.
            String text = HorizonExpiry.from(response);
            expiry.setText("Validade: " + text);
            expiryNotice.show(HorizonActivity.this, session, text);
        } });
    }

    private JSONArray history() {
        try {
            // Continue-watching entries are stored as a JSON array string. A damaged value is
            // treated as empty history.
            return new JSONArray(prefs.getString("continue_history", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Progress, duration and watched state are read from preferences under the entry's
     * _progress_key, prefixed "duration_" and "watched_" for the latter two. Only series entries
     * are passed on as the episode source.
     */
    private void resumeCard(LinearLayout card, Button template, JSONObject entry) {
        String key = entry.optString("_progress_key");
        HorizonResumeCard.addSampleTitle(card, template, title(entry));
        HorizonResumeCard.render(card, prefs.getLong(key, 0), prefs.getLong("duration_" + key, 0),
                "series".equals(entry.optString("_kind")) ? entry : null, prefs.getBoolean("watched_" + key, false));
    }

    private void continueRow(LinearLayout root) {
        final JSONArray history = history();
        // With no history the whole row, including its heading, is left out.
        if (history.length() == 0) return;
        text(root, "Continuar assistindo", 18);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        LinearLayout row = row(null);
        scroll.addView(row);
        root.addView(scroll);
        LinearLayout box = new LinearLayout(this);
        box.setBackgroundDrawable(frame(0xff121a29));
        final Button template = new Button(this);
        template.setTextSize(13);
        template.setAllCaps(false);
        box.addView(template);
        // At most the first ten history entries become cards.
        final int count = Math.min(history.length(), 10);
        // Samples lets HorizonResumeCard build a throwaway copy of any card's last child, from the
        // same entry and a given button, when it needs one.
        HorizonResumeCard.Samples samples = new HorizonResumeCard.Samples() {
            @Override public int getCount() { return count; }
            @Override public View sample(int index, Button source) {
                LinearLayout card = new LinearLayout(HorizonActivity.this);
                resumeCard(card, source, history.optJSONObject(index));
                return card.getChildAt(card.getChildCount() - 1);
            }
        };
        for (int index = 0; index < count; index++) {
            final JSONObject entry = history.optJSONObject(index);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            resumeCard(card, template, entry);
            HorizonResumeCard.bind(card, samples, row);
            // The clickable title is the first child of the card's last child, the part resumeCard
            // added.
            View title = ((ViewGroup) card.getChildAt(card.getChildCount() - 1)).getChildAt(0);
            title.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                String kind = entry.optString("_kind");
                JSONObject series = entry.optJSONObject("_series");
                // Clearing playingFrom stops onActivityResult from trying to refocus a catalog
                // grid item for an entry that did not come from the grid.
                playingFrom = null;
                // An episode entry carries its show under _series, so the show's details open
                // instead of the bare episode.
                if (series != null) details(kind, series);
                else details(kind, entry);
            } });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(190), -2);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(card, params);
        }
    }

    /**
     * Shows currentRows. It builds a new card for every position instead of reusing views, and its
     * click handlers read the same array by position.
     */
    private final class CardAdapter extends BaseAdapter {
        @Override public int getCount() { return currentRows == null ? 0 : currentRows.length(); }
        @Override public Object getItem(int position) { return currentRows.optJSONObject(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View reuse, ViewGroup parent) {
            JSONObject item = currentRows.optJSONObject(position);
            LinearLayout card = new LinearLayout(HorizonActivity.this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(4), dp(4), dp(4), dp(4));
            ImageView art = new ImageView(HorizonActivity.this);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setBackgroundColor(0xff1b2638);
            card.addView(art, new LinearLayout.LayoutParams(-1, dp(150)));
            Button name = new Button(HorizonActivity.this);
            name.setText(title(item));
            name.setTextSize(13);
            name.setAllCaps(false);
            name.setTextColor(0xffffffff);
            name.setBackgroundColor(0);
            name.setFocusable(false);
            name.setClickable(false);
            card.addView(name, new LinearLayout.LayoutParams(-1, -2));
            // A favorite's folder label, if favoriteFolder found one for this item's id, is shown
            // under the title.
            String label = favoriteLabels.get(value(item, "id", "stream_id", "series_id"));
            if (label != null) text(card, label, 11).setGravity(Gravity.CENTER);
            // All titles in the current rows go to HorizonCatalogTitles.measure together with the
            // grid column width, so the card height is worked out against every title.
            String[] titles = new String[currentRows.length()];
            for (int index = 0; index < titles.length; index++) titles[index] = title(currentRows.optJSONObject(index));
            HorizonCatalogTitles.measure(card, titles, View.MeasureSpec.makeMeasureSpec(
                    catalogGrid.getColumnWidth(), View.MeasureSpec.EXACTLY));
            // Relative artwork paths resolve against the provider base when a provider is set, and
            // otherwise against the panel address.
            artwork(art, HorizonArtwork.resolve(provider != null ? provider.base : panel,
                    value(item, "cover", "stream_icon", "cover_big", "image")));
            return card;
        }
    }

    /**
     * An embedded data URL is decoded from the base64 text after the first comma, and anything
     * else is downloaded. Any failure, including an HTTP error, gives null.
     */
    private Bitmap bitmap(String url) {
        try {
            if (HorizonArtwork.embedded(url)) {
                byte[] data = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            InputStream input = open(url, 10000);
            try { return BitmapFactory.decodeStream(input); } finally { input.close(); }
        } catch (Exception e) {
            return null;
        }
    }

    private void artwork(final ImageView view, final String url) {
        // The URL is stored as the view's tag first, so a download finishing for an earlier URL
        // does not overwrite a view that now shows something else.
        view.setTag(url);
        if (url.length() == 0) return;
        Bitmap cached = artwork.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        images.execute(new Runnable() { @Override public void run() {
            final Bitmap loaded = bitmap(url);
            // The cache is written on main only after a successful decode, so a failed URL is
            // requested again the next time it is shown.
            if (loaded != null) main.post(new Runnable() { @Override public void run() {
                artwork.put(url, loaded);
                if (url.equals(view.getTag())) view.setImageBitmap(loaded);
            } });
        } });
    }

    private void showCatalog(final String kind) {
        LinearLayout root = page("catalog");
        catalogKind = kind;
        catalogFolder = "";
        favoriteLabels = new HashMap<String, String>();
        currentRows = new JSONArray();
        LinearLayout header = row(root);
        text(header, "movie".equals(kind) ? "Filmes" : "Séries", 24).setPadding(0, 0, dp(24), 0);
        // The hint starts with two spaces, and its first character is covered by the search icon
        // span, so the icon sits before the text.
        SpannableString hint = new SpannableString("  Buscar " + ("movie".equals(kind) ? "filmes" : "séries"));
        Drawable icon = getResources().getDrawable(android.R.drawable.ic_menu_search);
        icon.setBounds(0, 0, dp(20), dp(20));
        hint.setSpan(new HorizonCenteredSearchSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        EditText search = field(header, hint, "");
        search.getLayoutParams().width = dp(320);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { search(kind, s.toString()); }
        });
        LinearLayout body = row(null);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        final ScrollView scroll = new ScrollView(this);
        final LinearLayout folders = new LinearLayout(this);
        folders.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(folders);
        body.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));
        Button caption = button(folders, "Pastas", null);
        HorizonFolderFocus.label(caption);
        button(folders, "Favoritos", new View.OnClickListener() {
            @Override public void onClick(View v) { main.post(new HorizonFavoritesTask(HorizonActivity.this)); }
        });
        button(folders, "Todos", new View.OnClickListener() {
            @Override public void onClick(View v) { openFolder(""); }
        });
        JSONArray categories = readFolders(catalogFile(kind));
        for (int index = 0; index < categories.length(); index++) {
            final JSONObject folder = categories.optJSONObject(index);
            button(folders, title(folder) + " (" + folder.optInt("count") + ")", new View.OnClickListener() {
                @Override public void onClick(View v) { openFolder(value(folder, "category_id", "id")); }
            });
        }
        // The folder scroll position is bound to this kind and restored once the folder buttons
        // exist.
        HorizonFolderPosition.bind(this, scroll, kind);
        HorizonFolderPosition.restore(this);
        final GridView grid = new GridView(this);
        catalogGrid = grid;
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(cards);
        body.addView(grid, new LinearLayout.LayoutParams(0, -1, 4));
        grid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The clicked item is kept as playingFrom, so the grid can return to it after
                // playback.
                playingFrom = currentRows.optJSONObject(position);
                details(catalogKind, playingFrom);
            }
        });
        // A long press toggles the item in this kind's favorites instead of opening it.
        grid.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                toggleFavorite(catalogKind, currentRows.optJSONObject(position));
                return true;
            }
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {}
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // Loads the next page when the visible window reaches the last row. With 100 rows
                // and 5 columns, that happens once first + visible is 95 or more.
                if (total > 0 && first + visible >= total - COLUMNS) loadMore();
            }
        });
        grid.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handles only key-down events for the D-pad keys, codes 19 to 22 (up, down, left,
                // right), and leaves all other keys to the grid.
                if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode < 19 || keyCode > 22) return false;
                int target = HorizonCatalogNavigation.target(grid.getCount(), COLUMNS, grid.getSelectedItemPosition(), keyCode);
                // HorizonCatalogNavigation returns -1 to send focus to the folder column and other
                // negative values to fall back to default handling.
                if (target == -1) return folders.requestFocus();
                if (target < 0) return false;
                // Moving into the last row prefetches the next page, as scrolling does.
                if (target >= grid.getCount() - COLUMNS) loadMore();
                grid.setSelection(target);
                return true;
            }
        });
        root.addView(status);
        openFolder("");
    }

    /**
     * Replaces the adapter's rows and redraws. loadMore instead appends to the same array so that
     * its identity check still holds.
     */
    private void showRows(JSONArray items) {
        currentRows = items;
        cards.notifyDataSetChanged();
    }

    /**
     * Reads the first page of one folder, where "" is every folder, from the stored catalog on the
     * net pool. The reply is ignored if anything has raised generation since.
     */
    private void openFolder(final String folder) {
        catalogFolder = folder;
        catalogMore = false;
        final int serial = ++generation;
        final File file = catalogFile(catalogKind);
        if (!file.exists()) {
            // A preload that stopped early leaves this catalog missing: it is fetched now, the
            // first page shown as soon as it arrives.
            status.setText("Baixando o catálogo…");
            // Movies use stage 1 and series stage 2. The epoch is the current one, not a new one,
            // so a sign-out still cancels this fetch.
            final int stage = "movie".equals(catalogKind) ? 1 : 2, epoch = preloadEpoch;
            preload.execute(new Runnable() { @Override public void run() {
                try {
                    // Preview rows are posted as soon as the writer has them, so the grid fills
                    // before the download ends.
                    download(stage, file, true, null, epoch, new HorizonCatalogCache.Preview() {
                        @Override public void ready(final JSONArray items) {
                            main.post(new Runnable() { @Override public void run() { if (serial == generation) showRows(items); } });
                        }
                    });
                    // After the download the whole catalog screen is rebuilt, so the folder
                    // buttons come from the new .folders file.
                    main.post(new Runnable() { @Override public void run() { if (serial == generation) showCatalog(catalogKind); } });
                } catch (final Exception e) {
                    main.post(new Runnable() { @Override public void run() {
                        if (serial == generation) status.setText("Não foi possível baixar o catálogo: " + e.getMessage());
                    } });
                }
            } });
            return;
        }
        run(net, new Work() { @Override public JSONObject run() throws Exception {
            // Rows 0 to 47 of the folder; loadMore continues from the number of rows already
            // shown.
            return new JSONObject().put("success", true).put("items", HorizonCatalogCache.read(file, folder, 0, PAGE, false));
        } }, new Reply() { @Override public void done(JSONObject response) {
            if (serial != generation) return;
            if (!ok(response)) {
                status.setText(message(response, "Não foi possível abrir a pasta."));
                return;
            }
            JSONArray items = rows(response);
            // Exactly 48 rows means another page may exist. Fewer means the folder is exhausted.
            catalogMore = items.length() == PAGE;
            showRows(items);
            status.setText(items.length() == 0 ? "Nenhum item nesta pasta." : "");
            // Focus handling for the grid runs after the new rows are laid out.
            catalogGrid.post(new HorizonFolderFocus(catalogGrid));
        } });
    }

    private void loadMore() {
        if (!catalogMore || catalogLoading) return;
        catalogLoading = true;
        final int serial = generation;
        // The array and folder are captured, and the reply appends only if that same array is
        // still shown. A folder switch or search replaces currentRows, so a late page is dropped.
        final JSONArray rows = currentRows;
        final int start = rows.length();
        final String folder = catalogFolder;
        final File file = catalogFile(catalogKind);
        run(net, new Work() { @Override public JSONObject run() throws Exception {
            return new JSONObject().put("success", true).put("items", HorizonCatalogCache.read(file, folder, start, PAGE, false));
        } }, new Reply() { @Override public void done(JSONObject response) {
            // The flag is cleared before the stale check, so a dropped reply does not block later
            // loads.
            catalogLoading = false;
            if (serial != generation || rows != currentRows) return;
            JSONArray more = rows(response);
            for (int index = 0; index < more.length(); index++) rows.put(more.optJSONObject(index));
            catalogMore = more.length() == PAGE;
            cards.notifyDataSetChanged();
        } });
    }

    private void search(final String kind, final String query) {
        // A blank query is not searched and restores the unfiltered folder.
        if (query.trim().length() == 0) {
            openFolder("");
            return;
        }
        // Each keystroke raises generation, so only the reply for the latest query is shown.
        final int serial = ++generation;
        run(searchWork, new Work() { @Override public JSONObject run() throws Exception {
            HorizonProtocol.NameIndex index = nameIndex.get(kind);
            // The first search of a kind loads every item from its catalog file into memory and
            // keeps the index for later queries.
            if (index == null) {
                final JSONArray all = new JSONArray();
                HorizonCatalogCache.visit(catalogFile(kind), new HorizonCatalogCache.Visitor() {
                    @Override public void item(JSONObject item) { all.put(item); }
                });
                index = new HorizonProtocol.NameIndex(all);
                nameIndex.put(kind, index);
            }
            return new JSONObject().put("success", true).put("items", index.find(query));
        } }, new Reply() { @Override public void done(JSONObject response) {
            if (serial != generation) return;
            catalogMore = false;
            showRows(rows(response));
            status.setText(currentRows.length() + " resultado(s) para \"" + query.trim() + "\"");
        } });
    }

    /**
     * Favorites are stored per kind under "favorites_" plus the kind, as a JSON array of the full
     * item objects.
     */
    private JSONArray favorites(String kind) {
        try {
            return new JSONArray(prefs.getString("favorites_" + kind, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Matching is by the first non-empty of id, stream_id and series_id. If a match is found every
     * entry with that id is dropped. Otherwise the item is appended, so a second long press
     * removes it again.
     */
    private void toggleFavorite(String kind, JSONObject item) {
        String id = value(item, "id", "stream_id", "series_id");
        JSONArray kept = new JSONArray(), list = favorites(kind);
        boolean removed = false;
        for (int index = 0; index < list.length(); index++) {
            JSONObject entry = list.optJSONObject(index);
            if (entry != null && id.equals(value(entry, "id", "stream_id", "series_id"))) removed = true;
            else if (entry != null) kept.put(entry);
        }
        if (!removed) kept.put(item);
        prefs.edit().putString("favorites_" + kind, kept.toString()).apply();
        status.setText((removed ? "Removido dos favoritos: " : "Adicionado aos favoritos: ") + title(item));
        // If the user is looking at the Favoritos folder of that section, it is rebuilt so the
        // change shows at once.
        if ("favorites".equals("live".equals(kind) ? liveFolder : catalogFolder)) favoriteFolder();
    }

    /** Opens the Favoritos folder of the section on screen; catalog favorites get their folder names. */
    void favoriteFolder() {
        // Live favorites are shown directly. On any screen other than live or catalog nothing
        // happens.
        if ("live".equals(screen)) {
            showChannels(favorites("live"), "favorites", false);
            return;
        }
        if (!"catalog".equals(screen)) return;
        final String kind = catalogKind;
        final JSONArray items = favorites(kind);
        catalogFolder = "favorites";
        catalogMore = false;
        final int serial = ++generation;
        // Favorites appear at once from preferences. Folder labels are worked out afterwards on
        // metadataWork and applied only if nothing has raised generation since.
        showRows(items);
        status.setText(items.length() == 0 ? "Nenhum favorito. Pressione e segure um item para adicionar." : "");
        final File catalog = catalogFile(kind);
        run(metadataWork, new Work() { @Override public JSONObject run() throws Exception {
            HashSet<String> wanted = new HashSet<String>();
            for (int index = 0; index < items.length(); index++)
                wanted.add(value(items.optJSONObject(index), "id", "stream_id", "series_id"));
            HashMap<String, String> labels = new HashMap<String, String>();
            JSONArray folders = readFolders(catalog);
            for (int index = 0; index < folders.length() && catalog.exists(); index++) {
                JSONObject folder = folders.optJSONObject(index);
                String id = value(folder, "category_id", "id");
                // Each folder is split into a cached file named by the hex hash of its id. It is
                // rebuilt only when missing or older than the catalog, so the split is redone
                // after an update replaces the catalog.
                File part = new File(getCacheDir(), "folder_" + kind + "_" + Integer.toHexString(id.hashCode()) + ".json");
                if (!part.exists() || part.lastModified() < catalog.lastModified()) {
                    HorizonCatalogCache.Writer writer = new HorizonCatalogCache.Writer(part);
                    try { HorizonCatalogCache.copyFolder(catalog, writer, id); } finally { writer.close(); }
                }
                // Records the folder title for every wanted id found in this folder's file.
                HorizonCatalogCache.matchFolder(part, wanted, labels, title(folder));
            }
            return new JSONObject().put("success", true).put("labels", new JSONObject(labels));
        } }, new Reply() { @Override public void done(JSONObject response) {
            if (serial != generation) return;
            JSONObject labels = response.optJSONObject("labels");
            if (labels == null) return;
            HashMap<String, String> found = new HashMap<String, String>();
            for (Iterator<String> keys = labels.keys(); keys.hasNext(); ) {
                String key = keys.next();
                found.put(key, labels.optString(key));
            }
            favoriteLabels = found;
            cards.notifyDataSetChanged();
        } });
    }

    /**
     * Opens a dialog straight away, then fills in details from the tmdb lookup and, for series,
     * the episode list. Each reply checks that the dialog is still showing.
     */
    private void details(final String kind, final JSONObject item) {
        final boolean series = "series".equals(kind);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        final TextView info = text(box, "Carregando detalhes…", 15);
        final LinearLayout episodes = new LinearLayout(this);
        episodes.setOrientation(LinearLayout.VERTICAL);
        box.addView(episodes);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title(item)).setView(scroll).setNegativeButton("Voltar", null);
        // The same key that play() uses, for example "progress_movie_123", so the button reads
        // "Continuar" when a saved position exists.
        String key = "progress_" + kind + "_" + value(item, "id", "stream_id");
        if (!series) builder.setPositiveButton(prefs.getLong(key, 0) > 0 ? "Continuar" : "Assistir",
                new android.content.DialogInterface.OnClickListener() {
                    @Override public void onClick(android.content.DialogInterface dialog, int which) { play(kind, item, null, 0); }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
        run(metadataWork, new Work() { @Override public JSONObject run() throws Exception {
            // The lookup is by title and by the first of year, release_date or releaseDate.
            return request(auth("tmdb.php?type=" + (series ? "tv" : "movie") + "&title=" + encode(title(item))
                    + "&year=" + encode(value(item, "year", "release_date", "releaseDate"))), null, false);
        } }, new Reply() { @Override public void done(JSONObject response) {
            if (!dialog.isShowing()) return;
            // When the lookup finds nothing, plot, rating and runtime come from the catalog item
            // instead.
            boolean found = response.optBoolean("found", false);
            String plot = found ? value(response, "plot") : value(item, "plot", "description");
            String rating = found ? value(response, "rating") : value(item, "rating");
            String runtime = found ? value(response, "runtime") : value(item, "runtime", "duration");
            // An empty plot shows a placeholder, and a runtime of "0" is hidden like an empty one.
            info.setText((plot.length() == 0 ? "Sinopse indisponível." : plot)
                    + (rating.length() == 0 ? "" : "\nNota: " + rating)
                    + (runtime.length() == 0 || runtime.equals("0") ? "" : "\nDuração: " + runtime + " min"));
        } });
        if (series) run(metadataWork, new Work() { @Override public JSONObject run() throws Exception {
            return request(auth("series-info.php?series_id=" + encode(value(item, "series_id", "id"))), null, false);
        } }, new Reply() { @Override public void done(JSONObject response) {
            if (!dialog.isShowing()) return;
            JSONObject seasons = response.optJSONObject("episodes");
            if (!ok(response) || seasons == null) {
                text(episodes, message(response, "Episódios indisponíveis."), 14);
                return;
            }
            // Season keys are sorted numerically after every non-digit is replaced with 0, so "2"
            // comes before "10" rather than after it as in string order.
            List<String> numbers = new ArrayList<String>();
            for (Iterator<String> keys = seasons.keys(); keys.hasNext(); ) numbers.add(keys.next());
            java.util.Collections.sort(numbers, new java.util.Comparator<String>() {
                @Override public int compare(String a, String b) { return Integer.valueOf(a.replaceAll("\\D", "0")).compareTo(Integer.valueOf(b.replaceAll("\\D", "0"))); }
            });
            final JSONArray all = new JSONArray();
            try {
                for (String season : numbers) {
                    JSONArray list = seasons.optJSONArray(season);
                    for (int index = 0; list != null && index < list.length(); index++) {
                        // Each episode is copied, then tagged with its season, show title, show
                        // object and 1-based position in the season. Continue watching and episode
                        // codes read these fields.
                        JSONObject episode = new JSONObject(list.optJSONObject(index).toString());
                        episode.put("_season", season).put("_show_title", title(item)).put("_series", item)
                                .put("_episode_ordinal", index + 1);
                        all.put(episode);
                    }
                }
            } catch (JSONException ignored) {}
            String shown = "";
            for (int index = 0; index < all.length(); index++) {
                final JSONObject episode = all.optJSONObject(index);
                final int position = index;
                // A season heading is added whenever the season changes along the ordered list.
                if (!shown.equals(episode.optString("_season"))) {
                    shown = episode.optString("_season");
                    text(episodes, "Temporada " + shown, 17).setPadding(0, dp(10), 0, 0);
                }
                button(episodes, HorizonResumeCard.episodeCode(episode) + "  " + title(episode), new View.OnClickListener() {
                    // The flat list and this position go to play(), so the player can offer and
                    // chain the next episode across seasons.
                    @Override public void onClick(View v) { dialog.dismiss(); play("series", episode, all, position); }
                });
            }
        } });
    }

    /** Starts the player at once; it asks for the address itself through HorizonPlayerControls. */
    private void play(final String kind, JSONObject item, JSONArray episodes, int index) {
        final boolean series = "series".equals(kind);
        final String id = value(item, "id", "stream_id");
        // Items without container_extension are requested as mp4.
        final String extension = value(item, "container_extension").length() == 0 ? "mp4" : value(item, "container_extension");
        String key = "progress_" + kind + "_" + id;
        try {
            // A copy tagged with _kind and _progress_key becomes playing, which onActivityResult
            // adds to history. The item itself is left untouched.
            JSONObject entry = new JSONObject(item.toString());
            entry.put("_kind", kind).put("_progress_key", key);
            playing = entry;
        } catch (JSONException e) {
            status.setText(e.getMessage());
            return;
        }
        playingEpisodes = episodes;
        playingIndex = index;
        // The address lookup is deferred: HorizonPlayerControls holds the resolver and returns a
        // string that the player gets in extra_rfc_pending.
        String pending = HorizonPlayerControls.defer(new HorizonPlayerControls.Address() {
            @Override public String resolve() throws Exception {
                JSONObject response = request(auth((series ? "series-play.php?episode_id=" : "vod-play.php?id=")
                        + encode(id) + "&ext=" + encode(extension)), null, false);
                String url = value(response, "stream_url", "url", "play_url");
                // A failed response or one without any of stream_url, url or play_url fails the
                // lookup with the server's message.
                if (!ok(response) || url.length() == 0) throw new IOException(message(response, "Endereço de vídeo indisponível."));
                return url;
            }
        });
        // The player starts at the saved position for this key, or 0, and is told whether this is
        // an episode and whether a next one exists in the list.
        Intent intent = new Intent(this, HorizonReferenceVodActivity.class)
                .putExtra("extra_primary_url", "rfc:pending")
                .putExtra("extra_rfc_pending", pending)
                .putExtra("extra_rfc_resolving", true)
                .putExtra("extra_rfc_progress_key", key)
                .putExtra("extra_rfc_display_title", series ? title(item) + " · " + HorizonResumeCard.episodeCode(item) : title(item))
                .putExtra("extra_start_position", prefs.getLong(key, 0))
                .putExtra("extra_rfc_episode", series)
                .putExtra("extra_rfc_has_next", series && episodes != null && index + 1 < episodes.length());
        startActivityForResult(intent, PLAY);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // HorizonDnsUi gets the first look at every result. After that, only PLAY results with a
        // recorded item are handled.
        if (HorizonDnsUi.result(this, request, result) || request != PLAY || playing == null) return;
        try {
            // An item whose player says it did not start is not added to continue watching.
            if (data == null || !data.getBooleanExtra("extra_rfc_not_started", false))
                prefs.edit().putString("continue_history", HorizonContinueHistory.newest(history(), playing).toString()).apply();
        } catch (Exception ignored) {}
        // When the player asks for the next episode and one exists, it starts at once with the
        // same list and the index plus one.
        if (data != null && data.getBooleanExtra("extra_rfc_next", false) && playingEpisodes != null
                && playingIndex + 1 < playingEpisodes.length()) {
            play("series", playingEpisodes.optJSONObject(playingIndex + 1), playingEpisodes, playingIndex + 1);
        } else if ("catalog".equals(screen) && playingFrom != null) {
            // Back on the catalog, HorizonNavigation is given the grid, the rows and the item's id
            // to move back to that item.
            HorizonNavigation.folder(this, catalogGrid, currentRows, value(playingFrom, "id", "stream_id", "series_id"));
        } else if ("home".equals(screen)) {
            // Home is rebuilt so the continue-watching row shows the new entry.
            showHome();
        }
    }

    private String stateKey(String folder) {
        // Remembers the last channel per live folder. For example, folder "" is stored as
        // "live_channel_" and folder "7" as "live_channel_7".
        return "live_channel_" + folder;
    }

    /**
     * Lays out folders, channels and a mini player with an EPG overlay in a 2:3:5 width split,
     * then reopens the last live folder with resume on, so its remembered channel plays again.
     */
    private void showLive() {
        LinearLayout root = page("live");
        liveExpanded = false;
        text(root, "TV ao vivo", 24);
        LinearLayout body = row(null);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        ScrollView scroll = new ScrollView(this);
        LinearLayout folders = new LinearLayout(this);
        folders.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(folders);
        // expandLive and collapseLive hide and show this scroll view, the channel list and the
        // EPG.
        liveFolders = scroll;
        body.addView(scroll, new LinearLayout.LayoutParams(0, -1, 2));
        button(folders, "Favoritos", new View.OnClickListener() {
            @Override public void onClick(View v) { main.post(new HorizonFavoritesTask(HorizonActivity.this)); }
        });
        button(folders, "Todos", new View.OnClickListener() {
            @Override public void onClick(View v) { liveFolder("", false); }
        });
        JSONArray categories = readFolders(catalogFile("live"));
        for (int index = 0; index < categories.length(); index++) {
            final JSONObject folder = categories.optJSONObject(index);
            button(folders, title(folder) + " (" + folder.optInt("count") + ")", new View.OnClickListener() {
                @Override public void onClick(View v) { liveFolder(value(folder, "category_id", "id"), false); }
            });
        }
        channelList = new ListView(this);
        channelList.setAdapter(new ChannelAdapter());
        body.addView(channelList, new LinearLayout.LayoutParams(0, -1, 3));
        channelList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                selectChannel(liveChannels.optJSONObject(position), liveFolder);
            }
        });
        channelList.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                toggleFavorite("live", liveChannels.optJSONObject(position));
                return true;
            }
        });
        liveSide = new LinearLayout(this);
        liveSide.setOrientation(LinearLayout.VERTICAL);
        body.addView(liveSide, new LinearLayout.LayoutParams(0, -1, 5));
        FrameLayout player = new FrameLayout(this);
        player.setBackgroundColor(0xff000000);
        liveSide.addView(player, new LinearLayout.LayoutParams(-1, 0, 1));
        mini = new VideoView(this);
        player.addView(mini, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // HorizonLiveStatus is bound to the player frame and the VideoView, and the start,
        // failover and stop calls in this class go through it.
        HorizonLiveStatus.bind(this, player, mini);
        mini.setOnTouchListener(new HorizonLiveTouch(this));
        epg = text(null, "Escolha um canal.", 15);
        epg.setBackgroundColor(0xcc101010);
        epg.setPadding(dp(10), dp(6), dp(10), dp(6));
        player.addView(epg, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        root.addView(status);
        liveFolder(prefs.getString("live_folder", ""), true);
    }

    /**
     * Shows liveChannels in order, one row with a logo and a title each, and builds a new row
     * every time.
     */
    private final class ChannelAdapter extends BaseAdapter {
        @Override public int getCount() { return liveChannels.length(); }
        @Override public Object getItem(int position) { return liveChannels.optJSONObject(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View reuse, ViewGroup parent) {
            JSONObject item = liveChannels.optJSONObject(position);
            LinearLayout line = row(null);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(dp(4), dp(4), dp(4), dp(4));
            ImageView logo = new ImageView(HorizonActivity.this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            line.addView(logo, new LinearLayout.LayoutParams(dp(40), dp(40)));
            text(line, title(item), 15).setPadding(dp(8), 0, 0, 0);
            logo(logo, HorizonArtwork.resolve(provider != null ? provider.base : panel, value(item, "stream_icon", "logo", "cover")));
            return line;
        }
    }

    /** Channel logos live in HorizonChannelCache, scoped by the playlist they came from. */
    private void logo(final ImageView view, final String url) {
        view.setTag(url);
        if (url.length() == 0) return;
        // The cache key is scoped by provider base and user, or by the panel address, so two
        // playlists sharing a logo URL keep separate entries.
        final String key = HorizonChannelCache.scope(this, provider != null ? provider.base + "|" + provider.user : panel, url);
        Bitmap cached = HorizonChannelCache.get(this, key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        images.execute(new Runnable() { @Override public void run() {
            final Bitmap loaded = bitmap(url);
            // Failed downloads are not cached, and the view keeps its current image.
            if (loaded == null) return;
            HorizonChannelCache.put(HorizonActivity.this, key, loaded);
            main.post(new Runnable() { @Override public void run() {
                if (url.equals(view.getTag())) view.setImageBitmap(loaded);
            } });
        } });
    }

    private void liveFolder(final String folder, final boolean resume) {
        // Favorites are read from preferences and not from the catalog file.
        if ("favorites".equals(folder)) {
            showChannels(favorites("live"), folder, resume);
            return;
        }
        // A newer folder, screen or search raises generation, and the reply then does nothing.
        final int serial = ++generation;
        final File file = catalogFile("live");
        run(net, new Work() { @Override public JSONObject run() throws Exception {
            return new JSONObject().put("success", true).put("items", HorizonCatalogCache.read(file, folder, 0, 0, false));
        } }, new Reply() { @Override public void done(JSONObject response) {
            if (serial != generation || !"live".equals(screen)) return;
            // A failed read still calls showChannels with whatever rows the response has, usually
            // none, so the list empties and shows the empty-folder message.
            if (!ok(response)) status.setText(message(response, "Não foi possível abrir a pasta."));
            showChannels(rows(response), folder, resume);
        } });
    }

    /** Lists channels; on entry the channel last watched in this folder plays again. */
    private void showChannels(JSONArray channels, String folder, boolean resume) {
        // The remembered id is looked up through HorizonNavigation.channelIndex, and the list
        // selects the index it returns.
        liveChannels = channels;
        liveFolder = folder;
        ((BaseAdapter) channelList.getAdapter()).notifyDataSetChanged();
        String remembered = prefs.getString(stateKey(folder), "");
        int index = HorizonNavigation.channelIndex(channels, remembered);
        channelList.setSelection(index);
        if (channels.length() == 0) status.setText("Nenhum canal nesta pasta.");
        else status.setText("");
        // A channel is restarted only when entering with resume, when this folder has a remembered
        // id, and when the list is not empty.
        if (resume && remembered.length() > 0 && channels.length() > 0) selectChannel(channels.optJSONObject(index), folder);
    }

    private void selectChannel(JSONObject item, String folder) {
        // Does nothing once the mini player is released or when no item was found.
        if (mini == null || item == null) return;
        // Choosing the channel already playing, the same object, switches to full screen instead
        // of restarting the stream.
        if (value(item, "id", "stream_id").equals(livePlayingId) && item == selected) {
            expandLive();
            return;
        }
        // The play and EPG replies get this serial, so a reply for a previously selected channel
        // can be told apart from the current one.
        int serial = ++selectionSerial;
        selected = item;
        livePlayingId = null;
        mini.stopPlayback();
        HorizonLiveStatus.begin(this);
        setLiveEpg(title(item) + "\nCarregando…");
        run(net, new HorizonLivePlayRequest(this, item), new HorizonLivePlayReply(this, serial, item, folder, stateKey(folder)));
        run(net, new HorizonLiveEpgRequest(this, item), new HorizonLiveEpgReply(this, serial, item));
    }

    /**
     * Safe to call after releaseMini has cleared epg, for example from a late reply.
     */
    void setLiveEpg(String text) {
        if (epg != null) epg.setText(text);
    }

    void rememberLiveFolder(JSONObject item, String folder, String stateKey) {
        // Saves the folder to reopen next time and the channel id to resume in it.
        prefs.edit().putString("live_folder", folder).putString(stateKey, value(item, "id", "stream_id")).apply();
    }

    void expandLive() {
        liveExpanded = true;
        liveFolders.setVisibility(View.GONE);
        channelList.setVisibility(View.GONE);
        epg.setVisibility(View.GONE);
    }

    void toggleLiveControls() {
        epg.setVisibility(epg.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private void collapseLive() {
        liveExpanded = false;
        liveFolders.setVisibility(View.VISIBLE);
        channelList.setVisibility(View.VISIBLE);
        epg.setVisibility(View.VISIBLE);
    }

    /** One failover to the other stream format; after that the channel is shown as offline. */
    static void livePlaybackFailed(HorizonActivity activity) {
        // HorizonLiveStatus may try another stream format. If it declines, the channel is marked
        // failed, the playing id is cleared, and the overlay says the channel is unavailable.
        if (HorizonLiveStatus.tryAlternate(activity)) return;
        HorizonLiveStatus.fail(activity);
        activity.livePlayingId = null;
        if (activity.selected != null) activity.setLiveEpg(activity.title(activity.selected) + "\nCanal indisponível no momento.");
    }

    /**
     * Called whenever the live screen is left and from onDestroy. It clears the player, overlay,
     * selection and expansion state.
     */
    void releaseMini() {
        HorizonLiveStatus.stop(this);
        if (mini != null) mini.stopPlayback();
        mini = null;
        epg = null;
        selected = null;
        liveExpanded = false;
        livePlayingId = null;
    }

    File sportsFile(String session) {
        // Agendas are stored per session under the hex hash of the token, for example
        // sports_1a2b3c.json, so one session's file is never shown to another.
        return new File(getFilesDir(), "sports_" + Integer.toHexString(session.hashCode()) + ".json");
    }

    /** The agenda saved for this session, or null. */
    private JSONObject savedSports() {
        try {
            // Any missing or unreadable file gives null, and callers then load afresh.
            return new JSONObject(readAll(new java.io.FileInputStream(sportsFile(token))));
        } catch (Exception e) {
            return null;
        }
    }

    private void startSports(JSONObject previous) {
        // Nothing is loaded without a session. The loader gets the token and epoch it belongs to,
        // plus the previous agenda.
        if (token.length() == 0) return;
        sportsWarming = true;
        sportsWork.execute(new HorizonSportsLoader(this, token, preloadEpoch, previous));
    }

    private void showSports() {
        LinearLayout root = page("sports");
        LinearLayout header = row(root);
        text(header, "Esportes", 24).setPadding(0, 0, dp(24), 0);
        button(header, "Atualizar", new View.OnClickListener() { @Override public void onClick(View v) {
            if (sportsWarming) return;
            status.setText("Atualizando a agenda…");
            startSports(sportsReady);
        } });
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        sportsList = new LinearLayout(this);
        sportsList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(sportsList);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The in-memory agenda is shown only when it belongs to the current token. Otherwise the
        // saved file for that token is used, if there is one.
        JSONObject shown = token.equals(sportsReadySession) ? sportsReady : savedSports();
        if (shown != null) {
            renderSports(shown);
            warmSportsImages(rows(shown), token, preloadEpoch);
        } else {
            status.setText("Carregando a agenda…");
        }
        // The agenda is stale once fetched_at plus cache_minutes (60 by default) is past. For
        // example, if it was fetched at 10:00 with 30 minutes, it is stale from 10:30, and with
        // nothing shown it is always stale.
        boolean stale = shown == null || shown.optLong("fetched_at") + shown.optInt("cache_minutes", 60) * 60000L <= HorizonSportsClock.nowMillis();
        // A fresh agenda only schedules the next refresh. A stale one starts a reload unless one
        // is already running.
        if (stale && !sportsWarming) startSports(shown);
        else scheduleSports();
    }

    void renderSports(JSONObject result) {
        // Rows are grouped under a heading that changes whenever modality changes, so items must
        // arrive already ordered by modality to get one heading each.
        sportsList.removeAllViews();
        JSONArray items = rows(result);
        String modality = null;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            String current = value(item, "modality");
            if (!current.equals(modality)) {
                modality = current;
                // Known modalities get Portuguese headings, and any other value is shown as it is.
                text(sportsList, "football".equals(current) ? "Futebol" : "basketball".equals(current) ? "Basquete"
                        : "ufc".equals(current) ? "UFC" : current, 19).setPadding(0, dp(12), 0, dp(4));
            }
            LinearLayout line = row(sportsList);
            line.setGravity(Gravity.CENTER_VERTICAL);
            ImageView image = new ImageView(this);
            Bitmap bitmap = sportsBitmaps.get(value(item, "image"));
            if (bitmap != null) image.setImageBitmap(bitmap);
            line.addView(image, new LinearLayout.LayoutParams(dp(36), dp(36)));
            // Matches with a home team read "home x away". Other events fall back to event or
            // title.
            String match = value(item, "home").length() > 0 ? value(item, "home") + " x " + value(item, "away") : value(item, "event", "title");
            String channel = value(item, "channel");
            text(line, value(item, "time") + "  " + match + (channel.length() == 0 ? "" : "  •  " + channel), 15)
                    .setPadding(dp(8), 0, 0, 0);
        }
        if (items.length() == 0) text(sportsList, "Nenhum evento na agenda.", 15);
        String warning = value(result, "warning");
        // A partial agenda says the rest is still loading. A warning asks the user to press
        // Atualizar. Otherwise the status line is cleared.
        status.setText(result.optBoolean("partial") ? "Carregando o restante da agenda…"
                : warning.length() > 0 ? "Parte da agenda não carregou: " + warning + ". Use Atualizar para tentar novamente." : "");
    }

    /** While sports is on screen, the agenda is fetched again when its cache_minutes run out. */
    void scheduleSports() {
        // Any pending refresh is removed first, so there is at most one. Nothing is scheduled once
        // sports is off screen.
        main.removeCallbacks(sportsRefresh);
        if (!sportsVisible) return;
        JSONObject ready = sportsReady;
        // Delay until the ready agenda expires, with a minimum of one minute. An agenda fetched 50
        // minutes ago with 60 minutes waits 10 minutes. An expired one, or none at all, waits 60
        // seconds.
        long due = ready == null ? 0 : ready.optLong("fetched_at") + ready.optInt("cache_minutes", 60) * 60000L - HorizonSportsClock.nowMillis();
        main.postDelayed(sportsRefresh, Math.max(60000L, due));
    }

    void warmSportsImages(final JSONArray items, final String session, final int epoch) {
        sportsImages.execute(new Runnable() { @Override public void run() {
            boolean loaded = false;
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                String url = item == null ? "" : value(item, "image");
                // URLs already in the map are skipped, so reopening sports downloads only new
                // badges.
                if (url.length() == 0 || sportsBitmaps.containsKey(url)) continue;
                Bitmap bitmap = bitmap(url);
                if (bitmap != null) {
                    sportsBitmaps.put(url, bitmap);
                    loaded = true;
                }
            }
            if (loaded) main.post(new Runnable() { @Override public void run() {
                JSONObject ready = sportsReady;
                // The agenda is redrawn with the new badges only if the same session and epoch are
                // current and sports is still on screen.
                if (session.equals(token) && epoch == preloadEpoch && "sports".equals(screen) && ready != null) renderSports(ready);
            } });
        } });
    }

    private void showSettings() {
        LinearLayout root = page("settings");
        text(root, "Configurações", 24);
        LinearLayout actions = row(root);
        button(actions, "Fluxo da TV ao vivo", new View.OnClickListener() {
            @Override public void onClick(View v) { new HorizonFlowUi(HorizonActivity.this).run(); }
        });
        button(actions, "VPN / DNS", new View.OnClickListener() {
            @Override public void onClick(View v) { new HorizonDnsUi(HorizonActivity.this).run(); }
        });
        button(actions, "Teste de conexão", new View.OnClickListener() {
            @Override public void onClick(View v) { connectionTest(); }
        });
        button(actions, "Sair da conta", new View.OnClickListener() {
            @Override public void onClick(View v) { signOut(); }
        });
        final Map<String, TextView> results = new HashMap<String, TextView>();
        // Each result view is tagged with its label, so probe updates can rewrite it as "Label:
        // value".
        String[][] fields = {{"status", "Status"}, {"ping", "Ping"}, {"variation", "Variação"}, {"download", "Download"}, {"upload", "Upload"}};
        for (String[] field : fields) {
            TextView view = text(root, field[1] + ": —", 16);
            view.setTag(field[1]);
            results.put(field[0], view);
        }
        root.addView(status);
        // Set after the views exist. connectionTest reads it, and it is reachable only from this
        // page's button.
        connectionResults = results;
    }

    private Map<String, TextView> connectionResults;

    private void connectionTest() {
        // Starting a new test cancels the one before, and probe == test then filters the old
        // test's late updates.
        if (probe != null) probe.cancel();
        String base = prefs.getString("speed_test_base", "");
        // A speed_test_base preference overrides the probe's default endpoint.
        final HorizonConnectionProbe test = base.length() == 0 ? new HorizonConnectionProbe() : new HorizonConnectionProbe(base);
        probe = test;
        final Map<String, TextView> results = connectionResults;
        net.execute(new Runnable() { @Override public void run() {
            try {
                test.run(new HorizonConnectionProbe.Listener() {
                    @Override public void update(final String field, final String value) {
                        main.post(new Runnable() { @Override public void run() {
                            TextView view = results.get(field);
                            // An update is dropped once the probe has been replaced, or cleared by
                            // leaving the page.
                            if (probe == test && view != null) view.setText(view.getTag() + ": " + value);
                        } });
                    }
                });
            } catch (final IOException e) {
                main.post(new Runnable() { @Override public void run() {
                    if (probe == test) status.setText("Teste interrompido: " + e.getMessage());
                } });
            }
        } });
    }

    /**
     * Back is consumed on both down and up, and acts only on up. A full-screen live player
     * collapses first, home and login exit, and other pages return home. Back does nothing on the
     * loading page.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (liveExpanded) collapseLive();
            else if ("home".equals(screen) || "login".equals(screen)) HorizonNavigation.exit(this);
            else if (!"loading".equals(screen)) showHome();
        }
        return true;
    }

    @Override protected void onPause() {
        // Saves the folder scroll position when the app is left while a catalog is open, as page()
        // does when leaving the screen.
        if ("catalog".equals(screen)) HorizonFolderPosition.capture(this);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The player is released and queued main-thread posts are removed before the pools are
        // stopped, so no late reply touches views after destruction.
        releaseMini();
        main.removeCallbacksAndMessages(null);
        // shutdownNow interrupts running tasks in all eight pools and discards the ones still
        // queued.
        for (ExecutorService pool : new ExecutorService[] {net, images, preload, updates, sportsWork, sportsImages, searchWork, metadataWork})
            pool.shutdownNow();
        super.onDestroy();
    }
}

