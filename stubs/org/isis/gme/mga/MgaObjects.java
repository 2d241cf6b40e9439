// Stand-in for GME (org.isis.gme.mga), not GME: it reads the project from a GME XML export.
package org.isis.gme.mga;

import java.util.ArrayList;
import java.util.List;

public class MgaObjects {

    private final List<MgaObject> objects = new ArrayList<MgaObject>();

    void add(MgaObject object) {
        objects.add(object);
    }

    public int getCount() {
        return objects.size();
    }

    /** Counted from 0, as the callers count. */
    public MgaObject getItem(int index) {
        return objects.get(index);
    }
}
