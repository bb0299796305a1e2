/*
 * The wire form of the messages between a proxy and its servers on radarlink:reward: a format
 * byte, the kind, the time the message was made and the body, followed by an HMAC-SHA256 of all
 * of it under the shared proxy-secret. open refuses a message whose signature does not match or
 * whose time lies more than MAX_AGE away from now.
 */
package org.solrirel.link.core.proxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signs and checks the reward messages with the proxy-secret. */
final class SignedMessages {

    static final byte REWARD = 1;
    static final byte ACK = 2;

    /** How far a message's time may lie from now before it is refused. */
    static final Duration MAX_AGE = Duration.ofSeconds(60);

    private static final byte FORMAT = 1;
    private static final String ALGORITHM = "HmacSHA256";
    private static final int MAC_LENGTH = 32;
    private static final int HEAD_LENGTH = 1 + 1 + Long.BYTES;

    /** A body writer that may throw the IOException of DataOutputStream. */
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /** A message that failed a check. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String reason) {
            super(reason);
        }
    }

    private final SecretKeySpec key;
    private final Clock clock;

    SignedMessages(String secret, Clock clock) {
        this.key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM);
        this.clock = clock;
    }

    byte[] sign(byte kind, Body body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(FORMAT);
            out.writeByte(kind);
            out.writeLong(clock.millis());
            body.write(out);
            out.write(mac(bytes.toByteArray()));
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** The body of a signed, fresh message of the given kind. */
    DataInputStream open(byte[] message, byte kind) throws Refused {
        if (message.length < HEAD_LENGTH + MAC_LENGTH) {
            throw new Refused("too short");
        }
        int signed = message.length - MAC_LENGTH;
        byte[] expected = mac(Arrays.copyOf(message, signed));
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(message, signed, message.length))) {
            throw new Refused("bad signature (is proxy-secret the same on the proxy and the server?)");
        }
        ByteBuffer head = ByteBuffer.wrap(message, 0, HEAD_LENGTH);
        if (head.get() != FORMAT || head.get() != kind) {
            throw new Refused("unknown message");
        }
        long age = Math.abs(clock.millis() - head.getLong());
        if (age > MAX_AGE.toMillis()) {
            throw new Refused("made " + age / 1000 + " s away from now (are both clocks right?)");
        }
        return new DataInputStream(new ByteArrayInputStream(message, HEAD_LENGTH, signed - HEAD_LENGTH));
    }

    /** The body of a message as it stands, unchecked; for naming the vote of a refused reply. */
    static DataInputStream unchecked(byte[] message) {
        int length = Math.max(0, message.length - HEAD_LENGTH - MAC_LENGTH);
        return new DataInputStream(new ByteArrayInputStream(message, Math.min(HEAD_LENGTH, message.length), length));
    }

    private byte[] mac(byte[] data) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(key);
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is one of the algorithms every Java platform must have.
            throw new IllegalStateException(e);
        }
    }
}
