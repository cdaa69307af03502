// Stand-in for the WirelessCar backend of the Mod4 variant sending a job over MQTT: a client of the broker stand-in
// (standins.Broker) that publishes the job's protobuf payload in a wire message V3 on the topic of the job's MQTT
// operation (the operation id of the CSM's transaction list, as the unit subscribes it under IntegrationTest). The line
//   backend dataplan status=<LOW_DATA_BALANCE, NO_DATA_BALANCE, TIME_EXPIRED, OK, ...>
// sends the customer data plan job (NotifyCustomerDataplanJob) with that status;
//   backend vtatl FULLY_OPERATIONAL <transaction id> ...
// the vehicle transaction activation type list with that SIM operation status and these transactions active;
//   backend installedbase
// the request of the vehicle installed base; the installed base that the unit uploads is logged.
package standins.backend;

import com.google.protobuf.Message;

import coreservices.util.BackendUtil;

import domain.backend.proto.TTBUNCONCTNotifyCustomerDataplanJobV1;
import domain.backend.proto.TTVICOUploadVehicleInstalledBaseV1;
import domain.backend.proto.TTVICTRequestVehicleInstalledBaseV1;
import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1;
import domain.backend.proto.WireMessageV3;

import java.util.Arrays;
import java.util.UUID;

import mitetec.util.Log;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import standins.Broker;
import standins.VehiclePeer;
import standins.ViwiPeers;

public final class WirelessCarJobs {
    private static final String LOG_TAG = "WirelessCarJobs";
    /** The Mod4 transaction management, whose operations' topics are "TTVI-TransactionManagement_<operation>". */
    private static final String MANAGEMENT = "TTVI-TransactionManagement";

    private static MqttClient sClient;

    private WirelessCarJobs() {
    }

    /** Registers the lines "backend dataplan status=...", "backend vtatl ..." and "backend installedbase". */
    public static void install() {
        VehiclePeer.command("backend dataplan", words -> {
            Object[] values = VehiclePeer.values(words, 0);
            String status = (values.length > 1 && "status".equals(values[0])) ? String.valueOf(values[1]) : "";
            TTBUNCONCTNotifyCustomerDataplanJobV1 job = TTBUNCONCTNotifyCustomerDataplanJobV1.newBuilder()
                    .setStatus(TTBUNCONCTNotifyCustomerDataplanJobV1.StatusType.valueOf("STATUS_TYPE_" + status))
                    .build();
            publish(ViwiPeers.DATAPLAN_OPERATION, job);
        });
        VehiclePeer.command("backend vtatl", words -> publish(MANAGEMENT + "_VehicleTransactionActivationTypeList",
                vtatl(TTVICTVehicleTransactionActivationTypeListV1.SimOperationStatus.valueOf("SIM_OPERATION_STATUS_"
                        + words[0]), Arrays.copyOfRange(words, 1, words.length))));
        VehiclePeer.command("backend installedbase", words -> publish(MANAGEMENT + "_RequestVehicleInstalledBase",
                TTVICTRequestVehicleInstalledBaseV1.newBuilder().setSendVehicleInstalledBase(true).build()));
    }

    /** The vehicle transaction activation type list: the SIM operation status, these transactions active. */
    public static TTVICTVehicleTransactionActivationTypeListV1 vtatl(
            TTVICTVehicleTransactionActivationTypeListV1.SimOperationStatus simOperationStatus, String... transactions) {
        TTVICTVehicleTransactionActivationTypeListV1.Builder vtatl = TTVICTVehicleTransactionActivationTypeListV1
                .newBuilder().setSimOperationStatus(simOperationStatus);
        for (String transaction : transactions) {
            vtatl.addTransactionActivationTypes(TTVICTVehicleTransactionActivationTypeListV1.TransactionActivationType
                    .newBuilder().setTransactionTypeId(transaction).setActivationState(true));
        }
        return vtatl.build();
    }

    /** The wire message V3 of a payload as the backend sends it (protobuf, its schema, one hour to live). */
    public static WireMessageV3 wire(Message payload) {
        return WireMessageV3.newBuilder()
                .setPayloadFormat(WireMessageV3.PayloadFormat.PAYLOAD_FORMAT_PROTOBUF3)
                .setPayloadSchemaName(BackendUtil.getPayloadSchemaOrDefault(payload, ""))
                .setPayload(payload.toByteString())
                .setExpirationTimestamp(System.currentTimeMillis() / 1000 + 3600)
                .setMessageId("be-" + System.nanoTime())
                .build();
    }

    private static synchronized void publish(String topic, Message payload) throws MqttException {
        if (sClient == null) {
            sClient = new MqttClient(Broker.URL, "wirelesscar-" + UUID.randomUUID(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName("backend");
            options.setPassword("backend".toCharArray());
            Broker.connect(sClient, options, MANAGEMENT + "_UploadVehicleInstalledBase", (upload, message) ->
                    Log.i(LOG_TAG, "received the installed base: " + TTVICOUploadVehicleInstalledBaseV1.parseFrom(
                            WireMessageV3.parseFrom(message.getPayload()).getPayload()).toString().trim()));
        }
        sClient.publish(topic, wire(payload).toByteArray(), 1, false);
        Log.i(LOG_TAG, "published on " + topic + ": " + payload.toString().trim());
    }
}
