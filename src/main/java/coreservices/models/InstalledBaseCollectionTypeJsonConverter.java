/*
 * Converts an InstalledBaseCollectionType tree to and from JSON using Jetty's JSON utility, with
 * nested LinkedHashMap and list structures as the in-between form. The four public JsonConverter
 * methods wrap two private recursions. serializeObject walks the model top down through one
 * serialize method per nested type, writing a key only when the matching has-method reports true.
 * parseJson walks a parsed map through one parse method per type, calling a setter only for keys
 * whose value is non-null. Enumerations travel as their toString text and come back through each
 * type's fromString, and any exception in either direction is printed and turned into a null
 * result.
 */
package coreservices.models;

import coreservices.util.JsonConverter;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.BackendInfoType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.CodedServiceState;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.EcuCapability;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.JobEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.OperationEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.PayloadFormatType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.ServiceEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AudiT0Realm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AudiT11Realm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AudiT1Realm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AudiT21Realm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AudiT22Realm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AuthType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.BASIC;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.BEARER;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.CERTIFICATE;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.DIGEST;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.MethodsType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.RealmsType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.T11CAIRealm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.T1CAIRealm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.T1VKMSRealm;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.EnableDisableServiceState;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.CipherAlgorithmType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.DiagnosticAddressesType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.ExchangeAlgorithmType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.FactoryResetType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.FirmwareUpdateType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.HashAlgorithmType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.IDTransferMethodType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.KeyBaseType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.NavDataUpdateType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.NotificationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.OnlineRevisionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.OwnerVerificationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.PoiSupportType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.PpoiType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.PpoiUpdateType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.RemoteUpdateType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.ResType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.ServiceInformationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.SmsFallbackType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.SupportsMQTTType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.ValueType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VersionNumberType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VersionNumbersType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VkmsType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VtsCapabilitiesType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VtsInfoType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.VtsVersionInformationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.WakeupType;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.App;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.AppExpiration;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.Cc;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.LocRef;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.MessageSize;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.SessionSize;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.TfpSpatialResolution;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.TmcTable;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.TmcTables;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.Tpeg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Holds no fields, so each call depends only on its argument and one instance can serve any number
 * of conversions. The key strings written by each serialize method must match the ones read by its
 * parse counterpart, or that field is lost on a round trip.
 */
public class InstalledBaseCollectionTypeJsonConverter implements JsonConverter {

