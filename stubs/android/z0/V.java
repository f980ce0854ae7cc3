// Stand-in for the outside minified player library that HorizonPlayerControls drives by reflection;
// that code is not available, so this plain class is written from those callers alone.
// z0.V: a track group: c is the track type (1 audio, 3 text), d its formats (T0.Engine.Format).
package z0;

public final class V {
    public final int c;
    public final Object[] d;

    public V(int type, Object... formats) { c = type; d = formats; }
}
