// Stand-in for what the JVM host lacks of android.os.ParcelFileDescriptor under Robolectric: detachFd, which
// XrayBackend uses to hand the tun descriptor to libXray, needs the Android-only FileDescriptor.getOwnerId$ and fdsan.
// Here it returns the descriptor's number; the rest is Robolectric's own shadow, which this one extends and replaces.
package shadows;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunFd extends ShadowParcelFileDescriptor {
    @Implementation protected int detachFd() { return getFd(); }
}
