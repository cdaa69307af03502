/*
 * Converts a backend transaction record into a TransactionTypeObject service model, including its
 * HTTP and MQTT operations, privacy groups and TLS settings. The public convert method fills each
 * field of the result through private helpers, and each helper maps one source value or list to
 * its model counterpart. The enum helpers share one pattern: they switch on the source constant,
 * leave the result null for null or unmatched input, and usually log that case. The only state is
 * the static log tag, so one instance can be reused across calls.
 */
package coreservices.models.converters;

import coreservices.models.BackendOperation;
import coreservices.models.BackendTransaction;

import domain.backend.proto.TTVICTVehicleTransactionTypeListV1;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import mitetec.util.Log;

import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;
import viwi.servicemanagement.v3_0_0.models.AuthorizationLevel;
import viwi.servicemanagement.v3_0_0.models.ConnectionStateObject;
import viwi.servicemanagement.v3_0_0.models.DisabledReason;
import viwi.servicemanagement.v3_0_0.models.HttpOperationTypeObject;
import viwi.servicemanagement.v3_0_0.models.MqttOperationTypeObject;
import viwi.servicemanagement.v3_0_0.models.PrivacyGroup;
import viwi.servicemanagement.v3_0_0.models.TlsClientKeyIdType;
import viwi.servicemanagement.v3_0_0.models.TlsServerTimeTrustLevel;
import viwi.servicemanagement.v3_0_0.models.TransactionActivationTypeObject;
import viwi.servicemanagement.v3_0_0.models.TransactionTypeObject;
import viwi.servicemanagement.v3_0_0.models.VehicleIntegrationTlsMode;

/**
 * Converter to map {@link BackendTransaction} to {@link TransactionTypeObject} model.
 */
public class BackendTransactionConverter {

	private static final String LOG_TAG = BackendTransactionConverter.class.getSimpleName();

	/**
	 * Null input yields null. The new TransactionTypeObject is created before any ViwiReference so
	 * it can be passed as the first argument of every reference built here and in
	 * convertAttachedOperations. A null activation type or connection state is still wrapped in a
	 * reference, not left unset.
	 */
	public TransactionTypeObject convert(BackendTransaction toConvert) {
		if (toConvert == null) {
			return null;
		}
		
		TransactionTypeObject transaction = new TransactionTypeObject();
		transaction.setName(toConvert.getTransactionId());
		
		transaction.setAttachedOperations(
				convertAttachedOperations(transaction,toConvert.getOperationList()));
		
		transaction.setPrivacyGroups(
				convertPrivacyGroups(toConvert.getPrivacyGroupList()));
		
		transaction.setTransactionActivationType(new ViwiReference(transaction,
				convertTransactionActivationType(toConvert.getDisabledReasons()),
				TransactionActivationTypeObject.class));
		
		transaction.setConnectionState(new ViwiReference(transaction,
				convertConnectionState(toConvert.getConnectionState()),
				ConnectionStateObject.class));
		
		return transaction;
	}

	
	/**
	 * A null string yields null, which convert still wraps in a ViwiReference.
	 */
	private ConnectionStateObject convertConnectionState(String toConvert) {
		//TODO: map ConnectionState String to a ConnectionStateObject
		if (toConvert == null) {
			return null;
		}
		return new ConnectionStateObject();
	}

	/**
	 * A null list yields null. An empty list yields an object whose disabled-reason set is empty.
	 * Because the reasons are collected in an EnumSet, duplicates collapse and the stored order
	 * follows the DisabledReason declaration order, not the input order.
	 */
	private TransactionActivationTypeObject convertTransactionActivationType(
			List<BackendTransaction.DisabledReason> disabledReasons) {
		
		if (disabledReasons == null) {return null;}
		TransactionActivationTypeObject transactionActivationTypeObject = new TransactionActivationTypeObject();
		DisabledReason disabledReasonModel;
		EnumSet<DisabledReason>disabledReasonsSet = EnumSet.noneOf(DisabledReason.class);
		
		for (int i = 0; i < disabledReasons.size(); i++) {
			disabledReasonModel = convertDisableReason(disabledReasons.get(i));
			disabledReasonsSet.add(disabledReasonModel);
		}
		if (disabledReasonsSet != null) { 
			transactionActivationTypeObject.setDisabledReason(disabledReasonsSet);
		}
		return transactionActivationTypeObject;
	}

