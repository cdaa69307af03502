/*
 * Describes how one pub/sub topic maps onto an MQTT broker: which broker and scope it uses, and
 * the MQTT topics, QoS levels and schemas for subscribing and publishing. The identity fields are
 * fixed at construction. Subscribe and publish settings, retry limits, TTL, observer and flags are
 * filled in afterwards through setters. validate, validateSubscribe and validatePublish let
 * callers reject incomplete routes before use, and getKey groups routes by broker and scope.
 * Equality and hashing depend only on the resolved pub/sub topic.
 */
package coreservices.mqtt;

import coreservices.configuration.SystemConfigData;
import coreservices.pubsub.IMessageObserver;

import java.util.Objects;

import pubsub.PubSubChannel;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;

public class MqttRoute {

      private final PubSubTopic mPubSubTopic;
      private final String  mBrokerId;
      private final String  mScope;
      private final String  mDiagAddress;

      private String  mSubscribeTopic;
      private int     mSubscribeQos;
      private String  mSubscribeSchema;

      private String  mPublishTopic;
      private int     mPublishQos;
      private String  mPublishSchema;
      /**
       * Stored and returned as given; unlike the builder's setTtl, nothing here turns it into an
       * absolute time.
       */
      private int     mPublishTtlSec;
      private int     mPublishMaxRetries;

      private final String  mDeviceDiagAddress;
      private final boolean mPermissionGranted;
      private boolean mAckRequired;
      private final short mApnType;
      private final String mServiceId;
      private final String mOperationId;

      private IMessageObserver mObserver;

      private int mMessageId;

      private boolean mReplacePrevious;

      public MqttRoute(String pst, String brokerId, String scope, String diagAddress, boolean permissionGranted, 
          short apnType, String serviceId, String operationId) {
          // Resolves the string on the cloud MQTT channel; validate treats a null result as
          // invalid.
          mPubSubTopic = SystemPubSubTopic.getPubSubTopicForString(pst, PubSubChannel.CLOUD_MQTT);
          mBrokerId = brokerId;
          mScope = scope;
          mDiagAddress = diagAddress;
          // Read once from the configuration singleton; isPermanentSubscription compares against
          // this copy.
          mDeviceDiagAddress = SystemConfigData.getInstance().getDeviceDiagnosticAddress();
          mPermissionGranted = permissionGranted;
          mApnType = apnType;
          mServiceId = serviceId;
          mOperationId = operationId;
      }

      public boolean validate() {
          // Scope and the subscribe and publish settings are not checked here; they have their own
          // validators.
          if (mPubSubTopic == null || mPubSubTopic.toString() == null || mPubSubTopic.toString().isEmpty() || mBrokerId == null || mBrokerId.isEmpty() || (mDiagAddress == null || mDiagAddress.isEmpty())) {
              return false;
          }
          return true;
      }

      public boolean validateSubscribe() {
        // A route whose subscribe settings were never set fails because the topic is null; any QoS
        // other than 0 or 1, such as 2, is rejected.
        if (mSubscribeTopic == null || mSubscribeTopic.isEmpty() || !(mSubscribeQos == 0 || mSubscribeQos == 1)) {
            return false;
        }
        return true;
      }

      public boolean validatePublish() {
        // Same rules as validateSubscribe, applied to the publish settings.
        if (mPublishTopic == null || mPublishTopic.isEmpty() || !(mPublishQos == 0 || mPublishQos == 1)) {
            return false;
        }
        return true;
      }

      /**
       * Stores the values as given; call validateSubscribe afterwards to check them.
       */
      public void setSubscribe(String topic, int qos, String subscribeSchema) {
          mSubscribeTopic = topic;
          mSubscribeQos = qos;
          mSubscribeSchema = subscribeSchema;
      }

      /**
       * No checks here; validatePublish checks the stored result.
       */
      public void setPublish(String topic, int qos, String publishSchema) {
          mPublishTopic = topic;
          mPublishQos = qos;
          mPublishSchema = publishSchema;
      }

      public void setPublishTtlSec(int publishTtlSec) {
          mPublishTtlSec = publishTtlSec;
      }

      public int getPublishTtlSec() {
          return mPublishTtlSec;
      }

