// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which is not published: an X25519 key pair (BouncyCastle).
package org.amnezia.awg.crypto;

import java.security.SecureRandom;

import org.bouncycastle.math.ec.rfc7748.X25519;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** A new random, clamped private key. */
    public KeyPair() { this(random()); }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        byte[] pub = new byte[X25519.POINT_SIZE];
        X25519.generatePublicKey(privateKey.getBytes(), 0, pub, 0);
        publicKey = new Key(pub);
    }

    private static Key random() {
        byte[] key = new byte[X25519.SCALAR_SIZE];
        X25519.generatePrivateKey(new SecureRandom(), key);
        return new Key(key);
    }

    public Key getPrivateKey() { return privateKey; }
    public Key getPublicKey() { return publicKey; }
}
