package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere): a started config. */
public final class BoxService implements InterfaceUpdateListener {
    private final PlatformInterface platform;
    private final TunOptions tunOptions;
    private boolean monitoring;
    public int tunFd = -1;
    public String defaultInterfaceName;
    public int defaultInterfaceIndex = -1;

    BoxService(PlatformInterface platform, TunOptions tunOptions) {
        this.platform = platform;
        this.tunOptions = tunOptions;
    }

    public void start() throws Exception {
        if (platform.usePlatformInterfaceGetter()) {
            StringBuilder names = new StringBuilder();
            NetworkInterfaceIterator interfaces = platform.getInterfaces();
            while (interfaces.hasNext()) {
                names.append(' ').append(interfaces.next().getName());
            }
            platform.writeLog("interfaces:" + names);
        }
        if (platform.usePlatformDefaultInterfaceMonitor()) {
            platform.startDefaultInterfaceMonitor(this);
            monitoring = true;
        }
        if (tunOptions != null) {
            tunFd = platform.openTun(tunOptions);
            platform.writeLog("tun opened, fd " + tunFd);
        }
    }

    public void close() throws Exception {
        if (monitoring) {
            monitoring = false;
            platform.closeDefaultInterfaceMonitor(this);
        }
    }

    @Override
    public void updateDefaultInterface(String interfaceName, int interfaceIndex) {
        defaultInterfaceName = interfaceName;
        defaultInterfaceIndex = interfaceIndex;
        platform.writeLog("default interface: " + interfaceName + " (" + interfaceIndex + ")");
    }
}
