package coreservices.viwi;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Name based UUIDs of version 5 (SHA-1), RFC 4122 section 4.3.
 */
public final class ViwiUUIDType5 {

    private ViwiUUIDType5() {
    }

    /**
     * @return the version 5 UUID of the name (UTF-8) in the namespace
     */
    public static UUID nameUUIDFromNamespaceAndString(UUID namespace, String name) {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-1 not available", ex);
        }
        ByteBuffer namespaceBytes = ByteBuffer.allocate(16);
        namespaceBytes.putLong(namespace.getMostSignificantBits());
        namespaceBytes.putLong(namespace.getLeastSignificantBits());
        sha1.update(namespaceBytes.array());
        byte[] hash = sha1.digest(name.getBytes(StandardCharsets.UTF_8));
        hash[6] = (byte) ((hash[6] & 0x0f) | 0x50); // version 5
        hash[8] = (byte) ((hash[8] & 0x3f) | 0x80); // IETF variant
        ByteBuffer uuid = ByteBuffer.wrap(hash, 0, 16);
        return new UUID(uuid.getLong(), uuid.getLong());
    }
}
