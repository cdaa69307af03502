/*
 * Holds shared string constants for cloud messaging: metadata keys and content-type suffixes. Each
 * metadata key is META_DATA_PREFIX followed by a name; for example, REQUEST_URL is
 * "#Meta#RequestUrl" and WIRE_JOB_ID is "#Meta#JobMsgId". All keys therefore share one
 * recognizable prefix.
 */
package coreservices.cloud;

public class CloudMessageMetaData {

    public static final String META_DATA_PREFIX = "#Meta#";
    public static final String REQUEST_URL = META_DATA_PREFIX + "RequestUrl";
    public static final String REQUEST_URL_QUERY = META_DATA_PREFIX + "RequestUrlQuery";
    public static final String REQUEST_HEADERS = META_DATA_PREFIX + "RequestHeaders";
    public static final String REQUEST_METHOD = META_DATA_PREFIX + "RequestMethod";

    public static final String REQUEST_TOKEN = META_DATA_PREFIX + "RequestToken";
    public static final String REQUEST_TOKEN_SCOPE = META_DATA_PREFIX + "RequestTokenScope";

    public static final String TTL_IN_SECONDS = META_DATA_PREFIX + "TimeToLiveSeconds";

    public static final String RESPONSE_HEADERS = META_DATA_PREFIX + "ResponseHeaders";

    public static final String PARENT_PUBSUB_ID = META_DATA_PREFIX + "ParentPubSubId";
    public static final String RESPONSE_PUBSUB_ID = META_DATA_PREFIX + "ResponsePubSubId";
    public static final String WIRE_JOB_ID = META_DATA_PREFIX + "JobMsgId";
    public static final String WIRE_MSG_ID = META_DATA_PREFIX + "WireMsgId";
    public static final String RESULT_FOR_PUBSUB = META_DATA_PREFIX + "ResultForPubsub";
    public static final String MAX_RETRIES = META_DATA_PREFIX + "MaxRetries";
    public static final String PUBLICATION_ID = META_DATA_PREFIX + "PublicationId";
    public static final String USER_MBB_ID = META_DATA_PREFIX + "UserMbbId";
    public static final String RESPONSE_HTTP_CODE = META_DATA_PREFIX + "ResponseHttpCode";

    /**
     * The three content-type suffixes do not use META_DATA_PREFIX. PROTOBUF_ENDING and
     * PROTOBUF_ODC_ENDING are distinct strings: an endsWith check for "+proto" does not match a
     * value ending in "+protobuf".
     */
    public static final String PROTOBUF_ENDING = "+proto";

    public static final String PROTOBUF_ODC_ENDING = "+protobuf";

    public static final String XML_ENDING = "+xml";
}
