// Stand-in for GME (org.isis.gme.mga), not GME: it reads the project from a GME XML export.
package org.isis.gme.mga;

import java.util.ArrayList;
import java.util.List;

public final class MgaUtil {

    private MgaUtil() {
    }

    /** The atoms of that kind directly in the model. */
    public static List<MgaAtom> getChildAtomList(MgaModel model, String kind) {
        List<MgaAtom> atoms = new ArrayList<MgaAtom>();
        for (MgaObject child : children(model, 2, kind)) {
            atoms.add(new MgaAtom(child));
        }
        return atoms;
    }

    /** The connections of that kind directly in the model. */
    public static List<MgaConnection> getChildConnectionList(MgaModel model, String kind) {
        List<MgaConnection> connections = new ArrayList<MgaConnection>();
        for (MgaObject child : children(model, 4, kind)) {
            connections.add(new MgaConnection(child));
        }
        return connections;
    }

    private static List<MgaObject> children(MgaModel model, int objType, String kind) {
        List<MgaObject> children = new ArrayList<MgaObject>();
        MgaObjects objects = model.getChildObjects();
        for (int i = 0; i < objects.getCount(); i++) {
            MgaObject child = objects.getItem(i);
            if (child.getObjType() == objType && kind.equals(child.getMetaBase().getName())) {
                children.add(child);
            }
        }
        return children;
    }
}
