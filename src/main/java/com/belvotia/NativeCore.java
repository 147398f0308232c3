/*
 * Process-wide singleton that exposes the VPN backend's native methods; its static initializer
 * loads the two native libraries once, on first access, before any of these methods can be called.
 */
package com.belvotia;

public final class NativeCore {
    public static final NativeCore INSTANCE;

    static {
        NativeCore nativeCore = new NativeCore();
        INSTANCE = nativeCore;
        System.loadLibrary("changlian");
        System.loadLibrary("changlian_bridge");
    }

    private NativeCore() {
    }

    public final native void acknowledgeGuardianReconnect();

    public final native String preheatMihomo(String workDir, String libraryDir);

    public final native String queryGuardianStatus();

    public final native String queryVpnStatus();

    public final native String startVpnBackend(String yaml, int tunFd, String tunAddress, String libraryDir);

    public final native void stopVpnBackend();
}
