/*
 * Stand-in for the TUN device, which the JVM does not have: a Robolectric shadow of
 * VpnService.Builder that records the address and route it is given, and whose establish() hands
 * out a descriptor on a temporary file.
 */
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    // What the latest builder was given, and the device it opened.
    public static String address;
    public static String route;
    public static ParcelFileDescriptor device;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        ShadowVpnServiceBuilder.address = address + "/" + prefixLength;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        route = address + "/" + prefixLength;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        device = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        return device;
    }
}
