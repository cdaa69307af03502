package coreservices.keyvaluestore;

import coreservices.viwi.ViwiUUIDType5;

import java.util.UUID;

/**
 * Name based (version 5) UUIDs of key value store items.
 */
public final class KvsUuidType5 {
    /**
     * Namespace of the item names (the RFC 4122 URL namespace, as items are addressed by URI).
     */
    public static final UUID NAMESPACE_KVS = UUID.fromString("6ba7b811-9dad-11d1-80b4-00c04fd430c8");

    private KvsUuidType5() {
    }

    public static UUID nameUUIDFromNamespaceAndString(UUID namespace, String name) {
        return ViwiUUIDType5.nameUUIDFromNamespaceAndString(namespace, name);
    }
}
