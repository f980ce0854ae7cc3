// Stand-in for the outside minified player library that HorizonPlayerControls drives by reflection;
// that code is not available, so this plain class is written from those callers alone.
// z0.W: an override that pins the listed track indexes of one group.
package z0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class W {
    public final V group;
    public final List<Integer> tracks;

    public W(V group, List<Integer> tracks) {
        this.group = group;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }
}
