/*
 * Runs the vehicle side of a challenge/response owner check, relaying between the vehicle channel
 * and the cloud channel of one Messenger. A start request for the active car id asks the cloud for
 * the enrollment state. The cloud's reply, or a synthetic reply built when publishing fails,
 * stores the challenge and tells the vehicle the key count and per-key timeout. A challenge
 * request then returns that challenge as bytes. A finalize request sends the vehicle's
 * authentication data plus the challenge to the cloud, and the publish outcome becomes the result
 * sent back. The saved car id and challenge are the only shared state; failures, aborts and
 * finished finalizes clear them, so steps must run start, challenge, finalize.
 */
package coreservices.users;

import coreservices.codec.Codec;
import coreservices.codec.DecoderException;
import coreservices.pubsub.Channel;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId.User;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.enrollmentinfo.EnrollmentInfoResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.enrollmentinfo.EnrollmentInfoType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.enrollmentinfo.EnrollmentStatusType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.enrollmentinfo.GetEnrollmentStateRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.ownerverification.OwnerVerificationRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.ownerverification.OwnerVerificationType;
import domain.vehicle.v1.models.UInt16;
import domain.vehicle.v1.models.UInt8;
import domain.vehicle.v1.models.UserNKeyVerificationChallengeResp;
import domain.vehicle.v1.models.UserNKeyVerificationFinalizeReq;
import domain.vehicle.v1.models.UserNKeyVerificationStartResp;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import mitetec.os.Bundle;
import mitetec.util.Log;

/**
 * Class for managing User n-key owner verification (challenge from the cloud, response from the vehicle side)
 */
public class UserNKeyOwnerVerification {
    private static final String LOG_TAG = "NKeyOwnerVerification";

    /**
     * This is the exact decoded size that isChallengeValid demands. With two hex characters per
     * byte, an 8-character string passes, while a 6-character string decodes to 3 bytes and is
     * refused.
     */
    private static final int CHALLENGE_LENGTH_IN_BYTES = 4; //challenge hex string decodes to 4 bytes

    /**
     * Source of the active vehicle id that every car id check compares against; if it is null,
     * every check fails.
     */
    private IUserListManager mUserListManager = null;
    /**
     * Created here rather than passed in; it carries both vehicle-channel and cloud-channel
     * traffic and every subscription made by start.
     */
    private Messenger mMessenger = null;
    /**
     * Car id saved by a valid start request; 0 means no run is in progress, and later steps must
     * present this same id.
     */
    private int mActiveUserCarId = 0;
    /**
     * Hex challenge from the cloud's enrollment reply. It is set only when that reply passes every
     * check, read by the challenge and finalize steps, and cleared by resetModel.
     */
    private String mChallenge = null;

    /**
     * Kept so that close can unsubscribe the same instances; null after close.
     */
    private VehicleMessageListener mVehicleMessageListener = null;
    private CloudMessageListener mCloudMessageListener = null;

    /**
     * Subscribes during construction, so the object handles messages as soon as it exists and
     * until close is called.
     */
    public UserNKeyOwnerVerification(IUserListManager userListManager) {
        mUserListManager = userListManager;
        mMessenger = new Messenger();

        // Clears state before any subscription, so the first message sees no saved car id or
        // challenge.
        resetModel();

        start();
    }

    /**
     * Registers one listener for the four vehicle requests and another for the cloud's enrollment
     * reply. The cloud's finalize outcome arrives through finalizeReqObserver instead, so there is
     * no cloud subscription for it.
     */
    private void start() {
        Log.i(LOG_TAG, "n-key-owner-verification starting.");

        mVehicleMessageListener = new VehicleMessageListener();
        mCloudMessageListener = new CloudMessageListener();

        /* VAL/vehicle tenant/side messages */
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_START_REQ, mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_CHALLENGE_REQ, mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_ABORT_REQ, mVehicleMessageListener);
        mMessenger.subscribe(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_FINALIZE_REQ, mVehicleMessageListener);