	/**
	 * Most constants map to the same-named model constant. The four internal* reasons are renamed;
	 * for example, internalBlockedByPowerLevel becomes insufficentPower. Null input returns null
	 * without logging, while any other constant without a case is logged as an error and also
	 * returns null.
	 */
	private DisabledReason convertDisableReason(BackendTransaction.DisabledReason disabledReason) {
		DisabledReason disabledReasonViwi = null;
		if (disabledReason != null) {
			switch (disabledReason) {
				// Product disable reasons:
				case productNoActiveProduct: 
					disabledReasonViwi = DisabledReason.productNoActiveProduct;
					break;
				case productMandatoryCommandDisabled: 
					disabledReasonViwi = DisabledReason.productMandatoryCommandDisabled;
					break;
				case productInsufficentRights: 
					disabledReasonViwi = DisabledReason.productInsufficentRights;
					break;
				case productNoLicense: 
					disabledReasonViwi = DisabledReason.productNoLicense;
					break;
				case productLicenseExpired:
					disabledReasonViwi = DisabledReason.productLicenseExpired;
					break;
				case productLicenseRevoked:
					disabledReasonViwi = DisabledReason.productLicenseRevoked;
					break;
				case productDisabledByPrimaryUser:
					disabledReasonViwi = DisabledReason.productDisabledByPrimaryUser;
					break;
				case productNoConsent:
					disabledReasonViwi = DisabledReason.productNoConsent;
					break;
				case productConsentRevoked:
					disabledReasonViwi = DisabledReason.productConsentRevoked;
					break;
				case productDisabledByVW:
					disabledReasonViwi = DisabledReason.productDisabledByVW;
					break;
				case productVehicleNotEnrolled: 
					disabledReasonViwi = DisabledReason.productVehicleNotEnrolled;
					break;
				case productNotDefined:
					disabledReasonViwi = DisabledReason.productNotDefined;
					break;
				
				// Command disable reasons:
				case commandMissingRequiredPrNr: 
					disabledReasonViwi = DisabledReason.commandMissingRequiredPrNr;
					break;
				case commandNotDefined: 
					disabledReasonViwi = DisabledReason.commandNotDefined;
					break;

				// Other disable reasons:
				case internalBlockedByOru:
					disabledReasonViwi = DisabledReason.blockedByOru;
					break;
				case internalBlockedByPrivacy:
					disabledReasonViwi = DisabledReason.privacyConflict;
					break;
				case internalBlockedByPowerLevel:
					disabledReasonViwi = DisabledReason.insufficentPower;
					break;
				case internalBlockedPermanently:
					disabledReasonViwi = DisabledReason.permanentlyDeactivated;
					break;

				// Unknown disable reason:
				default:
					Log.e(LOG_TAG, "Unknown disabled reason: " + disabledReason);
					break;
				
			}
		}
		return disabledReasonViwi;
	}
	
	/**
	 * Returns null for a null list, otherwise a new list in input order. Each operation can add
	 * zero, one or two references: first its HTTP form, then its MQTT form, each only when that
	 * part is present. For example, an operation that has both parts adds two entries, and both
	 * carry the same operation type id as their name.
	 */
	private List<ViwiReference<ViwiObject>> convertAttachedOperations(
			TransactionTypeObject transaction,List<BackendOperation> toConvert) {
		if (toConvert == null) {
			return null;
		}
		List<ViwiReference<ViwiObject>> converted = new ArrayList();

		for (BackendOperation backendOperation : toConvert) {
			HttpOperationTypeObject convertedHttpOperation = convertHttpOperation(
					backendOperation.getOperationTypeId(),
					backendOperation.getHttpOperationType());
			if (convertedHttpOperation != null) {
				converted.add(new ViwiReference(transaction, convertedHttpOperation,
						HttpOperationTypeObject.class));
			}
			
			MqttOperationTypeObject convertedMqttOperation = convertMqttOperation(
					backendOperation.getOperationTypeId(),backendOperation.getMqttOperationType());
			if (convertedMqttOperation != null) {
				converted.add(new ViwiReference(transaction, convertedMqttOperation,
						MqttOperationTypeObject.class));
			}
		}

		return converted;
	}

