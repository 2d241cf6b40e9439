// Stand-in for GME (org.isis.gme.mga), not GME: it reads the project from a GME XML export.
package org.isis.gme.mga;

import org.isis.jaut.Dispatch;

public class MgaAtom extends MgaObject {

    public MgaAtom(Dispatch dispatch) {
        super(dispatch);
    }
}
