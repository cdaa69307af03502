/*
 * Holds a backend operation as a type id plus an HTTP or an MQTT protobuf operation message.
 * Instances come from an OperationType, which must carry one of the two kinds, or from another
 * instance. The setters allow any mix, including both kinds or neither. equals and hashCode
 * compare all three fields, and toString reports the kind, checking HTTP first.
 */
package coreservices.models;

import domain.backend.proto.TTVICTVehicleTransactionTypeListV1.HttpOperationType;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1.MqttOperationType;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1.OperationType;

import java.util.Objects;

public class BackendOperation {

    private String operationTypeId;

    private MqttOperationType mqttOperationType;

    private HttpOperationType httpOperationType;

    public BackendOperation() {
    }

    public BackendOperation(final BackendOperation that) {
        // Each message is rebuilt through its builder, giving an equal message. A null field stays
        // null instead of failing on the builder call.
        this.httpOperationType = that.getHttpOperationType() != null ? that.getHttpOperationType().toBuilder().build() : null;
        this.mqttOperationType = that.getMqttOperationType() != null ? that.getMqttOperationType().toBuilder().build() : null;
        this.operationTypeId = that.getOperationTypeId();
    }

    public BackendOperation(OperationType operationType) {
        this.operationTypeId = operationType.getOperationTypeId();
        // HTTP is checked first, so if both kinds were present only the HTTP message would be
        // kept.
        if (operationType.hasHttpOperationType()) {
            this.httpOperationType = operationType.getHttpOperationType().toBuilder().build();
        } else if (operationType.hasMqttOperationType()) {
            this.mqttOperationType = operationType.getMqttOperationType().toBuilder().build();
        } else {
            throw new IllegalArgumentException("operationType is neither HttpOperation nor MqttOperation");
        }
    }

    public String getOperationTypeId() {
        return operationTypeId;
    }

    public void setOperationTypeId(final String operationTypeId) {
        this.operationTypeId = operationTypeId;
    }

    public MqttOperationType getMqttOperationType() {
        return mqttOperationType;
    }

    public void setMqttOperationType(final MqttOperationType mqttOperationType) {
        this.mqttOperationType = mqttOperationType;
    }

    public HttpOperationType getHttpOperationType() {
        return httpOperationType;
    }

    public void setHttpOperationType(final HttpOperationType httpOperationType) {
        this.httpOperationType = httpOperationType;
    }

    @Override
    public String toString() {
        // The HTTP check comes first, so an object with both kinds set prints as HttpOperation.
        // One with neither kind set prints as UnknownOperation.
        if (this.getHttpOperationType() != null) {
            return "BackendOperation{ HttpOperation: operationTypeId=" + operationTypeId + "}";
        } else if (this.getMqttOperationType() != null) {
            return "BackendOperation{ MqttOperation: operationTypeId=" + operationTypeId + "}";
        } else {
            return "BackendOperation{ UnknownOperation: operationTypeId=" + operationTypeId + "}";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass is never equal to a plain
        // BackendOperation.
        if (o == null || getClass() != o.getClass()) return false;
        final BackendOperation that = (BackendOperation) o;
        return Objects.equals(operationTypeId, that.operationTypeId) && Objects.equals(mqttOperationType, that.mqttOperationType) && Objects.equals(httpOperationType, that.httpOperationType);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hash
        // codes.
        return Objects.hash(operationTypeId, mqttOperationType, httpOperationType);
    }
}
