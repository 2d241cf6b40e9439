// Stand-in for GME (org.isis.gme.mga), not GME: it reads the project from a GME XML export.
package org.isis.gme.mga;

import org.isis.jaut.Dispatch;

public class MgaAttribute extends Dispatch {

    public MgaAttribute(Dispatch dispatch) {
        super(dispatch);
    }

    /** The attribute's kind. */
    public MgaMetaBase getMeta() {
        return new MgaMetaBase(element.getAttribute("kind"));
    }

    /** The attribute's whole text. */
    public Object getValue() {
        return element.getTextContent();
    }
}
