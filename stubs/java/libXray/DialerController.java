// Stand-in for libXray (the Xray engine's Go library for Android), which can't be had: the socket protector callback.
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