	/**
	 * The MQTT model takes only the operation id as its name and the always-on flag. A null MQTT
	 * part means the operation has no MQTT form and yields null.
	 */
	private MqttOperationTypeObject convertMqttOperation(String operationTypeId,
			TTVICTVehicleTransactionTypeListV1.MqttOperationType mqttOperationType) {
		if (mqttOperationType == null) { return null; }
		MqttOperationTypeObject converted = new MqttOperationTypeObject();
		converted.setName(operationTypeId);
		// The flag is read through the deprecated getter of the source message.
		converted.setIsAlwaysOnOperation(mqttOperationType.getDeprecatedIsAlwaysOnOperation());
		return converted;
	}


	/**
	 * A null HTTP part yields null; otherwise every field is copied or converted from the source
	 * message. Each TLS value is read through the chain getTlsAuthenticationAttributes() and then
	 * the client or server sub-attributes, so the TLS client key id, server revocation check,
	 * pinning hashes, time trust level, truststore id and vehicle integration TLS mode all come
	 * from that one nested structure.
	 */
	private HttpOperationTypeObject convertHttpOperation(String operationId,
			TTVICTVehicleTransactionTypeListV1.HttpOperationType operationType) {
		if (operationType == null) { return null; }
		HttpOperationTypeObject converted = new HttpOperationTypeObject();
		converted.setName(operationId);
		converted.setAllowedTargetHostsAndPorts(
				operationType.getAllowedTargetHostAndPortList().toArray(new String[0]));
		converted.setAuthorizationLevel(
				convertAuthorizationLevel(operationType.getAuthlevel()));
		converted.setRequiredScopeOfAccessToken(operationType.getRequiredTokenScope());
		converted.setUniformResourceLocator(operationType.getUrl());
		converted.setTlsClientKeyIdType(
				convertTlsClientKeyIdType(operationType.getTlsAuthenticationAttributes()
				.getTlsClientAuthenticationAttributes().getClientKeyId()));
		converted.setTlsServerCertificateRevocationCheck(
				operationType.getTlsAuthenticationAttributes().getTlsServerAuthenticationAttributes()
				.getCertificateRevocationCheck());
		// Passing a zero-length array lets toArray allocate a String array of the list's size; for
		// example, two hashes give a two-element array, and no hashes give an empty one.
		String[] sha256Hashes = new String[0];
		sha256Hashes = operationType.getTlsAuthenticationAttributes()
				.getTlsServerAuthenticationAttributes().getHpkpSha256HashesList().toArray(sha256Hashes);
		converted.setTlsServerHpkpHash(sha256Hashes);
		converted.setTlsServerTimeTrustLevel(
				convertTlsServerTimeTrustLevel(
						operationType.getTlsAuthenticationAttributes().getTlsServerAuthenticationAttributes()
						.getTimeTrustLevel()));
		converted.setTlsServerTruststoreId(
				operationType.getTlsAuthenticationAttributes().getTlsServerAuthenticationAttributes()
				.getTrustStoreId());

		converted.setVehicleIntegrationTlsMode(
				convertVehicleIntegrationTlsMode(operationType.getTlsAuthenticationAttributes()
				.getVehicleIntegrationTlsMode()));

		return converted;
	}

