// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which is not published: a tunnel as the backend sees it.
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    void onStateChange(State newState);
}
