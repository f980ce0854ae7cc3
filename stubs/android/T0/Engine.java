// Stand-in for the outside minified player engine that HorizonPlayerControls drives by reflection
// (the host activity's field G); that code is not available, so this plain class is written from
// those callers alone. It plays nothing: it keeps an address, a duration, play/pause, a position
// that advances with SystemClock.uptimeMillis while playing (Robolectric's clock in tests), a short
// fixed track list and the last track-selection parameters given to W.
package T0;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine {
    /** A track's format: d = language, b = label. */
    public static final class Format {
        public final String d, b;
        public Format(String language, String label) { d = language; b = label; }
    }
    /** A group as the player reports it: b = the track group, d = support per track (4 = handled). */
    public static final class Group {
        public final z0.V b;
        public final int[] d;
        public Group(z0.V group, int... support) { b = group; d = support; }
    }
    /** Current tracks: a = the groups. */
    public static final class Tracks {
        public final List<Group> a;
        public Tracks(Group... groups) { a = Collections.unmodifiableList(Arrays.asList(groups)); }
    }

    private final Tracks tracks = new Tracks(
            new Group(new z0.V(1, new Format("pt", "")), 4),
            new Group(new z0.V(3, new Format("pt", "Forçada"), new Format("en", null)), 4, 4));
    private String address;
    private long duration, base, since;
    private boolean playing;
    private z0.Z parameters = new j();

    /** Starts the address from the given position, playing. */
    public void start(String address, long duration, long from) {
        this.address = address; this.duration = duration; playing = true; l(0, from);
    }
    public String address() { return address; }

    /** Position in ms. */
    public long x() {
        long position = base + (playing ? SystemClock.uptimeMillis() - since : 0L);
        return duration > 0 ? Math.min(position, duration) : position;
    }
    /** Duration in ms, 0 while unknown. */
    public long C() { return duration; }
    /** Play when ready. */
    public void U(boolean play) { base = x(); since = SystemClock.uptimeMillis(); playing = play; }
    public boolean D() { return playing; }
    /** Seek within the given window. */
    public void l(int window, long position) { base = Math.max(0L, position); since = SystemClock.uptimeMillis(); }
    public Tracks A() { return tracks; }
    public j G() { return (j) parameters; }
    public void W(z0.Z parameters) { this.parameters = parameters; }
}
