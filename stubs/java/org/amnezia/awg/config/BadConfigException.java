// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which is not published: a malformed tunnel config.
package org.amnezia.awg.config;

public final class BadConfigException extends Exception {
    public BadConfigException(String message) { super(message); }
}
