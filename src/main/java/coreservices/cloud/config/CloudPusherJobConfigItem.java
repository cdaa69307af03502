/*
 * Holds one job's routing settings: service and operation ids, payload schema and format, a
 * pubSubId and the transport protocol, all as plain strings with getters and setters.
 */
package coreservices.cloud.config;

public class CloudPusherJobConfigItem {

    /**
     * Known protocol values; setProtocol stores any string and does not restrict the field to
     * these two.
     */
    public static final String PROTOCOL_MQTT = "MQTT";
    public static final String PROTOCOL_HTTP = "HTTP";

    /**
     * Payload format names; setPayloadFormat takes any string, so these values are not enforced.
     */
    public static final String PAYLOAD_FORMAT_EXI = "EXI";
    public static final String PAYLOAD_FORMAT_PROTO = "ProtoBuf3";
    public static final String PAYLOAD_FORMAT_JSON = "JSON";
    public static final String PAYLOAD_FORMAT_XML = "XML";

    /**
     * Protected so subclasses and same-package classes such as CloudPusherJobConfig read them
     * directly; with the empty-string defaults, a fresh item's lookup key there is the empty
     * string.
     */
    protected String serviceId = "";
    protected String operationId = "";
    protected String payloadSchema = "";
    protected String payloadFormat = "";
    protected String pubSubId = "";
    /**
     * A new item uses MQTT until setProtocol changes it.
     */
    protected String protocol = PROTOCOL_MQTT;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(final String serviceId) {
        this.serviceId = serviceId;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(final String operationId) {
        this.operationId = operationId;
    }

    public String getPayloadSchema() {
        return payloadSchema;
    }

    public void setPayloadSchema(final String payloadSchema) {
        this.payloadSchema = payloadSchema;
    }

    public String getPayloadFormat() {
        return payloadFormat;
    }

    public void setPayloadFormat(final String payloadFormat) {
        this.payloadFormat = payloadFormat;
    }

    public String getPubSubId() {
        return pubSubId;
    }

    public void setPubSubId(final String pubSubId) {
        this.pubSubId = pubSubId;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        // Labels the output CloudPusherJobConfig and prints the operation id as operation; null
        // fields print as null.
        return "CloudPusherJobConfig{" +
                "serviceId=" + serviceId +
                ", operation=" + operationId +
                ", payloadSchema=" + payloadSchema +
                ", payloadFormat=" + payloadFormat +
                ", pubSubId=" + pubSubId +
                ", protocol=" + protocol +
                "}";
    }
}
