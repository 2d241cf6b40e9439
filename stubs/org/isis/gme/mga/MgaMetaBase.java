// Stand-in for GME (org.isis.gme.mga), not GME: it reads the project from a GME XML export.
package org.isis.gme.mga;

public class MgaMetaBase {

    private final String name;

    public MgaMetaBase(String name) {
        this.name = name;
    }

    /** The kind of the object in the meta model. */
    public String getName() {
        return name;
    }
}
