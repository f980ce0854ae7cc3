// Stand-in for the Android device and its user: starts the app under Robolectric and plays the user's
// part (type, click, long-press, keys, waits) and the system's part (starts the activities and services
// the app asks for, hands results back, shows dialogs, plays streams). Written for this project.
// Steps (args; one arg may hold several separated by " ; "; "{panel}" is replaced in every step):
//   panel:URL  pref:KEY=VALUE  extra:K=V  start:CLASS  type:HINT=VALUE  click:TEXT  longpress:TEXT
//   key:NAME (DPAD_DOWN, BACK, ENTER..)  wait:MS  restart  release  shot:FILE  print
// At the end it prints the visible texts and saves a screenshot (default target/horizon-shot.png).
package com.zenvobex.stubs;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.*;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.InputType;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

public class HorizonDevice {
    static final String STEPS = "horizon.device.steps";

    public static void main(String[] args) {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        // The steps cross into Robolectric's sandbox (its own copy of this class) as a system property.
        System.setProperty(STEPS, String.join("\n", split(args)));
        Result result = new JUnitCore().run(Play.class);
        for (Failure f : result.getFailures()) {
            System.out.println("falha: " + f.getException());
            Arrays.stream(f.getException().getStackTrace()).limit(8).forEach(at -> System.out.println("    em " + at));
        }
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves threads behind
    }

