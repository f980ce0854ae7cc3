// Stand-in for the outside minified player library that HorizonPlayerControls drives by reflection;
// that code is not available, so this plain class is written from those callers alone.
// T0.j: fixed track-selection parameters (disabled track types and overrides), built from a T0.i.
package T0;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class j extends z0.Z {
    public final Set<Integer> disabled;
    public final Map<Object, Object> overrides;

    /** Nothing disabled, no overrides. */
    public j() { disabled = Collections.emptySet(); overrides = Collections.emptyMap(); }

    public j(i builder) {
        disabled = Collections.unmodifiableSet(new HashSet<>(builder.r));
        overrides = Collections.unmodifiableMap(new LinkedHashMap<>(builder.q));
    }
}
