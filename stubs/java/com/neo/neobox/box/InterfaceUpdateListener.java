package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere): told of the default interface. */
public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex);
}
