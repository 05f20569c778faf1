/*
 * Stand-in for the collector host's API (com.ibm.jac): the host program itself can't be had here.
 * A collector as the host describes it.
 */
package com.ibm.jac;

import java.util.Vector;

public interface Collector {

    int getReleaseNumber();

    String[] getCompatibleOS();

    /** The names of the parameters that the collector takes. */
    Vector getParameters();
}