	/**
	 * AUTHLEVEL_VEHICLE maps to vehicle and AUTHLEVEL_PERSONALISED maps to personalised. Null or
	 * any other constant leaves the result null.
	 */
	private AuthorizationLevel convertAuthorizationLevel(TTVICTVehicleTransactionTypeListV1.Authlevel authlevel) {
		AuthorizationLevel authorizationLevel = null;
		if ( null != authlevel) {
			switch (authlevel) {
				case AUTHLEVEL_VEHICLE: {
					authorizationLevel = AuthorizationLevel.vehicle;
					break;
				}
				case AUTHLEVEL_PERSONALISED: {
					authorizationLevel = AuthorizationLevel.personalised;
					break;
				}
				default: {
					break;
				}
			}
		}

		// A single check covers both null input and unmatched constants, and the log shows which
		// value could not be converted.
		if (null == authorizationLevel) {
			Log.w(LOG_TAG, "Unable to convert TTVICTVehicleTransactionTypeListV1.Authlevel "
					+ authlevel);
		}

		return authorizationLevel;
	}


	/**
	 *
	 * @param protoList the list of the PrivacyGroups contained in the PrivacyGroupList.
	 *                  If protoList is null the method returns null. In case no PrivacyGroup is set,
	 *                  the method returns an empty EnumSet.
	 * @return In case a single PrivacyGroup can be converted the method returns an EnumSet containing
	 * all successfully converted PrivacyGroups.
	 */
	private EnumSet<PrivacyGroup> convertPrivacyGroups(List<TTVICTVehicleTransactionTypeListV1.PrivacyGroup> protoList) {
		// A null list is logged and returned as null, not as an empty set, so callers can tell a
		// missing list from one that has no groups.
		if (null == protoList) {
			Log.w(LOG_TAG, "Unable to convert TTVICTVehicleTransactionTypeListV1.PrivacyGroup " + protoList);
			return null;
		}

		EnumSet<PrivacyGroup> converted = EnumSet.noneOf(PrivacyGroup.class);
		for (int i = 0; i < protoList.size(); i++) {
			PrivacyGroup privacyGroup = convertPrivacyGroup(protoList.get(i));
			// EnumSet rejects null, so unconvertible groups are skipped
			if (privacyGroup != null) {
				converted.add(privacyGroup);
			}
		}

		return converted;
	}

	/**
	 * Each of the seven PRIVACY_GROUP_* constants has its own model value;
	 * PRIVACY_GROUP_DORMANT_OPERATION is the one whose name differs and maps to dormantData. Null
	 * or any other constant gives null, which is logged here and then dropped by
	 * convertPrivacyGroups.
	 */
	private PrivacyGroup convertPrivacyGroup(TTVICTVehicleTransactionTypeListV1.PrivacyGroup privacyGroup) {
		PrivacyGroup converted = null;
		if (null != privacyGroup) {
			switch (privacyGroup) {
				case PRIVACY_GROUP_TRACKING_DATA: {
					converted = PrivacyGroup.trackingData;
					break;
				}
				case PRIVACY_GROUP_LOCATION_DATA: {
					converted = PrivacyGroup.locationData;
					break;
				}
				case PRIVACY_GROUP_PERSONAL_DATA: {
					converted = PrivacyGroup.personalData;
					break;
				}
				case PRIVACY_GROUP_CONSENT_DATA: {
					converted = PrivacyGroup.consentData;
					break;
				}
				case PRIVACY_GROUP_INTEREST_CONSIDERATION_DATA: {
					converted = PrivacyGroup.interestConsiderationData;
					break;
				}
				case PRIVACY_GROUP_ANONYMOUS_DATA: {
					converted = PrivacyGroup.anonymousData;
					break;
				}
				case PRIVACY_GROUP_DORMANT_OPERATION: {
					converted = PrivacyGroup.dormantData;
					break;
				}
				default: {
					break;
				}
			}
		}

		if (null == converted) {
			Log.w(LOG_TAG, "Unable to convert PrivacyGroup proto model with value "
					+ privacyGroup);
		}

		return converted;
	}