      public PubSubTopic getPubSubTopic(){
          return mPubSubTopic;
      }

      public String getBrokerId() {
          return mBrokerId;
      }

      public String getScope() {
          return mScope;
      }

      public String getKey() {
          // Example: broker "b1" with scope "s" gives "b1/s"; a null or empty scope gives just
          // "b1".
          if (mScope != null && !mScope.isEmpty()) {
              return mBrokerId + "/" + mScope;
          }
          return mBrokerId;
      }

      public String getDiagAddress() {
          return mDiagAddress;
      }

      public Boolean isPermanentSubscription() {
          // True when this route targets the device's own diagnostic address; a null diag address
          // on the route gives false.
          return mDeviceDiagAddress.equals(mDiagAddress);
      }

      public String getSubscribeTopic() {
          return mSubscribeTopic;
      }

      public int getSubscribeQos() {
          return mSubscribeQos;
      }

      public String getSubscribeSchema()
      {
          return mSubscribeSchema;
      }

      public String getPublishTopic() {
          return mPublishTopic;
      }

      public int getPublishQos() {
          return mPublishQos;
      }

      public String getPublishSchema() {
          return mPublishSchema;
      }

      public boolean getPermission() {
          return mPermissionGranted;
      }

      public short getAPNType() {
          return mApnType;
      }

      public String getServiceId() {
          return mServiceId;
      }

      public String getOperationId() {
          return mOperationId;
      }

      public IMessageObserver getObserver() {
          return mObserver;
      }

      public int getMessageId() {
          return mMessageId;
      }

      public void setObserver(IMessageObserver mObserver) {
          this.mObserver = mObserver;
      }

      public void setMessageId(int mMessageId) {
          this.mMessageId = mMessageId;
      }

      public void setAckRequired(boolean ackRequired) {
          mAckRequired = ackRequired;
      }

      public boolean isAckRequired() {
          return mAckRequired;
      }

      public int getPublishMaxRetries()
      {
        return mPublishMaxRetries;
      }

      public void setPublishMaxRetries(int publishMaxRetries)
      {
        mPublishMaxRetries = publishMaxRetries;
      }

      public boolean getReplacePrevious() {
          return mReplacePrevious;
      }

      public void setReplacePrevious(boolean replacePrevious) {
          this.mReplacePrevious = replacePrevious;
      }

      @Override
      public String toString() {
          // QoS values print as empty whenever the matching topic is null.
          return
              ":PubSubTopic     = " + mPubSubTopic + ":BrokerId          = " + mBrokerId + ":Scope             = " + (mScope == null ? "" : mScope)+
              ":DiagAddress       = " + mDiagAddress + ":SubscribeTopic    = " + (mSubscribeTopic == null ? "" : mSubscribeTopic) + ":SubscribeQos      = " + (mSubscribeTopic == null ? "" : mSubscribeQos)+
              ":SubscribeSchema   = " + (mSubscribeSchema == null ? "" : mSubscribeSchema) + ":PublishTopic      = " + (mPublishTopic == null ? "" : mPublishTopic) + ":PublishQos        = " + (mPublishTopic == null ? "" : mPublishQos)+
              ":PublishSchema     = " + (mPublishSchema == null ? "" : mPublishSchema) + ":PublishMaxRetries = " + mPublishMaxRetries + ":Permission        = " + (mPermissionGranted ? "Granted" : "Denied") +
              ":AckRequired       = " + mAckRequired + ":ApnType           = " + mApnType + ":ReplacePrevious   = " + mReplacePrevious;
      }

      @Override
      public boolean equals(Object obj) {
          // Routes with the same pub/sub topic are equal even if broker, scope or any other field
          // differs, so a set or map holds at most one route per topic.
          if (!(obj instanceof MqttRoute)) {
              return false;
          }
          MqttRoute route = (MqttRoute) obj;
          return mPubSubTopic.equals(route.getPubSubTopic());
      }

      @Override
      public int hashCode() {
          int hash = 7;
          // Hashes the single field that equals compares, keeping the two consistent;
          // Objects.hashCode gives 0 for a null topic.
          hash = 67 * hash + Objects.hashCode(this.mPubSubTopic);
          return hash;
      }
}
