// Stand-in for GME (org.isis.gme.mga), not GME: it reads the project from a GME XML export.
package org.isis.gme.mga;

import org.isis.jaut.Dispatch;
import org.w3c.dom.Element;

public class MgaObject extends Dispatch {

    public MgaObject(Dispatch dispatch) {
        super(dispatch);
    }

    public String getID() {
        return element.getAttribute("id");
    }

    public String getName() {
        return childText("name");
    }

    /** GME's object types: model 1, atom 2, reference 3, connection 4, folder 6; anything else 0. */
    public int getObjType() {
        switch (element.getTagName()) {
        case "model":
            return 1;
        case "atom":
            return 2;
        case "reference":
            return 3;
        case "connection":
            return 4;
        case "folder":
            return 6;
        default:
            return 0;
        }
    }

    public MgaMetaBase getMetaBase() {
        return new MgaMetaBase(element.getAttribute("kind"));
    }

    public MgaObject getParent() {
        return new MgaObject(new Dispatch((Element) element.getParentNode()));
    }

    public MgaObjects getChildObjects() {
        MgaObjects objects = new MgaObjects();
        for (Element child : children()) {
            MgaObject object = new MgaObject(new Dispatch(child));
            if (object.getObjType() != 0) {
                objects.add(object);
            }
        }
        return objects;
    }

    /** The object of the same project whose id is given. */
    protected MgaObject getObject(String id) {
        return new MgaObject(new Dispatch(find(id)));
    }
}
