/*
 * Holds metadata key names, each built by prefixing META_DATA_PREFIX.
 */
package coreservices.pubsub;

public class MessageMetaData {
    /** Prefix for metadata keys */
    public static final String META_DATA_PREFIX = "#Meta#";

    public static final String PARENT_PUB_SUB_TOPIC = META_DATA_PREFIX + "ParentPubSubTopic";
}
