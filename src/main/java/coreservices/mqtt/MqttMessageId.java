/*
 * Turns a message id string into a fixed SHA-1 digest and gives ids value equality over those
 * bytes, so they can serve as hash keys and set members.
 */
package coreservices.mqtt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import mitetec.util.Log;

public class MqttMessageId {
       private final byte[] mMessageId;

        public MqttMessageId(String messageId) {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException ex) {
                Log.e(MqttMessageId.class.getSimpleName(), "Error while creating MessageId: \n" + Log.getStackTraceString(
                        ex));
            }

            // A null id, or a platform without SHA-1, yields an empty array, so all such ids
            // compare equal to each other.
            if (null == digest || null == messageId) {
                mMessageId = new byte[0];
            } else {
                // getBytes uses the platform default charset, so the digest depends on it for
                // non-ASCII ids.
                digest.update(messageId.getBytes());
                mMessageId = digest.digest();
            }
        }

        @Override
        public int hashCode() {
            int hash = 3;
            // Mixes in the same array that equals compares, so equal ids land in the same hash
            // bucket.
            hash = 29 * hash + Arrays.hashCode(this.mMessageId);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof MqttMessageId)) {
                return false;
            }
            final MqttMessageId inputMessageId = (MqttMessageId) obj;
            return Arrays.equals(this.mMessageId, inputMessageId.mMessageId);
        }
}
