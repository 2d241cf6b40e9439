// Stand-in for GME (org.isis.gme.mga), not GME: it reads the project from a GME XML export.
package org.isis.gme.mga;

import org.isis.jaut.Dispatch;

public class MgaReference extends MgaObject {

    public MgaReference(Dispatch dispatch) {
        super(dispatch);
    }

    public MgaObject getReferred() {
        return getObject(element.getAttribute("referred"));
    }
}