    /** One step per item; a step starts at a step word, so "click:Minha Lista" split by a shell stays whole. */
    static List<String> split(String[] args) {
        List<String> steps = new ArrayList<>();
        String words = "(?:panel|pref|extra|start|type|click|longpress|key|wait|shot):|(?:restart|release|print|shot)(?:\\s|$)";
        for (String s : String.join(" ", args).trim().split("\\s+;(?:\\s+|$)|^;\\s+|\\s+(?=" + words + ")"))
            if (!s.isBlank() && !s.trim().equals(";")) steps.add(s.trim());
        return steps;
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w1280dp-h720dp-land-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the screenshot
    public static class Play {
        @Test public void play() throws Exception {
            String steps = System.getProperty(STEPS, "");
            new HorizonDevice().run(steps.isEmpty() ? List.of() : Arrays.asList(steps.split("\n")));
        }
    }

    /** A started activity and the request code its caller gave (-1 for none). */
    record Entry(ActivityController<? extends Activity> c, int request) { }

    String panel = "http://127.0.0.1:8765", startClass = "com.zenvobex.android.HorizonActivity";
    final Map<String, String> extras = new LinkedHashMap<>();
    final Deque<Entry> stack = new ArrayDeque<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final WeakHashMap<VideoView, Object> videos = new WeakHashMap<>();
    int toasts, startId;

    void run(List<String> steps) throws Exception {
        playableStreams();
        try {
            for (String raw : steps) {
                String s = raw.replace("{panel}", panel);
                System.out.println("> " + s);
                step(s);
                settle(300);
                if (s.startsWith("key:") && !stack.isEmpty()) focus();
            }
            ensure();
        } finally {
            try { if (!stack.isEmpty()) { print(); shot("target/horizon-shot.png"); } }
            catch (Throwable t) { System.out.println("sem tela final: " + t); }
        }
    }

    void step(String s) throws Exception {
        int c = s.indexOf(':');
        String k = c < 0 ? s : s.substring(0, c), v = c < 0 ? "" : s.substring(c + 1);
        String left = v.contains("=") ? v.substring(0, v.indexOf('=')) : v, right = v.substring(v.indexOf('=') + 1);
        switch (k) {
            case "panel": panel = v; break;
            case "pref": app().getSharedPreferences("rfc_horizon", Context.MODE_PRIVATE).edit().putString(left, right).commit(); break;
            case "extra": extras.put(left, right); break;
            case "start": startClass = v.contains(".") ? v : "com.zenvobex.android." + v; start(); break;
            case "restart": restart(); break;
            case "release": System.out.println("release: HTTP " + status(panel + "/__release")); break;
            case "wait": settle(Long.parseLong(v.trim())); break;
            case "print": ensure(); print(); break;
            case "shot": ensure(); shot(v.isEmpty() ? "target/horizon-shot.png" : v); break;
            case "type": ensure(); type(left, right); break;
            case "click": case "longpress": ensure(); press(v, k.equals("longpress")); break;
            case "key": ensure(); key(v.trim().toUpperCase()); break;
            default: throw new IllegalArgumentException("passo desconhecido: " + s);
        }
    }

    static Context app() { return RuntimeEnvironment.getApplication(); }
    Activity top() { return stack.isEmpty() ? null : stack.peek().c().get(); }
    void ensure() throws Exception { if (stack.isEmpty()) start(); }
    static String name(Intent i) { return i.getComponent() != null ? i.getComponent().getClassName() : String.valueOf(i.getAction()); }

    /** Closes every activity (the process and its preferences stay) and starts the app again. */
    void restart() throws Exception {
        if (!stack.isEmpty()) stack.peek().c().pause().stop(); // the ones below are stopped already
        for (Entry e; (e = stack.poll()) != null; ) { e.c().get().finish(); e.c().destroy(); }
        start();
    }

    void start() throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app(), startClass);
        extras.forEach(i::putExtra);
        launch(i, -1, Class.forName(startClass).asSubclass(Activity.class));
    }

    /** Like the system: the caller pauses, the new activity comes up, then the caller stops. */
    void launch(Intent intent, int request, Class<? extends Activity> cls) {
        Entry caller = stack.peek();
        if (caller != null) caller.c().pause();
        stack.push(new Entry(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true), request));
        if (caller != null) caller.c().windowFocusChanged(false).stop();
        System.out.println("atividade: " + cls.getSimpleName());
    }

    /** The system's part: activities and services the app started, finished activities, toasts, streams. */
    void system() {
        ShadowApplication sa = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (boolean again = true; again; ) {
            again = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult f; (f = sa.getNextStartedActivityForResult()) != null; ) started.add(0, f);
            for (ShadowActivity.IntentForResult f : started) { again = true; open(f.intent, f.requestCode); }
            Entry e = stack.peek();
            if (e != null && e.c().get().isFinishing()) { again = true; close(); }
            for (Iterator<Entry> it = stack.iterator(); it.hasNext(); ) {
                Entry x = it.next(); // finished below the top (e.g. after starting the next one): already stopped
                if (x != stack.peek() && x.c().get().isFinishing()) { it.remove(); x.c().destroy(); }
            }
        }
        for (Intent s; (s = sa.getNextStartedService()) != null; ) service(s);
        for (Intent s; (s = sa.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> sc = services.remove(name(s));
            if (sc != null) { sc.destroy(); System.out.println("serviço parado: " + name(s)); }
        }
        if (ShadowToast.shownToastCount() > toasts) System.out.println("aviso: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        videos();
    }

    void open(Intent intent, int request) {
        ResolveInfo r = intent.getComponent() == null && intent.getAction() != null ? app().getPackageManager().resolveActivity(intent, 0) : null;
        String cn = r != null ? r.activityInfo.name : intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        Class<?> cls = null;
        try { if (cn != null) cls = Class.forName(cn); } catch (ClassNotFoundException absent) { }
        if (cls != null && Activity.class.isAssignableFrom(cls)) { launch(intent, request, cls.asSubclass(Activity.class)); return; }
        // Outside the app (e.g. the VPN consent screen): the user accepts.
        System.out.println("sistema: " + name(intent) + " -> RESULT_OK");
        if (request >= 0 && top() != null) Shadows.shadowOf(top()).callOnActivityResult(request, Activity.RESULT_OK, new Intent());
    }

    /** The top activity finished: pause it, hand its result to the caller, resume the caller, destroy it. */
    void close() {
        Entry e = stack.pop();
        ShadowActivity done = Shadows.shadowOf(e.c().get());
        e.c().pause();
        Entry caller = stack.peek();
        if (caller != null) {
            if (e.request() >= 0) Shadows.shadowOf(caller.c().get()).callOnActivityResult(e.request(), done.getResultCode(), done.getResultIntent());
            caller.c().restart().resume().windowFocusChanged(true);
        }
        e.c().stop().destroy();
        System.out.println("fechada: " + e.c().get().getClass().getSimpleName() + (caller == null ? " (app fechado)" : ""));
    }

    void service(Intent s) {
        System.out.println("serviço: " + name(s));
        try {
            ServiceController<? extends Service> sc = services.get(name(s));
            if (sc == null) services.put(name(s), sc = Robolectric.buildService(Class.forName(name(s)).asSubclass(Service.class), s).create());
            sc.withIntent(s).startCommand(0, ++startId);
        } catch (Throwable t) { System.out.println("serviço falhou: " + t); }
    }

    /** Idles the main looper in 50 ms steps, with a little real time for the app's background threads. */
    void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            system();
        }
    }

    /** MediaPlayer: a source the server answers with 200 prepares and plays 60 s; any other errors at start. */
    public static void playableStreams() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 100);
            String url = ReflectionHelpers.getField(source, "dataSource");
            if (status(url) != 200) info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
            return info;
        });
    }

    /** VideoView is shadowed (no MediaPlayer): each source it is given is fetched, then prepared or failed. */
    void videos() {
        for (View v : views()) {
            if (!(v instanceof VideoView)) continue;
            VideoView video = (VideoView) v;
            ShadowVideoView sv = Shadows.shadowOf(video);
            Object source = sv.getVideoPath() != null ? sv.getVideoPath() : ReflectionHelpers.getField(sv, "uri");
            if (source == null || source == videos.get(video)) continue; // the same object: nothing new was set
            videos.put(video, source);
            String url = source.toString();
            int code = status(url);
            System.out.println("vídeo: " + url + " -> " + (code == 200 ? "tocando" : "erro HTTP " + code));
            MediaPlayer player = new MediaPlayer();
            if (code == 200) {
                sv.setDuration(60000);
                if (sv.getOnPreparedListener() != null) sv.getOnPreparedListener().onPrepared(player);
                MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(video, "mOnInfoListener");
                if (info != null && video.isPlaying()) info.onInfo(player, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            } else if (sv.getOnErrorListener() == null || !sv.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004)) {
                if (sv.getOnCompletionListener() != null) sv.getOnCompletionListener().onCompletion(player);
            }
        }
    }

    /** HTTP status of a GET, -1 when there is no answer. */
    static int status(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000); c.setReadTimeout(3000);
            try { return c.getResponseCode(); } finally { c.disconnect(); }
        } catch (Exception e) { return -1; }
    }

    List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top())) out.add(0, d);
        return out;
    }

    /** Visible views of the windows a user sees (showing dialogs, then the top activity), children first. */
    List<View> views() {
        List<View> out = new ArrayList<>();
        for (Dialog d : dialogs()) walk(d.getWindow().getDecorView(), out);
        if (top() != null) walk(top().getWindow().getDecorView(), out);
        return out;
    }

    static void walk(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
        out.add(v);
    }

    static String plain(CharSequence s) {
        return s == null ? "" : Normalizer.normalize(s.toString(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim().toLowerCase();
    }

    static boolean matches(View v, String want, boolean exact) {
        String w = plain(want), text = v instanceof TextView ? plain(((TextView) v).getText()) : "", desc = plain(v.getContentDescription());
        return exact ? text.equals(w) || desc.equals(w) : (!w.isEmpty() && (text.contains(w) || desc.contains(w)));
    }

    void type(String hint, String value) {
        for (View v : views())
            if (v instanceof EditText && v.isEnabled() && plain(((EditText) v).getHint()).contains(plain(hint))) {
                EditText e = (EditText) v;
                e.requestFocus(); e.setText(value); e.setSelection(e.length());
                return;
            }
        throw new AssertionError("campo não encontrado: " + hint);
    }

    void press(String text, boolean longPress) throws Exception {
        List<View> all = views();
        for (boolean exact : new boolean[] {true, false})
            for (View v : all)
                if (v.isEnabled() && matches(v, text, exact)) { tap(v, longPress); return; }
        // Not on screen: look through the lists' adapters, as a user would scroll.
        for (View v : all) {
            if (!(v instanceof AdapterView) || ((AdapterView<?>) v).getAdapter() == null) continue;
            AdapterView<?> av = (AdapterView<?>) v;
            for (int p = 0; p < Math.min(av.getAdapter().getCount(), 1000); p++) {
                List<View> item = new ArrayList<>();
                walk(av.getAdapter().getView(p, null, (ViewGroup) av), item);
                if (item.stream().anyMatch(x -> matches(x, text, false))) {
                    av.setSelection(p);
                    settle(100);
                    View shown = av.getChildAt(p - av.getFirstVisiblePosition());
                    item(av, shown != null ? shown : item.get(item.size() - 1), p, longPress);
                    return;
                }
            }
        }
        throw new AssertionError("não encontrado: " + text);
    }

    /** Like a finger: the nearest clickable view up from the match, or the list item that holds it. */
    void tap(View v, boolean longPress) {
        View t = v;
        for (View child = v; t != null; child = t, t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (t instanceof AdapterView && !(t instanceof Spinner) && t != v) {
                item((AdapterView<?>) t, child, ((AdapterView<?>) t).getPositionForView(child), longPress);
                return;
            }
            if (longPress ? t.isLongClickable() : t.isClickable()) break;
        }
        if (t == null) t = v;
        if (longPress) t.performLongClick(); else t.performClick();
    }

    static void item(AdapterView<?> av, View view, int position, boolean longPress) {
        long id = av.getItemIdAtPosition(position);
        if (!longPress) av.performItemClick(view, position, id);
        else if (av.getOnItemLongClickListener() != null) av.getOnItemLongClickListener().onItemLongClick(av, view, position, id);
        else view.performLongClick();
    }

    /** Key down and up to the top window; an unused arrow moves the focus, as the system does. */
    void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("tecla desconhecida: " + name);
        List<Dialog> ds = dialogs();
        Window w = ds.isEmpty() ? top().getWindow() : ds.get(0).getWindow();
        ReflectionHelpers.callInstanceMethod(w.getDecorView().getViewRootImpl(), "ensureTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0), up = new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0);
        Window.Callback target = ds.isEmpty() ? top() : ds.get(0);
        boolean used = target.dispatchKeyEvent(down) | target.dispatchKeyEvent(up);
        int dir = Map.of(KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT).getOrDefault(code, 0);
        View focus = w.getCurrentFocus(), next = focus == null || used || dir == 0 ? null : focus.focusSearch(dir);
        if (!used && dir != 0 && focus == null) w.getDecorView().requestFocus(dir);
        if (next != null) next.requestFocus(dir);
    }

    /** The focused view of the top window, told by its own text or the first text inside it. */
    void focus() {
        List<Dialog> ds = dialogs();
        View f = (ds.isEmpty() ? top().getWindow() : ds.get(0).getWindow()).getCurrentFocus();
        List<View> inside = new ArrayList<>();
        if (f != null) { walk(f, inside); inside.add(0, f); }
        System.out.println("foco: " + inside.stream().map(HorizonDevice::label).filter(x -> !x.isBlank()).findFirst()
                .orElse(f == null ? "-" : f.getClass().getSimpleName()));
    }

    void print() {
        System.out.println("== tela: " + top().getClass().getName());
        texts(top().getWindow().getDecorView(), false);
        for (Dialog d : dialogs()) { System.out.println("-- diálogo --"); texts(d.getWindow().getDecorView(), false); }
    }

    /** Visible texts in tree order; "* " marks the focused view or what it holds. */
    static void texts(View v, boolean focused) {
        if (v.getVisibility() != View.VISIBLE) return;
        focused |= v.isFocused();
        String line = label(v);
        if (!line.isBlank()) System.out.println((focused ? "* " : "  ") + line.replace('\n', ' '));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), focused);
    }

    /** What a user reads on one view: its text, an input's text or [hint], or [content description]. */
    static String label(View v) {
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            boolean secret = (e.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            return e.length() == 0 ? "[" + e.getHint() + "]" : secret ? "•".repeat(e.length()) : e.getText().toString();
        }
        if (v instanceof TextView && ((TextView) v).length() > 0)
            return ((TextView) v).getText() + (v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? " [x]" : " [ ]" : "");
        CharSequence d = v.getContentDescription();
        return d == null || d.length() == 0 ? "" : "[" + d + "]";
    }

    /** PNG of the top activity with its dialogs centred over a dimmed screen. */
    void shot(String path) throws Exception {
        View d = top().getWindow().getDecorView();
        if (d.getWidth() == 0) { // not laid out: lay it out on the 1280x720 screen
            int exactly = View.MeasureSpec.EXACTLY;
            d.measure(View.MeasureSpec.makeMeasureSpec(1280, exactly), View.MeasureSpec.makeMeasureSpec(720, exactly));
            d.layout(0, 0, 1280, 720);
        }
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        d.draw(canvas);
        List<Dialog> ds = dialogs();
        Collections.reverse(ds);
        for (Dialog g : ds) {
            View v = g.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((b.getWidth() - v.getWidth()) / 2f, (b.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.setMatrix(null);
        }
        File f = new File(path).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("captura: " + f);
    }
}
