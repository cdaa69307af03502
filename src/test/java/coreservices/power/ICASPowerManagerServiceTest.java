package coreservices.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.IMessageObserver;
import coreservices.pubsub.IPubSubHandler;
import coreservices.pubsub.PubSubHandlerProxy;

import domain.vehicle.v1.models.NetworkManagementStatus;
import domain.vehicle.v1.models.PowerStateTrigger;

import mitetec.os.Bundle;
import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pubsub.ITopicMessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import standins.VehiclePeer;

/**
 * Issue 10, ICAS variant: the real ICASPowerManagerService with the shipped WakeupManagementConfig.json
 * (VehicleInstalledBaseRequest wakes cluster 1 until VehicleInstalledBase is sent), the vehicle and the ICAS system
 * link played by the VehiclePeer. The MQTT side that delivers the wakeup topic is played by an in-test handler.
 */
public class ICASPowerManagerServiceTest {

    private static final MqttStandIn sMqtt = new MqttStandIn();

    @BeforeClass
    public static void startRun() throws Exception {
        VehicleRun.start(true, () -> ServiceManager.addService("mqttPubsub", new PubSubHandlerProxy(sMqtt).asBinder()));
        VehicleRun.start("coreservices.time", "ClockService", "clockService", false);
        VehicleRun.start("coreservices.power", "ICASPowerManagerService", "powerManager", false);
    }

    @AfterClass
    public static void stopRun() {
        VehicleRun.stop();
    }

    @Test
    public void wakeupTopicRequestsItsClustersUntilTheReleaseEvent() throws Exception {
        sMqtt.arrive(SystemPubSubTopic.CoreServiceManagemenet.VEHICLE_INSTALLED_BASE_REQUEST);
        NetworkManagementStatus request = (NetworkManagementStatus) VehiclePeer.await("NetworkManagementReq", 5000);
        assertEquals("cluster 1", 1L, request.getPhysicalState());
        assertEquals("logical cluster kept alive", 1L, request.getLogicalState());

        // the program answers the request: the release event
        new MessageBroker().publish(SystemPubSubTopic.ECUInfo.VEHICLE_INSTALLED_BASE, "installed base");
        request = (NetworkManagementStatus) VehiclePeer.await("NetworkManagementReq", 5000);
        assertEquals(0L, request.getPhysicalState());
        assertEquals(0L, request.getLogicalState());
    }

    @Test
    public void powerStateTriggerIsEchoed() throws Exception {
        VehiclePeer.send("PowerStateTrigger", VehiclePeer.model("PowerStateTrigger", "value", 2, "sequenceNumber", 17));
        PowerStateTrigger result = (PowerStateTrigger) VehiclePeer.await("PowerStateTriggerResult", 5000);
        assertNotNull(result);
        assertEquals(2, result.getValue());
        assertEquals(17, result.getSequenceNumber());
    }

    /**
     * Stands in for MqttService's pub/sub handler: an incoming MQTT topic is reported to the messenger's incoming
     * message observer and delivered to the topic's listeners, as MqttService.notifyListeners does.
     */
    private static class MqttStandIn implements IPubSubHandler {
        private volatile IIncomingMessageObserver mObserver;

        void arrive(PubSubTopic topic) {
            assertNotNull("the messenger observes MQTT topics (wakeup reasons configured)", mObserver);
            mObserver.messageArrived(topic.toString());
        }

        @Override
        public void setIncomingMessageObserver(IIncomingMessageObserver messageObserver) {
            mObserver = messageObserver;
        }

        @Override
        public void publish(String channelName, String id, Object model, Bundle metaData) {
        }

        @Override
        public void publish(String channelName, String id, Object model, Bundle metaData, int publicationId,
                IMessageObserver observer) {
        }

        @Override
        public void subscribe(String channelName, String id, IMessageListener subscriber) {
        }

        @Override
        public void unsubscribe(String channelName, String id, IMessageListener subscriber) {
        }

        @Override
        public Object get(String channelName, String id) {
            return null;
        }

        @Override
        public void publish(PubSubTopic topic, Object model, Bundle metaData, int publicationId,
                IMessageObserver observer) {
        }

        @Override
        public void subscribe(PubSubTopic topic, ITopicMessageListener subscriber) {
        }

        @Override
        public void unsubscribe(PubSubTopic topic, ITopicMessageListener subscriber) {
        }

        @Override
        public Object get(PubSubTopic topic) {
            return null;
        }
    }
}
