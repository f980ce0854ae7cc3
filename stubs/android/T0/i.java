// Stand-in for the outside minified player library that HorizonPlayerControls drives by reflection;
// that code is not available, so this plain class is written from those callers alone.
// T0.i: builder of T0.j: r = disabled track types, q = overrides (group -> z0.W), a(type) clears the
// overrides of one type.
package T0;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class i {
    public final Set<Integer> r;
    public final Map<Object, Object> q;

    public i(j from) { r = new HashSet<>(from.disabled); q = new LinkedHashMap<>(from.overrides); }

    public i a(int type) {
        q.keySet().removeIf(group -> group instanceof z0.V && ((z0.V) group).c == type);
        return this;
    }
}
