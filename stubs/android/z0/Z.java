// Stand-in for the outside minified player library that HorizonPlayerControls drives by reflection;
// that code is not available, so this plain class is written from those callers alone.
// z0.Z: the track-selection parameters type the engine's W(...) takes.
package z0;

public abstract class Z {
}
