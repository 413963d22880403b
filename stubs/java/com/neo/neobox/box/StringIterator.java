package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere). */
public interface StringIterator {
    boolean hasNext();

    String next();
}