        /* Cloud/external tenant messages*/
        mMessenger.subscribe(Channel.CLOUD_CHANNEL, User.Cloud.TKOV_START_RESP, mCloudMessageListener);
    }

    /**
     * Method checks if the carId is valid (positive and equal to the active vehicle id)
     *
     * @param carId
     * @return true if the carId is valid
     */
    private boolean isCarIdValid(int carId) {
        boolean isValid = false;

        // Example: with active vehicle id 5 only 5 passes; 0 or a negative id fails even if the
        // manager reports it, and a null manager rejects everything.
        if(carId > 0 && mUserListManager != null && mUserListManager.getActiveVehicleId() == carId) {
            isValid = true;
        }
        return isValid;
    }

    /**
     *
     * Method handles User.NKEY_VERIFICATION_START_REQ message
     * First step in challenge/response protocol.
     *
     * @param message - car id received from VAL via User.NKEY_VERIFICATION_START_REQ received from msg bus
     */
    private void handleNKeyVerificationStartReq(Object message) {
        // Any start request abandons a previous run, discarding an earlier challenge even when the
        // new car id is then rejected.
        resetModel();

        // The cast assumes a UInt16 payload for this message id; any other type throws
        // ClassCastException.
        int carId = ((UInt16)message).getValue();
        Log.d(LOG_TAG, "n-key retrieveEnrollmentStatus request from vehicle - activeUserCarId: " + carId);

        if(isCarIdValid(carId)) {
            GetEnrollmentStateRequest enrollmentStateReq = new GetEnrollmentStateRequest();
            // The observer handles only publish errors; a normal cloud reply comes back as
            // TKOV_START_RESP through CloudMessageListener.
            mMessenger.publish(Channel.CLOUD_CHANNEL, User.Cloud.TKOV_START_REQ, enrollmentStateReq, new MessageObservable(startReqObserver));

            // Saved after publishing; handleNKeyVerificationStartResp rejects the reply unless
            // this id is still the active vehicle.
            mActiveUserCarId = carId;
        } else {
            Log.d(LOG_TAG, "n-key retrieveEnrollmentStatus request from vehicle - process will be finished - invalid carId received from VAL.");

            // A rejected car id is answered at once with zero keys, zero timeout and error 1, and
            // no cloud request is made.
            UserNKeyVerificationStartResp resp = new UserNKeyVerificationStartResp();
            resp.setNumberOfRequiredKeys(0);
            resp.setTimeoutPerKey(0);

            resp.setErrorCode((short)1);
            mMessenger.publish(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_START_RESP, resp);

            resetModel();
        }

    }

    /**
     * Method handles User.NKEY_VERIFICATION_CHALLENGE_REQ message
     * Second step in challenge/response protocol. We need to convert the received challenge String -> byte[]
     *
     * @param message - car id received from VAL via User.NKEY_VERIFICATION_CHALLENGE_REQ received from msg bus
     */
    private void handleNKeyVerificationChallengeReq(Object message) {
        // The car id must match both the active vehicle and the id saved by the start step. A
        // non-empty challenge must already be stored by a successful start reply.
        final int carId = ((UInt16)message).getValue();

        final UserNKeyVerificationChallengeResp resp = new UserNKeyVerificationChallengeResp();

        Log.d(LOG_TAG, "n-key challenge request from vehicle - carId(for this request): " + carId + " - carId(saved): " + mActiveUserCarId +
                       " - Challenge: [" +(mChallenge!=null?mChallenge:"") + "].");

        if(isCarIdValid(carId) && carId == mActiveUserCarId && mChallenge != null && mChallenge.length() > 0) {
            byte[] challengeAsByteArray = null;
            try {
                // The stored string already passed isChallengeValid when it was saved, so this
                // normally yields 4 bytes and the length sent is 4.
                challengeAsByteArray = Codec.decodeHex(mChallenge.toCharArray());

                resp.setMbbChallenge(challengeAsByteArray);
                resp.setMbbChallengeLength((challengeAsByteArray == null? 0 : challengeAsByteArray.length));
                resp.setErrorCode((short)0);
            } catch(DecoderException ex) {
                Logger.getLogger(UserNKeyOwnerVerification.class.getName()).log(Level.SEVERE, null, ex);

                resp.setMbbChallenge(null);
                resp.setMbbChallengeLength(0);

                resp.setErrorCode((short)1);
                resetModel();
            }

        } else {
            // Any failed check also ends the run, so a retry must begin again with a start
            // request.
            Log.d(LOG_TAG, "n-key challenge request from vehicle - process will be finished - carId or challenge invalid.");

            resp.setMbbChallenge(null);
            resp.setMbbChallengeLength(0);

            resp.setErrorCode((short)1);

            resetModel();
        }

        // Exactly one challenge response is published per request, success or failure, after the
        // branches have filled it.
        mMessenger.publish(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_CHALLENGE_RESP, resp);        
    }

    /**
     * Method handles User.NKEY_VERIFICATION_ABORT_REQ message
     *
     * @param message - abort reason
     */
    private void handleNKeyVerificationAbortReq(Object message) {
        // The reason is only logged; an abort clears the saved car id and challenge whatever its
        // value.
        final UInt8 reason = (UInt8) message;
        Log.d(LOG_TAG, "n-key abort request from vehicle - reason [" +reason +"].");

        resetModel();
    }

    /**
     * Method handles User.NKEY_VERIFICATION_FINALIZE_REQ message.
     * Method triggers BE to validate the received answer to the challenge
     *
     * @param message - finalize request with carId and authentication data
     */
    private void handleNKeyVerificationFinalizeReq(Object message) {
        // The request carries its own car id, a declared data length and the data bytes.
        UserNKeyVerificationFinalizeReq req = ((UserNKeyVerificationFinalizeReq)message);

        final int carId = req.getActiveUserCarId();
        final int authenticationDataLength = req.getAuthenticationDataLength();
        byte[] authenticationData = req.getAuthenticationData();

        Log.d(LOG_TAG, "n-key performNKeyEnrollment request from vehicle - activeUserCarId: " + carId +
                       " - AuthenticationDataLength:" + authenticationDataLength +
                       " - AuthenticationData ["  + (authenticationData!=null?authenticationData:"NULL!") +
                       "] - Challenge ["  + (mChallenge!=null?mChallenge:"NULL!") +
                       "].");

        // Requires the car id saved at start, non-empty data and a positive declared length.
        if(isCarIdValid(carId) && carId == mActiveUserCarId && authenticationData != null && authenticationData.length > 0 && authenticationDataLength > 0) {
            // Trims the data to the declared length. Example: 64 bytes received with length 32
            // keeps the first 32, which hex-encode to 64 characters. If the declared length
            // exceeds the array, Arrays.copyOfRange pads with zero bytes.
            authenticationData = Arrays.copyOfRange(authenticationData, 0 ,authenticationDataLength);

            OwnerVerificationType ownerVerificationType = new OwnerVerificationType();
            ownerVerificationType.setAuthenticationData(Codec.encodeHexString(authenticationData));
            ownerVerificationType.setChallenge(mChallenge);

            OwnerVerificationRequest ownerVerificationRequest = new OwnerVerificationRequest();
            ownerVerificationRequest.setOwnerVerification(ownerVerificationType);

            // The run stays open here: state is kept until finalizeReqObserver reports success or
            // error, which then sends the vehicle's finalize response.
            mMessenger.publish(Channel.CLOUD_CHANNEL, User.Cloud.TKOV_FINALIZE_REQ, ownerVerificationRequest,
                                new MessageObservable(finalizeReqObserver));
        } else {
            Log.d(LOG_TAG, "n-key performNKeyEnrollment request from vehicle - process will be finished - paramteter(s( received from VAL invalid.");

            // Invalid input is answered directly with result 1 and no cloud call.
            mMessenger.publish(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_FINALIZE_RESP, new UInt8((short)1));
            resetModel();
        }

    }

    /**
     * Method handles reply from BE for retrieveEnrollmentStatus call. We have 2 answer cases:
     * - error
     * - success
     *
     * @param message - message from BE answer - represents related content
     */
    private void handleNKeyVerificationStartResp(Object message, boolean isTTLExpired) {
        // Called both for real cloud replies, with isTTLExpired false, and for replies synthesized
        // by startReqObserver on a publish error.
        EnrollmentInfoResponse enrollmentInfoResponse = (EnrollmentInfoResponse)message;

        EnrollmentInfoType enrollmentInfoType = null;
        if(enrollmentInfoResponse != null && enrollmentInfoResponse.hasEnrollmentInfo()) {
            enrollmentInfoType = enrollmentInfoResponse.getEnrollmentInfo();
        }
        final UserNKeyVerificationStartResp resp = new UserNKeyVerificationStartResp();


        // Success needs every field present, a challenge that decodes to exactly 4 bytes, and a
        // status of INPROCESS or ENROLLMENTCOMPLETE. It also needs a saved car id that is still
        // the active vehicle. Otherwise zero keys and zero timeout are sent together with an error
        // code.
        if(enrollmentInfoResponse == null ||
           enrollmentInfoType == null ||
           !enrollmentInfoType.hasEnrollmentStatus() ||
           !enrollmentInfoType.hasNumberOfKeys() ||
           !enrollmentInfoType.hasTimeOutInSeconds() ||
           !enrollmentInfoType.hasChallenge() ||
           !isChallengeValid(enrollmentInfoType.getChallenge()) ||
           !(enrollmentInfoType.getEnrollmentStatus().equals(EnrollmentStatusType.INPROCESS) || enrollmentInfoType.getEnrollmentStatus().equals(EnrollmentStatusType.ENROLLMENTCOMPLETE)) ||
           !isCarIdValid(mActiveUserCarId)) {

            Log.d(LOG_TAG, "n-key retrieveEnrollmentStatus failed - enrollmentInfoResponse: " + (null == enrollmentInfoResponse ? "Null" : "not Null") +
                    " - enrollmentInfoType: " + (null == enrollmentInfoType ? "Null" : enrollmentInfoType.toString()) +
                            " - isTTLExpired: " + isTTLExpired);

            resp.setNumberOfRequiredKeys(0);
            resp.setTimeoutPerKey(0);

            // Error code precedence: TTL expiry gives 2 regardless of content, an INACTIVE or
            // UNENROLLED status gives 4, and anything else gives 1. Example: a publish error
            // without code 901 arrives as status UNENROLLED and yields 4.
            if(isTTLExpired) {
                resp.setErrorCode((short)2);
            } else {
                if(null != enrollmentInfoType && (EnrollmentStatusType.INACTIVE.equals(enrollmentInfoType.getEnrollmentStatus()) ||
                                                  EnrollmentStatusType.UNENROLLED.equals(enrollmentInfoType.getEnrollmentStatus()))) {

                    //user has no enrolled key
                    resp.setErrorCode((short)4);
                } else {
                    resp.setErrorCode((short)1);
                }
            }

            // Failure clears state, so a following challenge request is refused.
            resetModel();
        } else {
            // Narrows the long count and timeout to int for the vehicle message.
            resp.setNumberOfRequiredKeys((int)enrollmentInfoType.getNumberOfKeys());
            resp.setTimeoutPerKey((int)enrollmentInfoType.getTimeOutInSeconds());
            resp.setErrorCode((short)0);

            // This is the only place the challenge is stored; the challenge and finalize steps
            // depend on it.
            mChallenge = enrollmentInfoType.getChallenge();

            Log.d(LOG_TAG, "n-key retrieveEnrollmentStatus response - NumberOfKeys: " + enrollmentInfoType.getNumberOfKeys() +
                           " - Timeout: " + enrollmentInfoType.getTimeOutInSeconds() +
                           " - Challenge: [" + (mChallenge!=null?mChallenge:"NULL!") +
                           "].");
        }

        // The vehicle gets exactly one start response per cloud reply or publish error.
        mMessenger.publish(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_START_RESP, resp);
    }

    /**
     * Package-private check that returns false for a null string, any decode exception, or a
     * decoded length other than CHALLENGE_LENGTH_IN_BYTES. Because of this, the challenge step
     * only ever sees a 4-byte value.
     */
    boolean isChallengeValid(String challenge) {
        if(null == challenge) {
            return false;
        }
        try {
            byte[] challengeAsByteArray = Codec.decodeHex(challenge.toCharArray());
            if(challengeAsByteArray == null ||
               challengeAsByteArray != null && challengeAsByteArray.length != CHALLENGE_LENGTH_IN_BYTES) {
                return false;
            }
        } catch(Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Method handles response form BE for performNKeyEnrollment call. We have 2 answer cases:
     * - error
     * - success
     *
     * @param result - result code forwarded to the vehicle (0 = success)
     */
    private void handleNKeyVerificationFinalizeResp(short result) {
        Log.i(LOG_TAG, "n-key performNKeyEnrollment response - result code from Backend: "  + result);

        // The code is forwarded unchanged: 0 on success, 2 or 1 from finalizeReqObserver's error
        // branch.
        mMessenger.publish(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_FINALIZE_RESP, new UInt8(result));

        // The run ends here whatever the result, so another attempt needs a new start request.
        resetModel();
    }

    /**
     * Inner class to listen for vehicle-channel messages
     */
    class VehicleMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            // Dispatches by message id; ids not listed are ignored.
            if (id.equals(User.NKEY_VERIFICATION_START_REQ)) {
                handleNKeyVerificationStartReq(message);
            } else if (id.equals(User.NKEY_VERIFICATION_CHALLENGE_REQ)) {
                handleNKeyVerificationChallengeReq(message);
            } else if (id.equals(User.NKEY_VERIFICATION_ABORT_REQ)) {
                handleNKeyVerificationAbortReq(message);
            } else if (id.equals(User.NKEY_VERIFICATION_FINALIZE_REQ)) {
                handleNKeyVerificationFinalizeReq(message);
            }
        }
    }

    /**
     * Inner class to listen for cloud-channel messages
     */
    class CloudMessageListener extends MessageListener {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (id.equals(User.Cloud.TKOV_START_RESP)) {
                // Real cloud replies are never flagged as TTL expiry; only startReqObserver can
                // set that flag.
                handleNKeyVerificationStartResp(message, false);
            }
        }
    }

    /**
     * Handles only publish errors of the enrollment-state request. It turns them into a reply with
     * status UNENROLLED and no challenge, so the normal reply path produces the vehicle's error
     * response.
     */
    private final MessageObserver startReqObserver = new MessageObserver() {
        @Override
        public void onError(int id, PublicationReport report) {
            Log.d(LOG_TAG, "n-key retrieveEnrollmentStatus response observer - onError - report.description:  [" + report.getDescription() + "].");

            boolean isTTLExpired = false;
            // Code 901 in the report leads to error 2 for the vehicle; other codes lead to error 4
            // via the UNENROLLED status.
            if (report.hasErrorCode() && report.getErrorCode() == 901) {
                isTTLExpired = true;
            }

            EnrollmentInfoType enrollmentInfoType = new EnrollmentInfoType();
            enrollmentInfoType.setEnrollmentStatus(EnrollmentStatusType.UNENROLLED);
            enrollmentInfoType.setChallenge(null);
            enrollmentInfoType.setNumberOfKeys(0L);
            enrollmentInfoType.setTimeOutInSeconds(0L);

            EnrollmentInfoResponse enrollmentInfoResponse = new EnrollmentInfoResponse();
            enrollmentInfoResponse.setEnrollmentInfo(enrollmentInfoType);

            handleNKeyVerificationStartResp(enrollmentInfoResponse, isTTLExpired);
        }
    };

    /**
     * Unlike startReqObserver, this observer's success callback is the cloud's answer itself,
     * mapped to result 0.
     */
    private final MessageObserver finalizeReqObserver = new MessageObserver() {
        @Override
        public void onSuccess(int id, PublicationReport report) {
            Log.d(LOG_TAG, "n-key performNKeyEnrollment response observer - onSuccess.");
            handleNKeyVerificationFinalizeResp((short) 0);
        }

        @Override
        public void onError(int id, PublicationReport report) {
            Log.d(LOG_TAG, "n-key performNKeyEnrollment response observer - onError - report.description: " + report.getDescription() + "].");

            // Report error code 408 maps to result 2, and every other error maps to 1.
            if(report.getErrorCode() == 408) {
                handleNKeyVerificationFinalizeResp((short) 2);
            } else {
                handleNKeyVerificationFinalizeResp((short) 1);
            }
        }
    };

    /**
     * Clears the run: car id 0 fails the id comparison in later steps, and a null challenge fails
     * the challenge step.
     */
    private void resetModel() {
        mChallenge = null;
        mActiveUserCarId = 0;
    }

    /**
     * Unsubscribes the same ids that start subscribed, and the null checks make a second call do
     * nothing. The car id and challenge fields are left as they are.
     */
    public void close() {
        if(mVehicleMessageListener != null) {
            mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_START_REQ, mVehicleMessageListener);
            mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_CHALLENGE_REQ, mVehicleMessageListener);
            mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_ABORT_REQ, mVehicleMessageListener);
            mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL, User.NKEY_VERIFICATION_FINALIZE_REQ, mVehicleMessageListener);
            mVehicleMessageListener = null;
        }

        if(mCloudMessageListener != null) {
            mMessenger.unsubscribe(Channel.CLOUD_CHANNEL, User.Cloud.TKOV_START_RESP, mCloudMessageListener);
            mCloudMessageListener = null;
        }
    }
}
