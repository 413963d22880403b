package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere): where the core keeps its files. */
public final class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public String username;
    public boolean isTVOS;
    public boolean fixAndroidStack;
}
