package com.neo.neobox.box;

/** Stand-in for the com.neo.neobox core library (not served anywhere): what the core asks of the app. */
public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    void writeLog(String message);

    boolean includeAllNetworks();

    boolean useProcFS();

    boolean underNetworkExtension();

    boolean usePlatformDefaultInterfaceMonitor();

    boolean usePlatformInterfaceGetter();

    boolean usePlatformAutoDetectInterfaceControl();

    WIFIState readWIFIState();

    NetworkInterfaceIterator getInterfaces() throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    int findConnectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

    String packageNameByUid(int uid) throws Exception;

    int uidByPackageName(String packageName) throws Exception;

    void sendNotification(Notification notification) throws Exception;

    void clearDNSCache();
}
