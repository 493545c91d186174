/*
 * Builds a lowercase hex SHA-256 fingerprint of a curve. It hashes the mode's UTF-8 bytes, then a
 * big-endian buffer holding the point count, sdr, maximum, every nit value and every luma value.
 */
package top.pribenix.lumacurve.refactor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class CurveIdentity {
    public static String of(String mode, float[] nits, float[] lumas, float sdr, float maximum) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(mode.getBytes(StandardCharsets.UTF_8));
            // The 12 bytes cover the count int plus two floats, and each array entry adds 4 bytes;
            // for example, 3 nits and 3 lumas give 36 bytes.
            ByteBuffer payload = ByteBuffer.allocate(12 + (nits.length + lumas.length) * 4);
            payload.putInt(nits.length).putFloat(sdr).putFloat(maximum);
            for (float value : nits) payload.putFloat(value);
            for (float value : lumas) payload.putFloat(value);
            StringBuilder builder = new StringBuilder();
            // Masking with 0xff keeps negative bytes as two hex digits, so the result is always 64
            // characters.
            for (byte value : digest.digest(payload.array())) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(error);
        }
    }
}
