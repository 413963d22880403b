package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere). */
public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