	/**
	 * Only CLIENT_KEY_ID_MOS and CLIENT_KEY_ID_BASE have cases. The switch has no default, so any
	 * other constant, like null, leaves the result null and is logged. The log message is built
	 * before the switch and used only on that path.
	 */
	private TlsClientKeyIdType convertTlsClientKeyIdType(TTVICTVehicleTransactionTypeListV1.ClientKeyId clientKeyIdType) {
		String msg = "Unable to convert TTVICTVehicleTransactionTypeListV1.ClientKeyId " + clientKeyIdType;
		TlsClientKeyIdType tlsClientKeyIdType = null;

		if (clientKeyIdType != null) {
			switch (clientKeyIdType) {
				case CLIENT_KEY_ID_MOS:
					tlsClientKeyIdType = TlsClientKeyIdType.clientKeyIdMos;
					break;
				case CLIENT_KEY_ID_BASE:
					tlsClientKeyIdType = TlsClientKeyIdType.clientKeyIdBase;
					break;
			}
		}

		if(null == tlsClientKeyIdType) {
			Log.w(LOG_TAG, msg);
		}

		return tlsClientKeyIdType;
	}

	/**
	 * Only the unauthentic and authentic constants have cases; null or any other value returns
	 * null and is logged.
	 */
	private TlsServerTimeTrustLevel convertTlsServerTimeTrustLevel(
			TTVICTVehicleTransactionTypeListV1.TimeTrustLevel timeTrustLevelType) {

		TlsServerTimeTrustLevel tlsServerTimeTrustLevel = null;

		if (null != timeTrustLevelType) {
			switch (timeTrustLevelType) {
				case TIME_TRUST_LEVEL_UNAUTHENTIC:
					tlsServerTimeTrustLevel = TlsServerTimeTrustLevel.unauthentic;
					break;
				case TIME_TRUST_LEVEL_AUTHENTIC:
					tlsServerTimeTrustLevel = TlsServerTimeTrustLevel.authentic;
					break;
			}
		}

		if(null == tlsServerTimeTrustLevel) {
			Log.w(LOG_TAG, "Unable to convert  TTVICTVehicleTransactionTypeListV1.TimeTrustLevel "
					+ timeTrustLevelType);
		}

		return tlsServerTimeTrustLevel;
	}

	/**
	 * Each of the three modes (serverside only, mutual, none) maps to the model constant of the
	 * same meaning. Any other value, or null, returns null and is logged, so a source value
	 * meaning "none" is never confused with an unconvertible one.
	 */
	private VehicleIntegrationTlsMode convertVehicleIntegrationTlsMode(
			TTVICTVehicleTransactionTypeListV1.VehicleIntegrationTLSMode vehicleIntegrationTLSModeType) {

		VehicleIntegrationTlsMode vehicleIntegrationTlsMode = null;

		if (null != vehicleIntegrationTLSModeType) {
			switch (vehicleIntegrationTLSModeType) {
				case VEHICLE_INTEGRATION_TLS_MODE_SERVERSIDE_ONLY:
					vehicleIntegrationTlsMode = VehicleIntegrationTlsMode.vehicleIntegrationTlsModeServersideOnly;
					break;
				case VEHICLE_INTEGRATION_TLS_MODE_MUTUAL:
					vehicleIntegrationTlsMode = VehicleIntegrationTlsMode.vehicleIntegrationTlsModeMutual;
					break;
				case VEHICLE_INTEGRATION_TLS_MODE_NONE:
					vehicleIntegrationTlsMode = VehicleIntegrationTlsMode.vehicleIntegrationTlsModeNone;
					break;
			}
		}

		// The logged value is the source constant, which shows which unmatched input was received.
		if(null == vehicleIntegrationTlsMode) {
			Log.w(LOG_TAG, "Unable to convert TTVICTVehicleTransactionTypeListV1.VehicleIntegrationTLSMode "
					+ vehicleIntegrationTLSModeType);
		}

		return vehicleIntegrationTlsMode;
	}

}
