// Stand-in for GME (org.isis.gme.mga), not GME: it reads the project from a GME XML export.
package org.isis.gme.mga;

import java.util.ArrayList;
import java.util.List;

import org.isis.jaut.Dispatch;
import org.w3c.dom.Element;

public class MgaAttributes extends Dispatch {

    private final List<MgaAttribute> attributes = new ArrayList<MgaAttribute>();

    /** The attribute children of the object that get("Attributes") returned. */
    public MgaAttributes(Dispatch dispatch) {
        super(dispatch);
        for (Element child : children()) {
            if ("attribute".equals(child.getTagName())) {
                attributes.add(new MgaAttribute(new Dispatch(child)));
            }
        }
    }

    public int getCount() {
        return attributes.size();
    }

    /** Counted from 0, as the callers count. */
    public MgaAttribute getItem(int index) {
        return attributes.get(index);
    }
}
