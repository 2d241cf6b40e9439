// Stand-in for GME (org.isis.gme.mga), not GME: it reads the project from a GME XML export.
package org.isis.gme.mga;

import org.isis.jaut.Dispatch;
import org.w3c.dom.Element;

public class MgaSimpleConnection extends MgaConnection {

    public MgaSimpleConnection(Dispatch dispatch) {
        super(dispatch);
    }

    public MgaObject getSrc() {
        return getEnd("src");
    }

    public MgaObject getDst() {
        return getEnd("dst");
    }

    /** The object that the connpoint of that role targets. */
    private MgaObject getEnd(String role) {
        for (Element child : children()) {
            if ("connpoint".equals(child.getTagName()) && role.equals(child.getAttribute("role"))) {
                return getObject(child.getAttribute("target"));
            }
        }
        return null;
    }
}
