// Stand-in for the sibling mod b7_core's MissionRewardLimits: bounded byte values and the digest check.
package de.ixvenia.dtccore.api.mission;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

public final class MissionRewardLimits {
    /** A digest is a SHA-256 value. */
    public static final int DIGEST_BYTES = 32;
    public static final int MAX_BASE_MONEY = 500;
    public static final int MAX_MONEY = 625;
    public static final int MAX_CONTRACT_RANK = 5;
    public static final int MONEY_PERCENT_PER_RANK = 5;
    public static final int MAX_BONUS_PERCENT = 50;
    public static final int MAX_CHOICES = 5;
    public static final int MAX_SLOTS = 2;

    private MissionRewardLimits() {
    }

    /** Accepts exactly a 32-byte digest and returns it; anything else is rejected. */
    public static Bytes digest(Bytes value) {
        Objects.requireNonNull(value, "digest");
        if (value.length() != DIGEST_BYTES) {
            throw new IllegalArgumentException("Digest must be " + DIGEST_BYTES + " bytes");
        }
        return value;
    }

    static Bytes sha256(byte[] content) {
        try {
            return new Bytes(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** Immutable byte string with content equality. */
    public static final class Bytes {
        private final byte[] value;

        public Bytes(byte[] value) {
            this.value = Objects.requireNonNull(value, "bytes").clone();
        }

        public byte[] copy() {
            return value.clone();
        }

        public int length() {
            return value.length;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Bytes bytes && Arrays.equals(value, bytes.value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            return HexFormat.of().formatHex(value);
        }
    }
}
