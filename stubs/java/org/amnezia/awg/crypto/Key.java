// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which is not published: a 32-byte Curve25519 key.
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    private final byte[] bytes;

    Key(byte[] bytes) { this.bytes = bytes.clone(); }

    /** Parses the 44-character Base64 form of a 32-byte key. */
    public static Key fromBase64(String text) {
        byte[] bytes;
        try { bytes = text.length() == 44 ? Base64.getDecoder().decode(text) : null; }
        catch (IllegalArgumentException error) { bytes = null; }
        if (bytes == null || bytes.length != 32) throw new IllegalArgumentException("Key must be Base64 of 32 bytes");
        return new Key(bytes);
    }

    public String toBase64() { return Base64.getEncoder().encodeToString(bytes); }
    public byte[] getBytes() { return bytes.clone(); }
    @Override public boolean equals(Object other) { return other instanceof Key && Arrays.equals(bytes, ((Key) other).bytes); }
    @Override public int hashCode() { return Arrays.hashCode(bytes); }
}