	@Override
	public String toJsonString(Object object) {
		try {
			return JSON.toString(serializeObject(object));
		} catch (Exception ex) {
			// Failures are only printed to standard error. Every path that reaches here ends in
			// null, so the caller cannot tell a wrong argument type from any other failure.
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public Object fromJsonString(String jsonString) {
		try {
			// The cast checks only that the result is a Map; the generic types are unchecked. A
			// value of an unexpected kind therefore surfaces later as a ClassCastException inside
			// a parse method, and the catch below still absorbs it.
			@SuppressWarnings("unchecked")
			final Map<String, Object> jsonMap = (Map<String, Object>) JSON.parse(jsonString);
			return parseJson(jsonMap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public Map<String, Object> toJsonMap(Object object) {
		try {
			return serializeObject(object);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public Object fromJsonMap(Map<String, Object> jsonMap) {
		try {
			return parseJson(jsonMap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Root of the serializing recursion. It casts the argument and then emits only
	 * "installedBase", as an array with one map per element in list order. When hasInstalledBase
	 * reports false, the result is an empty map, which renders as {}. A null argument returns null
	 * before the cast.
	 */
	private Map<String, Object> serializeObject(Object input) {
		if(null == input) 
			return null;
		
		final InstalledBaseCollectionType model = (InstalledBaseCollectionType)input;
		// LinkedHashMap keeps keys in the order they are put, so the emitted JSON lists fields in
		// the order of the if-blocks. Reordering the blocks changes the text but not what
		// parseJson reads back, because parsing looks each key up by name.
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasInstalledBase()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<InstalledBaseType> modelList = model.getInstalledBase();
			// Each element goes through serializeInstalledBaseType. A null element becomes a null
			// entry in the list, and Jetty writes that entry as null.
			for( InstalledBaseType element : modelList) {
				list.add(serializeInstalledBaseType(element));
			}
			output.put("installedBase", list);
		}
		
		return output;
		
	}

	/**
	 * Writes each InstalledBaseType field whose has-method reports it present. Plain values such
	 * as checksum, eCUGeneration and id are stored as their getters return them. Nested types
	 * recurse into their own serialize method, crqm is stored as its enumeration text, and
	 * poiSupport and serviceEntry become arrays. A field whose has-method reports false produces
	 * no key at all, and parseInstalledBaseType treats that the same as a JSON null.
	 */
	private Map<String, Object> serializeInstalledBaseType(Object input) {
		if(null == input) 
			return null;
		
		final InstalledBaseType model = (InstalledBaseType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasAuthentication()) {
			output.put("authentication", serializeAuthType(model.getAuthentication()));
		}
		
		if (model.hasChecksum()) {
			output.put("checksum", model.getChecksum());
		}
		
		if (model.hasCrqm()) {
			// This text is what IDTransferMethodType.fromString receives in
			// parseInstalledBaseType. The enumeration's toString and fromString must agree for
			// crqm to survive a round trip.
			output.put("crqm", model.getCrqm().toString());
		}
		
		if (model.hasEcuCapability()) {
			output.put("ecuCapability", serializeEcuCapability(model.getEcuCapability()));
		}
		
		if (model.hasECUGeneration()) {
			output.put("eCUGeneration", model.getECUGeneration());
		}
		
		if (model.hasFactoryReset()) {
			output.put("factoryReset", serializeFactoryResetType(model.getFactoryReset()));
		}
		
		if (model.hasFirmwareUpdate()) {
			output.put("firmwareUpdate", serializeFirmwareUpdateType(model.getFirmwareUpdate()));
		}
		
		if (model.hasId()) {
			output.put("id", model.getId());
		}
		
		if (model.hasNotification()) {
			output.put("notification", serializeNotificationType(model.getNotification()));
		}
		
		if (model.hasOnlineRevision()) {
			output.put("onlineRevision", serializeOnlineRevisionType(model.getOnlineRevision()));
		}
		
		if (model.hasOwnerVerification()) {
			output.put("ownerVerification", serializeOwnerVerificationType(model.getOwnerVerification()));
		}
		
		// The list is rebuilt rather than passed through, so each element becomes a map. The new
		// list keeps the model's order. An empty model list gives an empty JSON array, which
		// parses back to an empty list rather than an absent field.
		if (model.hasPoiSupport()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<PoiSupportType> modelList = model.getPoiSupport();
			for( PoiSupportType element : modelList) {
				list.add(serializePoiSupportType(element));
			}
			output.put("poiSupport", list);
		}
		
		if (model.hasRemoteUpdate()) {
			output.put("remoteUpdate", serializeRemoteUpdateType(model.getRemoteUpdate()));
		}
		
		if (model.hasRes()) {
			output.put("res", serializeResType(model.getRes()));
		}
		
		if (model.hasServiceEntry()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<ServiceEntryType> modelList = model.getServiceEntry();
			for( ServiceEntryType element : modelList) {
				list.add(serializeServiceEntryType(element));
			}
			output.put("serviceEntry", list);
		}
		
		if (model.hasServiceInformation()) {
			output.put("serviceInformation", serializeServiceInformationType(model.getServiceInformation()));
		}
		
		if (model.hasSmsFallback()) {
			output.put("smsFallback", serializeSmsFallbackType(model.getSmsFallback()));
		}
		
		if (model.hasSupportsMQTT()) {
			output.put("supportsMQTT", serializeSupportsMQTTType(model.getSupportsMQTT()));
		}
		
		if (model.hasTpeg()) {
			output.put("tpeg", serializeTpeg(model.getTpeg()));
		}
		
		if (model.hasVersionNumbers()) {
			output.put("versionNumbers", serializeVersionNumbersType(model.getVersionNumbers()));
		}
		
		if (model.hasVkms()) {
			output.put("vkms", serializeVkmsType(model.getVkms()));
		}
		
		if (model.hasVtsInfo()) {
			output.put("vtsInfo", serializeVtsInfoType(model.getVtsInfo()));
		}
		
		if (model.hasWakeup()) {
			output.put("wakeup", serializeWakeupType(model.getWakeup()));
		}
		
		return output;
		
	}

	/**
	 * Emits methods and realms. If neither has-method reports true, the result is an empty map,
	 * written as "authentication":{}. Reading that back gives parseAuthType an empty map, which
	 * returns null, so the model ends up with setAuthentication(null).
	 */
	private Map<String, Object> serializeAuthType(Object input) {
		if(null == input) 
			return null;
		
		final AuthType model = (AuthType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasMethods()) {
			output.put("methods", serializeMethodsType(model.getMethods()));
		}
		
		if (model.hasRealms()) {
			output.put("realms", serializeRealmsType(model.getRealms()));
		}
		
		return output;
		
	}

	/**
	 * Each of the four method keys maps to an empty object, because the nested serializers write
	 * no fields. For example, a MethodsType with BASIC and DIGEST set becomes
	 * {"bASIC":{},"dIGEST":{}}. The presence of a key is the only information carried.
	 */
	private Map<String, Object> serializeMethodsType(Object input) {
		if(null == input) 
			return null;
		
		final MethodsType model = (MethodsType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		// parseMethodsType matches the key spelling "bASIC" exactly; the same holds for "bEARER",
		// "cERTIFICATE" and "dIGEST".
		if (model.hasBASIC()) {
			output.put("bASIC", serializeBASIC(model.getBASIC()));
		}
		
		if (model.hasBEARER()) {
			output.put("bEARER", serializeBEARER(model.getBEARER()));
		}
		
		if (model.hasCERTIFICATE()) {
			output.put("cERTIFICATE", serializeCERTIFICATE(model.getCERTIFICATE()));
		}
		
		if (model.hasDIGEST()) {
			output.put("dIGEST", serializeDIGEST(model.getDIGEST()));
		}
		
		return output;
		
	}

	/**
	 * Returns an empty map for any non-null BASIC, since no field of the type is read. BEARER,
	 * CERTIFICATE, DIGEST, each realm type, FactoryResetType, NotificationType,
	 * OwnerVerificationType and NavDataUpdateType are serialized by the same pattern.
	 */
	private Map<String, Object> serializeBASIC(Object input) {
		if(null == input) 
			return null;
		
		final BASIC model = (BASIC)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	private Map<String, Object> serializeBEARER(Object input) {
		if(null == input) 
			return null;
		
		final BEARER model = (BEARER)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	private Map<String, Object> serializeCERTIFICATE(Object input) {
		if(null == input) 
			return null;
		
		final CERTIFICATE model = (CERTIFICATE)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	private Map<String, Object> serializeDIGEST(Object input) {
		if(null == input) 
			return null;
		
		final DIGEST model = (DIGEST)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	/**
	 * Writes up to eight realm keys, each holding an empty object from its realm serializer. The
	 * if-blocks fix the order: audiT0Realm, audiT1Realm, audiT11Realm, audiT21Realm, audiT22Realm,
	 * t1CAIRealm, t1VKMSRealm, t11CAIRealm.
	 */
	private Map<String, Object> serializeRealmsType(Object input) {
		if(null == input) 
			return null;
		
		final RealmsType model = (RealmsType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasAudiT0Realm()) {
			output.put("audiT0Realm", serializeAudiT0Realm(model.getAudiT0Realm()));
		}
		
		if (model.hasAudiT1Realm()) {
			output.put("audiT1Realm", serializeAudiT1Realm(model.getAudiT1Realm()));
		}
		
		if (model.hasAudiT11Realm()) {
			output.put("audiT11Realm", serializeAudiT11Realm(model.getAudiT11Realm()));
		}
		
		if (model.hasAudiT21Realm()) {
			output.put("audiT21Realm", serializeAudiT21Realm(model.getAudiT21Realm()));
		}
		
		if (model.hasAudiT22Realm()) {
			output.put("audiT22Realm", serializeAudiT22Realm(model.getAudiT22Realm()));
		}
		
		if (model.hasT1CAIRealm()) {
			output.put("t1CAIRealm", serializeT1CAIRealm(model.getT1CAIRealm()));
		}
		
		if (model.hasT1VKMSRealm()) {
			output.put("t1VKMSRealm", serializeT1VKMSRealm(model.getT1VKMSRealm()));
		}
		
		if (model.hasT11CAIRealm()) {
			output.put("t11CAIRealm", serializeT11CAIRealm(model.getT11CAIRealm()));
		}
		
		return output;
		
	}

	/**
	 * Like serializeBASIC, writes {} for any non-null realm. The realm's presence in the parent
	 * map is the only trace it leaves in the JSON.
	 */
	private Map<String, Object> serializeAudiT0Realm(Object input) {
		if(null == input) 
			return null;
		
		final AudiT0Realm model = (AudiT0Realm)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	private Map<String, Object> serializeAudiT1Realm(Object input) {
		if(null == input) 
			return null;
		
		final AudiT1Realm model = (AudiT1Realm)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	private Map<String, Object> serializeAudiT11Realm(Object input) {
		if(null == input) 
			return null;
		
		final AudiT11Realm model = (AudiT11Realm)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	private Map<String, Object> serializeAudiT21Realm(Object input) {
		if(null == input) 
			return null;
		
		final AudiT21Realm model = (AudiT21Realm)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	private Map<String, Object> serializeAudiT22Realm(Object input) {
		if(null == input) 
			return null;
		
		final AudiT22Realm model = (AudiT22Realm)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	private Map<String, Object> serializeT1CAIRealm(Object input) {
		if(null == input) 
			return null;
		
		final T1CAIRealm model = (T1CAIRealm)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	private Map<String, Object> serializeT1VKMSRealm(Object input) {
		if(null == input) 
			return null;
		
		final T1VKMSRealm model = (T1VKMSRealm)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	private Map<String, Object> serializeT11CAIRealm(Object input) {
		if(null == input) 
			return null;
		
		final T11CAIRealm model = (T11CAIRealm)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	/**
	 * Copies four scalar fields by name. The diagnosticAddress here is a single value, stored
	 * under the same key name that DiagnosticAddressesType uses for its list. The two parsers
	 * therefore cast that key differently: to String for this type, to Object[] for the other.
	 */
	private Map<String, Object> serializeEcuCapability(Object input) {
		if(null == input) 
			return null;
		
		final EcuCapability model = (EcuCapability)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasDiagnosticAddress()) {
			output.put("diagnosticAddress", model.getDiagnosticAddress());
		}
		
		if (model.hasHwVersion()) {
			output.put("hwVersion", model.getHwVersion());
		}
		
		if (model.hasPartNumber()) {
			output.put("partNumber", model.getPartNumber());
		}
		
		if (model.hasSwVersion()) {
			output.put("swVersion", model.getSwVersion());
		}
		
		return output;
		
	}

	/**
	 * Writes {} for any non-null FactoryResetType, so only the presence of "factoryReset" reaches
	 * the JSON.
	 */
	private Map<String, Object> serializeFactoryResetType(Object input) {
		if(null == input) 
			return null;
		
		final FactoryResetType model = (FactoryResetType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	/**
	 * Nests the diagnosticAddresses object and copies three scalar version fields.
	 * parseFirmwareUpdateType casts those three values to String, so the JSON must hold them as
	 * strings.
	 */
	private Map<String, Object> serializeFirmwareUpdateType(Object input) {
		if(null == input) 
			return null;
		
		final FirmwareUpdateType model = (FirmwareUpdateType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasDiagnosticAddresses()) {
			output.put("diagnosticAddresses", serializeDiagnosticAddressesType(model.getDiagnosticAddresses()));
		}
		
		if (model.hasDiffVersion()) {
			output.put("diffVersion", model.getDiffVersion());
		}
		
		if (model.hasFlashManager()) {
			output.put("flashManager", model.getFlashManager());
		}
		
		if (model.hasServiceVersion()) {
			output.put("serviceVersion", model.getServiceVersion());
		}
		
		return output;
		
	}

	/**
	 * Stores the value of getDiagnosticAddress as returned. parseDiagnosticAddressesType reads
	 * this key as an array and casts each entry to String.
	 */
	private Map<String, Object> serializeDiagnosticAddressesType(Object input) {
		if(null == input) 
			return null;
		
		final DiagnosticAddressesType model = (DiagnosticAddressesType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasDiagnosticAddress()) {
			output.put("diagnosticAddress", model.getDiagnosticAddress());
		}
		
		return output;
		
	}

	/**
	 * Writes {} for any non-null NotificationType; none of its fields are read.
	 */
	private Map<String, Object> serializeNotificationType(Object input) {
		if(null == input) 
			return null;
		
		final NotificationType model = (NotificationType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	/**
	 * Writes a single optional "rev" value. An OnlineRevisionType without it serializes to {},
	 * which parses back to null rather than to an empty object.
	 */
	private Map<String, Object> serializeOnlineRevisionType(Object input) {
		if(null == input) 
			return null;
		
		final OnlineRevisionType model = (OnlineRevisionType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasRev()) {
			output.put("rev", model.getRev());
		}
		
		return output;
		
	}

	/**
	 * Another empty-object serializer: the presence of "ownerVerification" is all that is written.
	 */
	private Map<String, Object> serializeOwnerVerificationType(Object input) {
		if(null == input) 
			return null;
		
		final OwnerVerificationType model = (OwnerVerificationType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	/**
	 * Writes the same six keys as serializeServiceEntryType, plus enableDisableServiceState, which
	 * comes first as enumeration text. Each of the three repeated fields becomes an array built
	 * element by element. They reuse the backendInfo, jobEntry and operationEntry serializers
	 * shared with serviceEntry.
	 */
	private Map<String, Object> serializePoiSupportType(Object input) {
		if(null == input) 
			return null;
		
		final PoiSupportType model = (PoiSupportType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasEnableDisableServiceState()) {
			// Both enumeration fields in this method, enableDisableServiceState and
			// codedServiceState, are written through toString and read back through their
			// fromString methods.
			output.put("enableDisableServiceState", model.getEnableDisableServiceState().toString());
		}
		
		if (model.hasBackendInfo()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<BackendInfoType> modelList = model.getBackendInfo();
			for( BackendInfoType element : modelList) {
				list.add(serializeBackendInfoType(element));
			}
			output.put("backendInfo", list);
		}
		
		if (model.hasCodedServiceState()) {
			output.put("codedServiceState", model.getCodedServiceState().toString());
		}
		
		if (model.hasId()) {
			output.put("id", model.getId());
		}
		
		if (model.hasJobEntry()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<JobEntryType> modelList = model.getJobEntry();
			for( JobEntryType element : modelList) {
				list.add(serializeJobEntryType(element));
			}
			output.put("jobEntry", list);
		}
		
		if (model.hasOperationEntry()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<OperationEntryType> modelList = model.getOperationEntry();
			for( OperationEntryType element : modelList) {
				list.add(serializeOperationEntryType(element));
			}
			output.put("operationEntry", list);
		}
		
		if (model.hasServiceVersion()) {
			output.put("serviceVersion", model.getServiceVersion());
		}
		
		return output;
		
	}

	/**
	 * Writes a name and primitiveTypeValue pair. BackendInfoType appears in lists under
	 * poiSupport, serviceEntry and serviceInformation, so a change here affects all three outputs.
	 */
	private Map<String, Object> serializeBackendInfoType(Object input) {
		if(null == input) 
			return null;
		
		final BackendInfoType model = (BackendInfoType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasName()) {
			output.put("name", model.getName());
		}
		
		if (model.hasPrimitiveTypeValue()) {
			output.put("primitiveTypeValue", model.getPrimitiveTypeValue());
		}
		
		return output;
		
	}

	/**
	 * JobEntryType and OperationEntryType are written with the same four keys, and payloadFormat
	 * is PayloadFormatType text in both. The two serializers and their two parsers mirror each
	 * other field for field.
	 */
	private Map<String, Object> serializeJobEntryType(Object input) {
		if(null == input) 
			return null;
		
		final JobEntryType model = (JobEntryType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasId()) {
			output.put("id", model.getId());
		}
		
		if (model.hasPayloadFormat()) {
			output.put("payloadFormat", model.getPayloadFormat().toString());
		}
		
		if (model.hasPayloadSchema()) {
			output.put("payloadSchema", model.getPayloadSchema());
		}
		
		if (model.hasProtocol()) {
			output.put("protocol", model.getProtocol());
		}
		
		return output;
		
	}

	/**
	 * Mirrors serializeJobEntryType key for key; only the model class differs.
	 */
	private Map<String, Object> serializeOperationEntryType(Object input) {
		if(null == input) 
			return null;
		
		final OperationEntryType model = (OperationEntryType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasId()) {
			output.put("id", model.getId());
		}
		
		if (model.hasPayloadFormat()) {
			output.put("payloadFormat", model.getPayloadFormat().toString());
		}
		
		if (model.hasPayloadSchema()) {
			output.put("payloadSchema", model.getPayloadSchema());
		}
		
		if (model.hasProtocol()) {
			output.put("protocol", model.getProtocol());
		}
		
		return output;
		
	}

	/**
	 * Nests navDataUpdate, which its serializer writes as {}, and ppoiUpdate, which carries a
	 * ppoiType enumeration as text.
	 */
	private Map<String, Object> serializeRemoteUpdateType(Object input) {
		if(null == input) 
			return null;
		
		final RemoteUpdateType model = (RemoteUpdateType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasNavDataUpdate()) {
			output.put("navDataUpdate", serializeNavDataUpdateType(model.getNavDataUpdate()));
		}
		
		if (model.hasPpoiUpdate()) {
			output.put("ppoiUpdate", serializePpoiUpdateType(model.getPpoiUpdate()));
		}
		
		return output;
		
	}

	/**
	 * Writes {} for any non-null NavDataUpdateType.
	 */
	private Map<String, Object> serializeNavDataUpdateType(Object input) {
		if(null == input) 
			return null;
		
		final NavDataUpdateType model = (NavDataUpdateType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		return output;
		
	}

	/**
	 * Writes ppoiType as the PpoiType's toString text, which is read back through
	 * PpoiType.fromString.
	 */
	private Map<String, Object> serializePpoiUpdateType(Object input) {
		if(null == input) 
			return null;
		
		final PpoiUpdateType model = (PpoiUpdateType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasPpoiType()) {
			output.put("ppoiType", model.getPpoiType().toString());
		}
		
		return output;
		
	}

	/**
	 * Copies xres and yres as their getters return them. parseResType casts both back to String,
	 * so numeric JSON values under these keys would fail to parse.
	 */
	private Map<String, Object> serializeResType(Object input) {
		if(null == input) 
			return null;
		
		final ResType model = (ResType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasXres()) {
			output.put("xres", model.getXres());
		}
		
		if (model.hasYres()) {
			output.put("yres", model.getYres());
		}
		
		return output;
		
	}

	/**
	 * Unlike serializePoiSupportType, writes no enableDisableServiceState key. The other six keys,
	 * their order and the element serializers are the same.
	 */
	private Map<String, Object> serializeServiceEntryType(Object input) {
		if(null == input) 
			return null;
		
		final ServiceEntryType model = (ServiceEntryType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasBackendInfo()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<BackendInfoType> modelList = model.getBackendInfo();
			for( BackendInfoType element : modelList) {
				list.add(serializeBackendInfoType(element));
			}
			output.put("backendInfo", list);
		}
		
		if (model.hasCodedServiceState()) {
			output.put("codedServiceState", model.getCodedServiceState().toString());
		}
		
		if (model.hasId()) {
			output.put("id", model.getId());
		}
		
		if (model.hasJobEntry()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<JobEntryType> modelList = model.getJobEntry();
			for( JobEntryType element : modelList) {
				list.add(serializeJobEntryType(element));
			}
			output.put("jobEntry", list);
		}
		
		if (model.hasOperationEntry()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<OperationEntryType> modelList = model.getOperationEntry();
			for( OperationEntryType element : modelList) {
				list.add(serializeOperationEntryType(element));
			}
			output.put("operationEntry", list);
		}
		
		if (model.hasServiceVersion()) {
			output.put("serviceVersion", model.getServiceVersion());
		}
		
		return output;
		
	}

	/**
	 * Writes a backendInfo array, then the name and version scalars. With no field present the
	 * result is {}, which parseServiceInformationType turns back into null.
	 */
	private Map<String, Object> serializeServiceInformationType(Object input) {
		if(null == input) 
			return null;
		
		final ServiceInformationType model = (ServiceInformationType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasBackendInfo()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<BackendInfoType> modelList = model.getBackendInfo();
			for( BackendInfoType element : modelList) {
				list.add(serializeBackendInfoType(element));
			}
			output.put("backendInfo", list);
		}
		
		if (model.hasName()) {
			output.put("name", model.getName());
		}
		
		if (model.hasVersion()) {
			output.put("version", model.getVersion());
		}
		
		return output;
		
	}

	/**
	 * Four of the six fields are enumerations. cipherAlgorithm, hashAlgorithm and keyBase are
	 * written as single toString texts, and exchangeAlgorithm as an array of texts. sIMProfile and
	 * version are copied as returned.
	 */
	private Map<String, Object> serializeSmsFallbackType(Object input) {
		if(null == input) 
			return null;
		
		final SmsFallbackType model = (SmsFallbackType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasCipherAlgorithm()) {
			output.put("cipherAlgorithm", model.getCipherAlgorithm().toString());
		}
		
		if (model.hasExchangeAlgorithm()) {
			// Builds a List<String> rather than a list of maps, because each ExchangeAlgorithmType
			// is written as text. parseSmsFallbackType converts each string back with
			// ExchangeAlgorithmType.fromString and keeps the order.
			List<String> list = new ArrayList<String>();
			List<ExchangeAlgorithmType> modelList = model.getExchangeAlgorithm();
			for( ExchangeAlgorithmType element : modelList) {
				list.add(element.toString());
			}
			output.put("exchangeAlgorithm", list);
		}
		
		if (model.hasHashAlgorithm()) {
			output.put("hashAlgorithm", model.getHashAlgorithm().toString());
		}
		
		if (model.hasKeyBase()) {
			output.put("keyBase", model.getKeyBase().toString());
		}
		
		if (model.hasSIMProfile()) {
			output.put("sIMProfile", model.getSIMProfile());
		}
		
		if (model.hasVersion()) {
			output.put("version", model.getVersion());
		}
		
		return output;
		
	}

	/**
	 * Copies mqttVersion and wireMessageVersion; parseSupportsMQTTType reads both back through
	 * String casts.
	 */
	private Map<String, Object> serializeSupportsMQTTType(Object input) {
		if(null == input) 
			return null;
		
		final SupportsMQTTType model = (SupportsMQTTType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasMqttVersion()) {
			output.put("mqttVersion", model.getMqttVersion());
		}
		
		if (model.hasWireMessageVersion()) {
			output.put("wireMessageVersion", model.getWireMessageVersion());
		}
		
		return output;
		
	}

	/**
	 * Mixes three shapes: the scalars format, maxExtent, navVersion and externalContent; the
	 * nested messagesize and tmcTables objects; and the app and locRef arrays of maps. The key
	 * "messagesize" is all lower case and must match parseTpeg exactly.
	 */
	private Map<String, Object> serializeTpeg(Object input) {
		if(null == input) 
			return null;
		
		final Tpeg model = (Tpeg)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasFormat()) {
			output.put("format", model.getFormat());
		}
		
		if (model.hasMessagesize()) {
			output.put("messagesize", serializeMessageSize(model.getMessagesize()));
		}
		
		if (model.hasMaxExtent()) {
			output.put("maxExtent", model.getMaxExtent());
		}
		
		if (model.hasTmcTables()) {
			output.put("tmcTables", serializeTmcTables(model.getTmcTables()));
		}
		
		if (model.hasApp()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<App> modelList = model.getApp();
			for( App element : modelList) {
				list.add(serializeApp(element));
			}
			output.put("app", list);
		}
		
		if (model.hasLocRef()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<LocRef> modelList = model.getLocRef();
			for( LocRef element : modelList) {
				list.add(serializeLocRef(element));
			}
			output.put("locRef", list);
		}
		
		if (model.hasNavVersion()) {
			output.put("navVersion", model.getNavVersion());
		}
		
		if (model.hasExternalContent()) {
			output.put("externalContent", model.getExternalContent());
		}
		
		return output;
		
	}

	/**
	 * Writes a primitiveTypeValue and unit pair. Unlike the Cc pair, this primitiveTypeValue is
	 * read back as a Long, so it must be a whole JSON number. SessionSize, AppExpiration and
	 * TfpSpatialResolution follow the same Long rule.
	 */
	private Map<String, Object> serializeMessageSize(Object input) {
		if(null == input) 
			return null;
		
		final MessageSize model = (MessageSize)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasPrimitiveTypeValue()) {
			output.put("primitiveTypeValue", model.getPrimitiveTypeValue());
		}
		
		if (model.hasUnit()) {
			output.put("unit", model.getUnit());
		}
		
		return output;
		
	}

	/**
	 * Wraps the single repeated tmcTable field; each table becomes a map, in list order.
	 */
	private Map<String, Object> serializeTmcTables(Object input) {
		if(null == input) 
			return null;
		
		final TmcTables model = (TmcTables)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasTmcTable()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<TmcTable> modelList = model.getTmcTable();
			for( TmcTable element : modelList) {
				list.add(serializeTmcTable(element));
			}
			output.put("tmcTable", list);
		}
		
		return output;
		
	}

	/**
	 * Writes id, a nested cc object, ltn and version. ltn is parsed back as a Long and the other
	 * scalars as strings.
	 */
	private Map<String, Object> serializeTmcTable(Object input) {
		if(null == input) 
			return null;
		
		final TmcTable model = (TmcTable)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasId()) {
			output.put("id", model.getId());
		}
		
		if (model.hasCc()) {
			output.put("cc", serializeCc(model.getCc()));
		}
		
		if (model.hasLtn()) {
			output.put("ltn", model.getLtn());
		}
		
		if (model.hasVersion()) {
			output.put("version", model.getVersion());
		}
		
		return output;
		
	}

	/**
	 * Uses the same two keys as the size types, but parseCc reads primitiveTypeValue as a String.
	 * So {"primitiveTypeValue":"x"} parses, while {"primitiveTypeValue":5} throws.
	 */
	private Map<String, Object> serializeCc(Object input) {
		if(null == input) 
			return null;
		
		final Cc model = (Cc)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasPrimitiveTypeValue()) {
			output.put("primitiveTypeValue", model.getPrimitiveTypeValue());
		}
		
		if (model.hasUnit()) {
			output.put("unit", model.getUnit());
		}
		
		return output;
		
	}

	/**
	 * Emits id and version, three nested value-and-unit objects and six flags. The flags come back
	 * through Boolean casts, so they must be JSON true or false. version here is parsed as a
	 * String, unlike LocRef's version.
	 */
	private Map<String, Object> serializeApp(Object input) {
		if(null == input) 
			return null;
		
		final App model = (App)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasId()) {
			output.put("id", model.getId());
		}
		
		if (model.hasVersion()) {
			output.put("version", model.getVersion());
		}
		
		if (model.hasSessionsize()) {
			output.put("sessionsize", serializeSessionSize(model.getSessionsize()));
		}
		
		if (model.hasAppExpiration()) {
			output.put("appExpiration", serializeAppExpiration(model.getAppExpiration()));
		}
		
		if (model.hasFlowAlerts()) {
			output.put("flowAlerts", model.getFlowAlerts());
		}
		
		if (model.hasTfpSpatialResolution()) {
			output.put("tfpSpatialResolution", serializeTfpSpatialResolution(model.getTfpSpatialResolution()));
		}
		
		if (model.hasFlowVectorLOS()) {
			output.put("flowVectorLOS", model.getFlowVectorLOS());
		}
		
		if (model.hasFlowVectorAverageSpeed()) {
			output.put("flowVectorAverageSpeed", model.getFlowVectorAverageSpeed());
		}
		
		if (model.hasFlowVectorFreeFlowTravelTime()) {
			output.put("flowVectorFreeFlowTravelTime", model.getFlowVectorFreeFlowTravelTime());
		}
		
		if (model.hasFlowVectorFreeFlowSpeed()) {
			output.put("flowVectorFreeFlowSpeed", model.getFlowVectorFreeFlowSpeed());
		}
		
		if (model.hasFlowVectorDelay()) {
			output.put("flowVectorDelay", model.getFlowVectorDelay());
		}
		
		return output;
		
	}

	/**
	 * Writes a value-and-unit pair under "sessionsize". Its value must be a whole number to
	 * satisfy the Long cast in parseSessionSize.
	 */
	private Map<String, Object> serializeSessionSize(Object input) {
		if(null == input) 
			return null;
		
		final SessionSize model = (SessionSize)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasPrimitiveTypeValue()) {
			output.put("primitiveTypeValue", model.getPrimitiveTypeValue());
		}
		
		if (model.hasUnit()) {
			output.put("unit", model.getUnit());
		}
		
		return output;
		
	}

	/**
	 * Uses the same pair shape for appExpiration; parseAppExpiration also casts the value to Long.
	 */
	private Map<String, Object> serializeAppExpiration(Object input) {
		if(null == input) 
			return null;
		
		final AppExpiration model = (AppExpiration)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasPrimitiveTypeValue()) {
			output.put("primitiveTypeValue", model.getPrimitiveTypeValue());
		}
		
		if (model.hasUnit()) {
			output.put("unit", model.getUnit());
		}
		
		return output;
		
	}

	/**
	 * Uses the same pair shape for tfpSpatialResolution, which is parsed back with a Long value
	 * and a String unit.
	 */
	private Map<String, Object> serializeTfpSpatialResolution(Object input) {
		if(null == input) 
			return null;
		
		final TfpSpatialResolution model = (TfpSpatialResolution)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasPrimitiveTypeValue()) {
			output.put("primitiveTypeValue", model.getPrimitiveTypeValue());
		}
		
		if (model.hasUnit()) {
			output.put("unit", model.getUnit());
		}
		
		return output;
		
	}

	/**
	 * Writes id, version and preciseTMCInfo. On the way back, version must parse as a Double,
	 * because parseLocRef casts it to Double. Jetty yields Long for whole-number literals.
	 */
	private Map<String, Object> serializeLocRef(Object input) {
		if(null == input) 
			return null;
		
		final LocRef model = (LocRef)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasId()) {
			output.put("id", model.getId());
		}
		
		if (model.hasVersion()) {
			output.put("version", model.getVersion());
		}
		
		if (model.hasPreciseTMCInfo()) {
			output.put("preciseTMCInfo", model.getPreciseTMCInfo());
		}
		
		return output;
		
	}

	/**
	 * Wraps the repeated versionNumber field; each element carries a serviceID and a nested value
	 * array.
	 */
	private Map<String, Object> serializeVersionNumbersType(Object input) {
		if(null == input) 
			return null;
		
		final VersionNumbersType model = (VersionNumbersType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasVersionNumber()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<VersionNumberType> modelList = model.getVersionNumber();
			for( VersionNumberType element : modelList) {
				list.add(serializeVersionNumberType(element));
			}
			output.put("versionNumber", list);
		}
		
		return output;
		
	}

	/**
	 * Two levels of repetition meet here: versionNumbers holds a list of these entries, and each
	 * entry holds its own list of ValueType maps.
	 */
	private Map<String, Object> serializeVersionNumberType(Object input) {
		if(null == input) 
			return null;
		
		final VersionNumberType model = (VersionNumberType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasServiceID()) {
			output.put("serviceID", model.getServiceID());
		}
		
		if (model.hasValue()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<ValueType> modelList = model.getValue();
			for( ValueType element : modelList) {
				list.add(serializeValueType(element));
			}
			output.put("value", list);
		}
		
		return output;
		
	}

	/**
	 * Writes a name and primitiveTypeValue pair; both are read back as strings.
	 */
	private Map<String, Object> serializeValueType(Object input) {
		if(null == input) 
			return null;
		
		final ValueType model = (ValueType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasName()) {
			output.put("name", model.getName());
		}
		
		if (model.hasPrimitiveTypeValue()) {
			output.put("primitiveTypeValue", model.getPrimitiveTypeValue());
		}
		
		return output;
		
	}

	/**
	 * Writes a single optional updateOfAsymmetricKeysOnly flag, which is read back with a Boolean
	 * cast.
	 */
	private Map<String, Object> serializeVkmsType(Object input) {
		if(null == input) 
			return null;
		
		final VkmsType model = (VkmsType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasUpdateOfAsymmetricKeysOnly()) {
			output.put("updateOfAsymmetricKeysOnly", model.getUpdateOfAsymmetricKeysOnly());
		}
		
		return output;
		
	}

	/**
	 * Nests the capability flags and the version strings as two separate objects.
	 */
	private Map<String, Object> serializeVtsInfoType(Object input) {
		if(null == input) 
			return null;
		
		final VtsInfoType model = (VtsInfoType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasVtsCapabilities()) {
			output.put("vtsCapabilities", serializeVtsCapabilitiesType(model.getVtsCapabilities()));
		}
		
		if (model.hasVtsVersionInformation()) {
			output.put("vtsVersionInformation", serializeVtsVersionInformationType(model.getVtsVersionInformation()));
		}
		
		return output;
		
	}

	/**
	 * Writes five optional flags. Each is parsed back with a Boolean cast, so a string such as
	 * "true" in the JSON would not be accepted.
	 */
	private Map<String, Object> serializeVtsCapabilitiesType(Object input) {
		if(null == input) 
			return null;
		
		final VtsCapabilitiesType model = (VtsCapabilitiesType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasSupportsBackupBattery()) {
			output.put("supportsBackupBattery", model.getSupportsBackupBattery());
		}
		
		if (model.hasSupportsDoorLock()) {
			output.put("supportsDoorLock", model.getSupportsDoorLock());
		}
		
		if (model.hasSupportsDWA()) {
			output.put("supportsDWA", model.getSupportsDWA());
		}
		
		if (model.hasSupportsShockSensor()) {
			output.put("supportsShockSensor", model.getSupportsShockSensor());
		}
		
		if (model.hasSupportsSpeedDegradation()) {
			output.put("supportsSpeedDegradation", model.getSupportsSpeedDegradation());
		}
		
		return output;
		
	}

	/**
	 * Writes hardwareVersion and softwareVersion scalars; both are read back as strings.
	 */
	private Map<String, Object> serializeVtsVersionInformationType(Object input) {
		if(null == input) 
			return null;
		
		final VtsVersionInformationType model = (VtsVersionInformationType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasHardwareVersion()) {
			output.put("hardwareVersion", model.getHardwareVersion());
		}
		
		if (model.hasSoftwareVersion()) {
			output.put("softwareVersion", model.getSoftwareVersion());
		}
		
		return output;
		
	}

	/**
	 * Copies seven scalar fields in a fixed order; parseWakeupType reads each back with a String
	 * cast.
	 */
	private Map<String, Object> serializeWakeupType(Object input) {
		if(null == input) 
			return null;
		
		final WakeupType model = (WakeupType)input;
		final Map<String, Object> output = new LinkedHashMap<String,Object>();
		
		if (model.hasIccid()) {
			output.put("iccid", model.getIccid());
		}
		
		if (model.hasImei()) {
			output.put("imei", model.getImei());
		}
		
		if (model.hasImsi()) {
			output.put("imsi", model.getImsi());
		}
		
		if (model.hasEuiccid()) {
			output.put("euiccid", model.getEuiccid());
		}
		
		if (model.hasSMS()) {
			output.put("sMS", model.getSMS());
		}
		
		if (model.hasDENIEDCALL()) {
			output.put("dENIEDCALL", model.getDENIEDCALL());
		}
		
		if (model.hasMsisdn()) {
			output.put("msisdn", model.getMsisdn());
		}
		
		return output;
		
	}

	/**
	 * Root of the parsing recursion. It reads the "installedBase" array into the collection's
	 * list. For input {"installedBase":[{"id":"A1"},{}]} the result holds two entries: an
	 * InstalledBaseType with id A1, then null, because parseInstalledBaseType returns null for an
	 * empty map.
	 */
	private InstalledBaseCollectionType parseJson(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		// Starts true, unlike in every nested parser. Any non-null map, including {} or a map with
		// only unknown keys, therefore yields a collection object rather than null.
		boolean hasData = true;
		final InstalledBaseCollectionType output = new InstalledBaseCollectionType();
		
		if (null != input.get("installedBase")) {
			hasData = true;
			List<InstalledBaseType> list = new ArrayList<InstalledBaseType>();
			// Jetty represents JSON arrays as Object[]. This cast throws ClassCastException if
			// "installedBase" holds an object, a string or a List. The exception reaches the
			// public wrapper, and the whole result becomes null.
			Object[] array = (Object[])input.get("installedBase");
			for(int i =0; i < array.length; i++) {
				list.add(parseInstalledBaseType((Map<String, Object>)array[i]));
			}
			output.setInstalledBase(list);
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads each known key, treating absent keys and JSON nulls alike, and ignores unknown keys.
	 * It returns null when none of the known keys was present. A present key sets hasData even if
	 * its nested parser returns null. For example, {"ecuCapability":{}} gives an InstalledBaseType
	 * whose ecuCapability was set to null, not a null InstalledBaseType.
	 */
	private InstalledBaseType parseInstalledBaseType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final InstalledBaseType output = new InstalledBaseType();
		
		if (null != input.get("authentication")) {
			hasData = true;
			// The map cast is unchecked. If "authentication" holds a string or an array, the cast
			// itself throws ClassCastException and the whole conversion fails.
			output.setAuthentication(parseAuthType((Map<String, Object>) input.get("authentication")));
		}
		
		if (null != input.get("checksum")) {
			hasData = true;
			// Scalar keys are cast straight to String. A JSON number or boolean here throws
			// instead of being converted.
			output.setChecksum((String) input.get("checksum"));
		}
		
		if (null != input.get("crqm")) {
			hasData = true;
			// IDTransferMethodType.fromString resolves the enumeration from its text, which must
			// be what the matching toString wrote.
			output.setCrqm(IDTransferMethodType.fromString((String) input.get("crqm")));
		}
		
		if (null != input.get("ecuCapability")) {
			hasData = true;
			output.setEcuCapability(parseEcuCapability((Map<String, Object>) input.get("ecuCapability")));
		}
		
		if (null != input.get("eCUGeneration")) {
			hasData = true;
			output.setECUGeneration((String) input.get("eCUGeneration"));
		}
		
		if (null != input.get("factoryReset")) {
			hasData = true;
			output.setFactoryReset(parseFactoryResetType((Map<String, Object>) input.get("factoryReset")));
		}
		
		if (null != input.get("firmwareUpdate")) {
			hasData = true;
			output.setFirmwareUpdate(parseFirmwareUpdateType((Map<String, Object>) input.get("firmwareUpdate")));
		}
		
		if (null != input.get("id")) {
			hasData = true;
			output.setId((String) input.get("id"));
		}
		
		if (null != input.get("notification")) {
			hasData = true;
			output.setNotification(parseNotificationType((Map<String, Object>) input.get("notification")));
		}
		
		if (null != input.get("onlineRevision")) {
			hasData = true;
			output.setOnlineRevision(parseOnlineRevisionType((Map<String, Object>) input.get("onlineRevision")));
		}
		
		if (null != input.get("ownerVerification")) {
			hasData = true;
			output.setOwnerVerification(parseOwnerVerificationType((Map<String, Object>) input.get("ownerVerification")));
		}
		
		if (null != input.get("poiSupport")) {
			hasData = true;
			List<PoiSupportType> list = new ArrayList<PoiSupportType>();
			// Handles the array the same way as parseJson: each element must be a map or null. A
			// null element stays as a null list entry, because parsePoiSupportType returns null
			// for it.
			Object[] array = (Object[])input.get("poiSupport");
			for(int i =0; i < array.length; i++) {
				list.add(parsePoiSupportType((Map<String, Object>)array[i]));
			}
			output.setPoiSupport(list);
		}
		
		if (null != input.get("remoteUpdate")) {
			hasData = true;
			output.setRemoteUpdate(parseRemoteUpdateType((Map<String, Object>) input.get("remoteUpdate")));
		}
		
		if (null != input.get("res")) {
			hasData = true;
			output.setRes(parseResType((Map<String, Object>) input.get("res")));
		}
		
		if (null != input.get("serviceEntry")) {
			hasData = true;
			List<ServiceEntryType> list = new ArrayList<ServiceEntryType>();
			Object[] array = (Object[])input.get("serviceEntry");
			for(int i =0; i < array.length; i++) {
				list.add(parseServiceEntryType((Map<String, Object>)array[i]));
			}
			output.setServiceEntry(list);
		}
		
		if (null != input.get("serviceInformation")) {
			hasData = true;
			output.setServiceInformation(parseServiceInformationType((Map<String, Object>) input.get("serviceInformation")));
		}
		
		if (null != input.get("smsFallback")) {
			hasData = true;
			output.setSmsFallback(parseSmsFallbackType((Map<String, Object>) input.get("smsFallback")));
		}
		
		if (null != input.get("supportsMQTT")) {
			hasData = true;
			output.setSupportsMQTT(parseSupportsMQTTType((Map<String, Object>) input.get("supportsMQTT")));
		}
		
		if (null != input.get("tpeg")) {
			hasData = true;
			output.setTpeg(parseTpeg((Map<String, Object>) input.get("tpeg")));
		}
		
		if (null != input.get("versionNumbers")) {
			hasData = true;
			output.setVersionNumbers(parseVersionNumbersType((Map<String, Object>) input.get("versionNumbers")));
		}
		
		if (null != input.get("vkms")) {
			hasData = true;
			output.setVkms(parseVkmsType((Map<String, Object>) input.get("vkms")));
		}
		
		if (null != input.get("vtsInfo")) {
			hasData = true;
			output.setVtsInfo(parseVtsInfoType((Map<String, Object>) input.get("vtsInfo")));
		}
		
		if (null != input.get("wakeup")) {
			hasData = true;
			output.setWakeup(parseWakeupType((Map<String, Object>) input.get("wakeup")));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Returns null for a map with neither methods nor realms, so an empty "authentication" object
	 * is stored in the parent as null.
	 */
	private AuthType parseAuthType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final AuthType output = new AuthType();
		
		if (null != input.get("methods")) {
			hasData = true;
			output.setMethods(parseMethodsType((Map<String, Object>) input.get("methods")));
		}
		
		if (null != input.get("realms")) {
			hasData = true;
			output.setRealms(parseRealmsType((Map<String, Object>) input.get("realms")));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Each present key adds an empty method object. For example, {"bEARER":{}} yields a
	 * MethodsType with only BEARER set, while {} yields null.
	 */
	private MethodsType parseMethodsType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final MethodsType output = new MethodsType();
		
		if (null != input.get("bASIC")) {
			hasData = true;
			output.setBASIC(parseBASIC((Map<String, Object>) input.get("bASIC")));
		}
		
		if (null != input.get("bEARER")) {
			hasData = true;
			output.setBEARER(parseBEARER((Map<String, Object>) input.get("bEARER")));
		}
		
		if (null != input.get("cERTIFICATE")) {
			hasData = true;
			output.setCERTIFICATE(parseCERTIFICATE((Map<String, Object>) input.get("cERTIFICATE")));
		}
		
		if (null != input.get("dIGEST")) {
			hasData = true;
			output.setDIGEST(parseDIGEST((Map<String, Object>) input.get("dIGEST")));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Returns a new BASIC for any non-null map without reading it, so {} and a map full of keys
	 * give the same result. Only a JSON null or an absent key leaves BASIC unset. BEARER,
	 * CERTIFICATE, DIGEST, the realm types, FactoryResetType, NotificationType,
	 * OwnerVerificationType and NavDataUpdateType parse the same way.
	 */
	private BASIC parseBASIC(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final BASIC output = new BASIC();
		
		return output;
		
	}

	private BEARER parseBEARER(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final BEARER output = new BEARER();
		
		return output;
		
	}

	private CERTIFICATE parseCERTIFICATE(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final CERTIFICATE output = new CERTIFICATE();
		
		return output;
		
	}

	private DIGEST parseDIGEST(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final DIGEST output = new DIGEST();
		
		return output;
		
	}

	/**
	 * Checks the eight realm keys independently; any one of them present makes the result
	 * non-null.
	 */
	private RealmsType parseRealmsType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final RealmsType output = new RealmsType();
		
		if (null != input.get("audiT0Realm")) {
			hasData = true;
			output.setAudiT0Realm(parseAudiT0Realm((Map<String, Object>) input.get("audiT0Realm")));
		}
		
		if (null != input.get("audiT1Realm")) {
			hasData = true;
			output.setAudiT1Realm(parseAudiT1Realm((Map<String, Object>) input.get("audiT1Realm")));
		}
		
		if (null != input.get("audiT11Realm")) {
			hasData = true;
			output.setAudiT11Realm(parseAudiT11Realm((Map<String, Object>) input.get("audiT11Realm")));
		}
		
		if (null != input.get("audiT21Realm")) {
			hasData = true;
			output.setAudiT21Realm(parseAudiT21Realm((Map<String, Object>) input.get("audiT21Realm")));
		}
		
		if (null != input.get("audiT22Realm")) {
			hasData = true;
			output.setAudiT22Realm(parseAudiT22Realm((Map<String, Object>) input.get("audiT22Realm")));
		}
		
		if (null != input.get("t1CAIRealm")) {
			hasData = true;
			output.setT1CAIRealm(parseT1CAIRealm((Map<String, Object>) input.get("t1CAIRealm")));
		}
		
		if (null != input.get("t1VKMSRealm")) {
			hasData = true;
			output.setT1VKMSRealm(parseT1VKMSRealm((Map<String, Object>) input.get("t1VKMSRealm")));
		}
		
		if (null != input.get("t11CAIRealm")) {
			hasData = true;
			output.setT11CAIRealm(parseT11CAIRealm((Map<String, Object>) input.get("t11CAIRealm")));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Like parseBASIC, builds an empty realm object for any non-null map. A realm that
	 * serializeAudiT0Realm wrote as {} therefore parses back as present.
	 */
	private AudiT0Realm parseAudiT0Realm(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final AudiT0Realm output = new AudiT0Realm();
		
		return output;
		
	}

	private AudiT1Realm parseAudiT1Realm(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final AudiT1Realm output = new AudiT1Realm();
		
		return output;
		
	}

	private AudiT11Realm parseAudiT11Realm(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final AudiT11Realm output = new AudiT11Realm();
		
		return output;
		
	}

	private AudiT21Realm parseAudiT21Realm(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final AudiT21Realm output = new AudiT21Realm();
		
		return output;
		
	}

	private AudiT22Realm parseAudiT22Realm(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final AudiT22Realm output = new AudiT22Realm();
		
		return output;
		
	}

	private T1CAIRealm parseT1CAIRealm(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final T1CAIRealm output = new T1CAIRealm();
		
		return output;
		
	}

	private T1VKMSRealm parseT1VKMSRealm(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final T1VKMSRealm output = new T1VKMSRealm();
		
		return output;
		
	}

	private T11CAIRealm parseT11CAIRealm(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final T11CAIRealm output = new T11CAIRealm();
		
		return output;
		
	}

	/**
	 * Reads four string fields. diagnosticAddress here is a single string, whereas
	 * parseDiagnosticAddressesType reads the same key name as an array.
	 */
	private EcuCapability parseEcuCapability(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final EcuCapability output = new EcuCapability();
		
		if (null != input.get("diagnosticAddress")) {
			hasData = true;
			output.setDiagnosticAddress((String) input.get("diagnosticAddress"));
		}
		
		if (null != input.get("hwVersion")) {
			hasData = true;
			output.setHwVersion((String) input.get("hwVersion"));
		}
		
		if (null != input.get("partNumber")) {
			hasData = true;
			output.setPartNumber((String) input.get("partNumber"));
		}
		
		if (null != input.get("swVersion")) {
			hasData = true;
			output.setSwVersion((String) input.get("swVersion"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Ignores the map's contents, so "factoryReset":{} restores a present FactoryResetType.
	 */
	private FactoryResetType parseFactoryResetType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final FactoryResetType output = new FactoryResetType();
		
		return output;
		
	}

	/**
	 * Reads the nested diagnosticAddresses plus three string fields; an object with none of them
	 * returns null.
	 */
	private FirmwareUpdateType parseFirmwareUpdateType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final FirmwareUpdateType output = new FirmwareUpdateType();
		
		if (null != input.get("diagnosticAddresses")) {
			hasData = true;
			output.setDiagnosticAddresses(parseDiagnosticAddressesType((Map<String, Object>) input.get("diagnosticAddresses")));
		}
		
		if (null != input.get("diffVersion")) {
			hasData = true;
			output.setDiffVersion((String) input.get("diffVersion"));
		}
		
		if (null != input.get("flashManager")) {
			hasData = true;
			output.setFlashManager((String) input.get("flashManager"));
		}
		
		if (null != input.get("serviceVersion")) {
			hasData = true;
			output.setServiceVersion((String) input.get("serviceVersion"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Converts the array entry by entry with String casts. An empty array still counts as data and
	 * gives an empty list. A missing key gives null for the whole DiagnosticAddressesType.
	 */
	private DiagnosticAddressesType parseDiagnosticAddressesType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final DiagnosticAddressesType output = new DiagnosticAddressesType();
		
		if (null != input.get("diagnosticAddress")) {
			hasData = true;
			List<String> list = new ArrayList<String>();
			// A single string here, instead of an array, throws ClassCastException on this cast;
			// it is not wrapped into a one-element list.
			Object[] array = (Object[])input.get("diagnosticAddress");
			for(int i =0; i < array.length; i++) {
				list.add((String)array[i]);
			}
			output.setDiagnosticAddress(list);
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Like the other field-less types, returns a new NotificationType for any non-null map.
	 */
	private NotificationType parseNotificationType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final NotificationType output = new NotificationType();
		
		return output;
		
	}

	/**
	 * Returns null unless "rev" is present and non-null; rev must be a JSON string.
	 */
	private OnlineRevisionType parseOnlineRevisionType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final OnlineRevisionType output = new OnlineRevisionType();
		
		if (null != input.get("rev")) {
			hasData = true;
			output.setRev((String) input.get("rev"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	private OwnerVerificationType parseOwnerVerificationType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final OwnerVerificationType output = new OwnerVerificationType();
		
		return output;
		
	}

	/**
	 * Reads the six keys shared with parseServiceEntryType, plus enableDisableServiceState. Each
	 * of the three arrays is rebuilt with its element parser. A repeated element that is an empty
	 * map becomes a null entry, because the element parsers return null when they find no data.
	 */
	private PoiSupportType parsePoiSupportType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final PoiSupportType output = new PoiSupportType();
		
		if (null != input.get("enableDisableServiceState")) {
			hasData = true;
			// Resolved through EnableDisableServiceState.fromString, the counterpart of the
			// toString used in serializePoiSupportType.
			output.setEnableDisableServiceState(EnableDisableServiceState.fromString((String) input.get("enableDisableServiceState")));
		}
		
		if (null != input.get("backendInfo")) {
			hasData = true;
			List<BackendInfoType> list = new ArrayList<BackendInfoType>();
			Object[] array = (Object[])input.get("backendInfo");
			for(int i =0; i < array.length; i++) {
				list.add(parseBackendInfoType((Map<String, Object>)array[i]));
			}
			output.setBackendInfo(list);
		}
		
		if (null != input.get("codedServiceState")) {
			hasData = true;
			output.setCodedServiceState(CodedServiceState.fromString((String) input.get("codedServiceState")));
		}
		
		if (null != input.get("id")) {
			hasData = true;
			output.setId((String) input.get("id"));
		}
		
		if (null != input.get("jobEntry")) {
			hasData = true;
			List<JobEntryType> list = new ArrayList<JobEntryType>();
			Object[] array = (Object[])input.get("jobEntry");
			for(int i =0; i < array.length; i++) {
				list.add(parseJobEntryType((Map<String, Object>)array[i]));
			}
			output.setJobEntry(list);
		}
		
		if (null != input.get("operationEntry")) {
			hasData = true;
			List<OperationEntryType> list = new ArrayList<OperationEntryType>();
			Object[] array = (Object[])input.get("operationEntry");
			for(int i =0; i < array.length; i++) {
				list.add(parseOperationEntryType((Map<String, Object>)array[i]));
			}
			output.setOperationEntry(list);
		}
		
		if (null != input.get("serviceVersion")) {
			hasData = true;
			output.setServiceVersion((String) input.get("serviceVersion"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Both fields are strings. primitiveTypeValue here is a String, in contrast to the Long value
	 * of the Tpeg size types.
	 */
	private BackendInfoType parseBackendInfoType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final BackendInfoType output = new BackendInfoType();
		
		if (null != input.get("name")) {
			hasData = true;
			output.setName((String) input.get("name"));
		}
		
		if (null != input.get("primitiveTypeValue")) {
			hasData = true;
			output.setPrimitiveTypeValue((String) input.get("primitiveTypeValue"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads four optional fields, with payloadFormat as PayloadFormatType text. An entry with none
	 * of them becomes null in the enclosing list.
	 */
	private JobEntryType parseJobEntryType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final JobEntryType output = new JobEntryType();
		
		if (null != input.get("id")) {
			hasData = true;
			output.setId((String) input.get("id"));
		}
		
		if (null != input.get("payloadFormat")) {
			hasData = true;
			output.setPayloadFormat(PayloadFormatType.fromString((String) input.get("payloadFormat")));
		}
		
		if (null != input.get("payloadSchema")) {
			hasData = true;
			output.setPayloadSchema((String) input.get("payloadSchema"));
		}
		
		if (null != input.get("protocol")) {
			hasData = true;
			output.setProtocol((String) input.get("protocol"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Uses the same keys and casts as parseJobEntryType and produces an OperationEntryType.
	 */
	private OperationEntryType parseOperationEntryType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final OperationEntryType output = new OperationEntryType();
		
		if (null != input.get("id")) {
			hasData = true;
			output.setId((String) input.get("id"));
		}
		
		if (null != input.get("payloadFormat")) {
			hasData = true;
			output.setPayloadFormat(PayloadFormatType.fromString((String) input.get("payloadFormat")));
		}
		
		if (null != input.get("payloadSchema")) {
			hasData = true;
			output.setPayloadSchema((String) input.get("payloadSchema"));
		}
		
		if (null != input.get("protocol")) {
			hasData = true;
			output.setProtocol((String) input.get("protocol"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * navDataUpdate only needs to be a non-null map, because its parser reads nothing from it.
	 * ppoiUpdate must contain ppoiType, or it comes back null.
	 */
	private RemoteUpdateType parseRemoteUpdateType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final RemoteUpdateType output = new RemoteUpdateType();
		
		if (null != input.get("navDataUpdate")) {
			hasData = true;
			output.setNavDataUpdate(parseNavDataUpdateType((Map<String, Object>) input.get("navDataUpdate")));
		}
		
		if (null != input.get("ppoiUpdate")) {
			hasData = true;
			output.setPpoiUpdate(parsePpoiUpdateType((Map<String, Object>) input.get("ppoiUpdate")));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Returns an empty NavDataUpdateType for any non-null map.
	 */
	private NavDataUpdateType parseNavDataUpdateType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final NavDataUpdateType output = new NavDataUpdateType();
		
		return output;
		
	}

	/**
	 * Returns null for {}, since ppoiType is its only field.
	 */
	private PpoiUpdateType parsePpoiUpdateType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final PpoiUpdateType output = new PpoiUpdateType();
		
		if (null != input.get("ppoiType")) {
			hasData = true;
			output.setPpoiType(PpoiType.fromString((String) input.get("ppoiType")));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * xres and yres are strings on the wire. A JSON number such as 800 becomes a Long after
	 * parsing and fails the String cast.
	 */
	private ResType parseResType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final ResType output = new ResType();
		
		if (null != input.get("xres")) {
			hasData = true;
			output.setXres((String) input.get("xres"));
		}
		
		if (null != input.get("yres")) {
			hasData = true;
			output.setYres((String) input.get("yres"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Mirrors parsePoiSupportType without the enableDisableServiceState key, reusing the same
	 * element parsers for backendInfo, jobEntry and operationEntry.
	 */
	private ServiceEntryType parseServiceEntryType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final ServiceEntryType output = new ServiceEntryType();
		
		if (null != input.get("backendInfo")) {
			hasData = true;
			List<BackendInfoType> list = new ArrayList<BackendInfoType>();
			Object[] array = (Object[])input.get("backendInfo");
			for(int i =0; i < array.length; i++) {
				list.add(parseBackendInfoType((Map<String, Object>)array[i]));
			}
			output.setBackendInfo(list);
		}
		
		if (null != input.get("codedServiceState")) {
			hasData = true;
			output.setCodedServiceState(CodedServiceState.fromString((String) input.get("codedServiceState")));
		}
		
		if (null != input.get("id")) {
			hasData = true;
			output.setId((String) input.get("id"));
		}
		
		if (null != input.get("jobEntry")) {
			hasData = true;
			List<JobEntryType> list = new ArrayList<JobEntryType>();
			Object[] array = (Object[])input.get("jobEntry");
			for(int i =0; i < array.length; i++) {
				list.add(parseJobEntryType((Map<String, Object>)array[i]));
			}
			output.setJobEntry(list);
		}
		
		if (null != input.get("operationEntry")) {
			hasData = true;
			List<OperationEntryType> list = new ArrayList<OperationEntryType>();
			Object[] array = (Object[])input.get("operationEntry");
			for(int i =0; i < array.length; i++) {
				list.add(parseOperationEntryType((Map<String, Object>)array[i]));
			}
			output.setOperationEntry(list);
		}
		
		if (null != input.get("serviceVersion")) {
			hasData = true;
			output.setServiceVersion((String) input.get("serviceVersion"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads a backendInfo array plus name and version strings; returns null when all three are
	 * absent.
	 */
	private ServiceInformationType parseServiceInformationType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final ServiceInformationType output = new ServiceInformationType();
		
		if (null != input.get("backendInfo")) {
			hasData = true;
			List<BackendInfoType> list = new ArrayList<BackendInfoType>();
			Object[] array = (Object[])input.get("backendInfo");
			for(int i =0; i < array.length; i++) {
				list.add(parseBackendInfoType((Map<String, Object>)array[i]));
			}
			output.setBackendInfo(list);
		}
		
		if (null != input.get("name")) {
			hasData = true;
			output.setName((String) input.get("name"));
		}
		
		if (null != input.get("version")) {
			hasData = true;
			output.setVersion((String) input.get("version"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads three single enumerations and one enumeration array, each resolved through its type's
	 * fromString, plus two string fields.
	 */
	private SmsFallbackType parseSmsFallbackType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final SmsFallbackType output = new SmsFallbackType();
		
		if (null != input.get("cipherAlgorithm")) {
			hasData = true;
			output.setCipherAlgorithm(CipherAlgorithmType.fromString((String) input.get("cipherAlgorithm")));
		}
		
		if (null != input.get("exchangeAlgorithm")) {
			hasData = true;
			List<ExchangeAlgorithmType> list = new ArrayList<ExchangeAlgorithmType>();
			Object[] array = (Object[])input.get("exchangeAlgorithm");
			for(int i =0; i < array.length; i++) {
				// Each array entry must be a string. Entries are converted one by one, so the list
				// keeps the JSON order and length.
				list.add(ExchangeAlgorithmType.fromString((String)array[i]));
			}
			output.setExchangeAlgorithm(list);
		}
		
		if (null != input.get("hashAlgorithm")) {
			hasData = true;
			output.setHashAlgorithm(HashAlgorithmType.fromString((String) input.get("hashAlgorithm")));
		}
		
		if (null != input.get("keyBase")) {
			hasData = true;
			output.setKeyBase(KeyBaseType.fromString((String) input.get("keyBase")));
		}
		
		if (null != input.get("sIMProfile")) {
			hasData = true;
			output.setSIMProfile((String) input.get("sIMProfile"));
		}
		
		if (null != input.get("version")) {
			hasData = true;
			output.setVersion((String) input.get("version"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads two string fields; returns null when neither is present.
	 */
	private SupportsMQTTType parseSupportsMQTTType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final SupportsMQTTType output = new SupportsMQTTType();
		
		if (null != input.get("mqttVersion")) {
			hasData = true;
			output.setMqttVersion((String) input.get("mqttVersion"));
		}
		
		if (null != input.get("wireMessageVersion")) {
			hasData = true;
			output.setWireMessageVersion((String) input.get("wireMessageVersion"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads the Tpeg keys in the same order they are written. Nested size and table objects that
	 * are empty come back as null values set on the Tpeg, while the Tpeg itself still counts as
	 * having data.
	 */
	private Tpeg parseTpeg(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final Tpeg output = new Tpeg();
		
		if (null != input.get("format")) {
			hasData = true;
			output.setFormat((String) input.get("format"));
		}
		
		if (null != input.get("messagesize")) {
			hasData = true;
			output.setMessagesize(parseMessageSize((Map<String, Object>) input.get("messagesize")));
		}
		
		if (null != input.get("maxExtent")) {
			hasData = true;
			output.setMaxExtent((String) input.get("maxExtent"));
		}
		
		if (null != input.get("tmcTables")) {
			hasData = true;
			output.setTmcTables(parseTmcTables((Map<String, Object>) input.get("tmcTables")));
		}
		
		if (null != input.get("app")) {
			hasData = true;
			List<App> list = new ArrayList<App>();
			Object[] array = (Object[])input.get("app");
			for(int i =0; i < array.length; i++) {
				list.add(parseApp((Map<String, Object>)array[i]));
			}
			output.setApp(list);
		}
		
		if (null != input.get("locRef")) {
			hasData = true;
			List<LocRef> list = new ArrayList<LocRef>();
			Object[] array = (Object[])input.get("locRef");
			for(int i =0; i < array.length; i++) {
				list.add(parseLocRef((Map<String, Object>)array[i]));
			}
			output.setLocRef(list);
		}
		
		if (null != input.get("navVersion")) {
			hasData = true;
			output.setNavVersion((String) input.get("navVersion"));
		}
		
		if (null != input.get("externalContent")) {
			hasData = true;
			output.setExternalContent((String) input.get("externalContent"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads a Long value and a String unit; an object with neither key returns null.
	 */
	private MessageSize parseMessageSize(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final MessageSize output = new MessageSize();
		
		if (null != input.get("primitiveTypeValue")) {
			hasData = true;
			// The Long cast matches Jetty's representation of whole-number literals. A decimal
			// such as 1.5 arrives as a Double and throws here.
			output.setPrimitiveTypeValue((Long) input.get("primitiveTypeValue"));
		}
		
		if (null != input.get("unit")) {
			hasData = true;
			output.setUnit((String) input.get("unit"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Builds the tmcTable list. An empty array gives an empty list and still makes the result
	 * non-null.
	 */
	private TmcTables parseTmcTables(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final TmcTables output = new TmcTables();
		
		if (null != input.get("tmcTable")) {
			hasData = true;
			List<TmcTable> list = new ArrayList<TmcTable>();
			Object[] array = (Object[])input.get("tmcTable");
			for(int i =0; i < array.length; i++) {
				list.add(parseTmcTable((Map<String, Object>)array[i]));
			}
			output.setTmcTable(list);
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads four fields with three different casts: String for id and version, a nested Cc map,
	 * and Long for ltn.
	 */
	private TmcTable parseTmcTable(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final TmcTable output = new TmcTable();
		
		if (null != input.get("id")) {
			hasData = true;
			output.setId((String) input.get("id"));
		}
		
		if (null != input.get("cc")) {
			hasData = true;
			output.setCc(parseCc((Map<String, Object>) input.get("cc")));
		}
		
		if (null != input.get("ltn")) {
			hasData = true;
			// For example, "ltn":12 parses as Long 12 and is accepted, while "ltn":"12" is a
			// String and throws ClassCastException.
			output.setLtn((Long) input.get("ltn"));
		}
		
		if (null != input.get("version")) {
			hasData = true;
			output.setVersion((String) input.get("version"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Both fields are strings, so this pair differs from the Long-valued size pairs even though it
	 * shares their key names.
	 */
	private Cc parseCc(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final Cc output = new Cc();
		
		if (null != input.get("primitiveTypeValue")) {
			hasData = true;
			output.setPrimitiveTypeValue((String) input.get("primitiveTypeValue"));
		}
		
		if (null != input.get("unit")) {
			hasData = true;
			output.setUnit((String) input.get("unit"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads eleven optional fields: two strings, three nested value-and-unit objects handled by
	 * their own parsers, and six Boolean flags.
	 */
	private App parseApp(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final App output = new App();
		
		if (null != input.get("id")) {
			hasData = true;
			output.setId((String) input.get("id"));
		}
		
		if (null != input.get("version")) {
			hasData = true;
			output.setVersion((String) input.get("version"));
		}
		
		if (null != input.get("sessionsize")) {
			hasData = true;
			output.setSessionsize(parseSessionSize((Map<String, Object>) input.get("sessionsize")));
		}
		
		if (null != input.get("appExpiration")) {
			hasData = true;
			output.setAppExpiration(parseAppExpiration((Map<String, Object>) input.get("appExpiration")));
		}
		
		if (null != input.get("flowAlerts")) {
			hasData = true;
			// Boolean casts accept only JSON true and false; a quoted "true" or a number throws.
			output.setFlowAlerts((Boolean) input.get("flowAlerts"));
		}
		
		if (null != input.get("tfpSpatialResolution")) {
			hasData = true;
			output.setTfpSpatialResolution(parseTfpSpatialResolution((Map<String, Object>) input.get("tfpSpatialResolution")));
		}
		
		if (null != input.get("flowVectorLOS")) {
			hasData = true;
			output.setFlowVectorLOS((Boolean) input.get("flowVectorLOS"));
		}
		
		if (null != input.get("flowVectorAverageSpeed")) {
			hasData = true;
			output.setFlowVectorAverageSpeed((Boolean) input.get("flowVectorAverageSpeed"));
		}
		
		if (null != input.get("flowVectorFreeFlowTravelTime")) {
			hasData = true;
			output.setFlowVectorFreeFlowTravelTime((Boolean) input.get("flowVectorFreeFlowTravelTime"));
		}
		
		if (null != input.get("flowVectorFreeFlowSpeed")) {
			hasData = true;
			output.setFlowVectorFreeFlowSpeed((Boolean) input.get("flowVectorFreeFlowSpeed"));
		}
		
		if (null != input.get("flowVectorDelay")) {
			hasData = true;
			output.setFlowVectorDelay((Boolean) input.get("flowVectorDelay"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads a Long value and a String unit, as in parseMessageSize.
	 */
	private SessionSize parseSessionSize(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final SessionSize output = new SessionSize();
		
		if (null != input.get("primitiveTypeValue")) {
			hasData = true;
			output.setPrimitiveTypeValue((Long) input.get("primitiveTypeValue"));
		}
		
		if (null != input.get("unit")) {
			hasData = true;
			output.setUnit((String) input.get("unit"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads the same Long-and-String pair for appExpiration; returns null when both keys are
	 * absent.
	 */
	private AppExpiration parseAppExpiration(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final AppExpiration output = new AppExpiration();
		
		if (null != input.get("primitiveTypeValue")) {
			hasData = true;
			output.setPrimitiveTypeValue((Long) input.get("primitiveTypeValue"));
		}
		
		if (null != input.get("unit")) {
			hasData = true;
			output.setUnit((String) input.get("unit"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads the same pair again for tfpSpatialResolution.
	 */
	private TfpSpatialResolution parseTfpSpatialResolution(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final TfpSpatialResolution output = new TfpSpatialResolution();
		
		if (null != input.get("primitiveTypeValue")) {
			hasData = true;
			output.setPrimitiveTypeValue((Long) input.get("primitiveTypeValue"));
		}
		
		if (null != input.get("unit")) {
			hasData = true;
			output.setUnit((String) input.get("unit"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads id as String, version as Double and preciseTMCInfo as Boolean; an empty map returns
	 * null.
	 */
	private LocRef parseLocRef(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final LocRef output = new LocRef();
		
		if (null != input.get("id")) {
			hasData = true;
			output.setId((String) input.get("id"));
		}
		
		if (null != input.get("version")) {
			hasData = true;
			// Jetty yields a Double only for decimal literals. So "version":2 arrives as a Long
			// and throws here, while "version":2.0 is accepted.
			output.setVersion((Double) input.get("version"));
		}
		
		if (null != input.get("preciseTMCInfo")) {
			hasData = true;
			output.setPreciseTMCInfo((Boolean) input.get("preciseTMCInfo"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Wraps the versionNumber array; each element goes through parseVersionNumberType.
	 */
	private VersionNumbersType parseVersionNumbersType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final VersionNumbersType output = new VersionNumbersType();
		
		if (null != input.get("versionNumber")) {
			hasData = true;
			List<VersionNumberType> list = new ArrayList<VersionNumberType>();
			Object[] array = (Object[])input.get("versionNumber");
			for(int i =0; i < array.length; i++) {
				list.add(parseVersionNumberType((Map<String, Object>)array[i]));
			}
			output.setVersionNumber(list);
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads a serviceID string plus a nested value array of name and primitiveTypeValue pairs;
	 * either one alone is enough for a non-null result.
	 */
	private VersionNumberType parseVersionNumberType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final VersionNumberType output = new VersionNumberType();
		
		if (null != input.get("serviceID")) {
			hasData = true;
			output.setServiceID((String) input.get("serviceID"));
		}
		
		if (null != input.get("value")) {
			hasData = true;
			List<ValueType> list = new ArrayList<ValueType>();
			Object[] array = (Object[])input.get("value");
			for(int i =0; i < array.length; i++) {
				list.add(parseValueType((Map<String, Object>)array[i]));
			}
			output.setValue(list);
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Both fields are strings, cast without conversion.
	 */
	private ValueType parseValueType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final ValueType output = new ValueType();
		
		if (null != input.get("name")) {
			hasData = true;
			output.setName((String) input.get("name"));
		}
		
		if (null != input.get("primitiveTypeValue")) {
			hasData = true;
			output.setPrimitiveTypeValue((String) input.get("primitiveTypeValue"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads a single Boolean flag; returns null for {}.
	 */
	private VkmsType parseVkmsType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final VkmsType output = new VkmsType();
		
		if (null != input.get("updateOfAsymmetricKeysOnly")) {
			hasData = true;
			output.setUpdateOfAsymmetricKeysOnly((Boolean) input.get("updateOfAsymmetricKeysOnly"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads two nested objects. Either nested parser may return null without making this result
	 * null.
	 */
	private VtsInfoType parseVtsInfoType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final VtsInfoType output = new VtsInfoType();
		
		if (null != input.get("vtsCapabilities")) {
			hasData = true;
			output.setVtsCapabilities(parseVtsCapabilitiesType((Map<String, Object>) input.get("vtsCapabilities")));
		}
		
		if (null != input.get("vtsVersionInformation")) {
			hasData = true;
			output.setVtsVersionInformation(parseVtsVersionInformationType((Map<String, Object>) input.get("vtsVersionInformation")));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads five optional Boolean flags; the result is null only when all five are absent or JSON
	 * null.
	 */
	private VtsCapabilitiesType parseVtsCapabilitiesType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final VtsCapabilitiesType output = new VtsCapabilitiesType();
		
		if (null != input.get("supportsBackupBattery")) {
			hasData = true;
			output.setSupportsBackupBattery((Boolean) input.get("supportsBackupBattery"));
		}
		
		if (null != input.get("supportsDoorLock")) {
			hasData = true;
			output.setSupportsDoorLock((Boolean) input.get("supportsDoorLock"));
		}
		
		if (null != input.get("supportsDWA")) {
			hasData = true;
			output.setSupportsDWA((Boolean) input.get("supportsDWA"));
		}
		
		if (null != input.get("supportsShockSensor")) {
			hasData = true;
			output.setSupportsShockSensor((Boolean) input.get("supportsShockSensor"));
		}
		
		if (null != input.get("supportsSpeedDegradation")) {
			hasData = true;
			output.setSupportsSpeedDegradation((Boolean) input.get("supportsSpeedDegradation"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads hardwareVersion and softwareVersion as strings.
	 */
	private VtsVersionInformationType parseVtsVersionInformationType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final VtsVersionInformationType output = new VtsVersionInformationType();
		
		if (null != input.get("hardwareVersion")) {
			hasData = true;
			output.setHardwareVersion((String) input.get("hardwareVersion"));
		}
		
		if (null != input.get("softwareVersion")) {
			hasData = true;
			output.setSoftwareVersion((String) input.get("softwareVersion"));
		}
		
		if (hasData)
			return output;
		else
			return null;
		
	}

	/**
	 * Reads seven string fields by their exact key spellings, including "sMS" and "dENIEDCALL".
	 * Every value must be a JSON string.
	 */
	private WakeupType parseWakeupType(Map<String, Object> input) {
		if(null == input) 
			return null;
		
		boolean hasData = false;
		final WakeupType output = new WakeupType();
		
		if (null != input.get("iccid")) {
			hasData = true;
			output.setIccid((String) input.get("iccid"));
		}
		
		if (null != input.get("imei")) {
			hasData = true;
			output.setImei((String) input.get("imei"));
		}
		
		if (null != input.get("imsi")) {
			hasData = true;
			output.setImsi((String) input.get("imsi"));
		}
		
		if (null != input.get("euiccid")) {
			hasData = true;
			output.setEuiccid((String) input.get("euiccid"));
		}
		
		if (null != input.get("sMS")) {
			hasData = true;
			output.setSMS((String) input.get("sMS"));
		}
		
		if (null != input.get("dENIEDCALL")) {
			hasData = true;
			output.setDENIEDCALL((String) input.get("dENIEDCALL"));
		}
		
		if (null != input.get("msisdn")) {
			hasData = true;
			output.setMsisdn((String) input.get("msisdn"));
		}
		
		// When hasData is false, the absent object is reported as null, so the parent's setter
		// receives null rather than an empty WakeupType.
		if (hasData)
			return output;
		else
			return null;
		
	}

}
