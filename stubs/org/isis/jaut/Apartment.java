// Stand-in for GME's COM bridge, not GME: there is no COM apartment to enter here.
package org.isis.jaut;

public final class Apartment {

    private Apartment() {
    }

    /** Nothing to enter: the stand-in reads a GME XML export, not a COM server. */
    public static void enter(boolean multiThreaded) {
    }
}
