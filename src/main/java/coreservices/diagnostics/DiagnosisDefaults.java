/*
 * Supplies static defaults for the diagnostics code: status and byte-layout constants, a list of
 * shared preference names filtered by the services the system configuration lists, a list of
 * coding settings read from a CodingValues object, fixed definition lists for two datasets built
 * from DatasetDiagnostics entries, and a map from diagnostics request identifiers to response
 * identifiers. Every member is static, and each builder method creates and returns a new list or
 * map on every call. Only setmExistingSharedPreferences reads outside state, the SystemConfigData
 * singleton. The dataset builders share a few private static buffer and Short bound objects.
 */
package coreservices.diagnostics;

import coreservices.configuration.SystemConfigData;
import coreservices.diagnostics.codingvalues.CodingSettings;
import coreservices.diagnostics.codingvalues.CodingValues;
import coreservices.diagnostics.datasets.DatasetDiagnostics;
import coreservices.pubsub.SystemPubSubId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pubsub.SystemPubSubTopic;

/**
 * The Class DiagnosisDefaults.
 */
public class DiagnosisDefaults {
	
	/**
	 * Allocation NVM Status OK
	 */
	public static final long NVM_STATUS_OK = 128;

	/**
	 * Allocation NVM Status ERROR
	 */
	public static final long NVM_STATUS_ERROR = 129;

	/**
	 * Allocation of Indication State
	 */
	public static final short IND_STATE = 5;
	
	/** Allocation NVM OK. */
	public static final long NVM_OK = 0;

	/**
	 * Collects the names of the <b>SharedPreferences</b> whose services are configured
	 * or which belong to no particular service.
	 *  
	 * @return mExistingSharedPreferences		
	 */
	public static ArrayList setmExistingSharedPreferences()
	{
		// The result is filled from the map below, so its order follows HashMap iteration rather
		// than the order of the put calls, and callers should not rely on positions in it.
		ArrayList<String> mExistingSharedPreferences = new ArrayList<String>();

		/* The map for services to check if shared preferences exists  */
		Map<String, String> sharedPreferenceNameForService = new HashMap<String, String>();
		// Each key is a shared preference name and each value is the fully qualified name of the
		// service that owns it. An empty value marks a preference that belongs to no service and
		// is kept whatever the configuration holds.
		sharedPreferenceNameForService.put("ConfigurationManager", "");
		sharedPreferenceNameForService.put("Provisioner", "");
		sharedPreferenceNameForService.put("OprConfigurationStore", "operatorservice.OperatorService");
		sharedPreferenceNameForService.put("PearlChain", "coreservices.vehicle.VehicleManagerService");
		sharedPreferenceNameForService.put("CSMConfigurationStore", "operatorservice.OperatorService");
		sharedPreferenceNameForService.put("ICLPhoneNumbers", "operatorservice.OperatorService");
		sharedPreferenceNameForService.put("SpeedAlert", "monitorings.speedalert.SpeedAlert");
		// RemoteVehicleStatus is put again further down with the same value. HashMap keeps one
		// entry per key, so the later put replaces this one and the name appears once in the
		// result.
		sharedPreferenceNameForService.put("RemoteVehicleStatus", "remotevehiclestatus.RemoteVehicleStatus");
		sharedPreferenceNameForService.put("DealerMaintenanceScheduling", "dealermaintenancescheduling.DealerMaintenanceScheduling");
		sharedPreferenceNameForService.put("eMob", "onlineservices.rbc.RemoteBatteryChargeService");
		sharedPreferenceNameForService.put("RemoteAuxiliaryHeating", "remoteauxiliaryheating.RemoteAuxiliaryHeatingService");
		sharedPreferenceNameForService.put("RealTimeMonitoringService", "");
		sharedPreferenceNameForService.put("MobilityVehicleStatus", "mobilekey.vehiclestatus.VehicleStatus");
		sharedPreferenceNameForService.put("VoiceService", "");
		sharedPreferenceNameForService.put("Geofencing", "");
		sharedPreferenceNameForService.put("RvtConfigurationStore", "remotevehicletracking.RemoteVehicleTrackingService");
		sharedPreferenceNameForService.put("RemoteVehicleStatus", "remotevehiclestatus.RemoteVehicleStatus");
		sharedPreferenceNameForService.put("FunctionalDiags", "coreservices.diagnostics.DiagnosticManagerService");
		sharedPreferenceNameForService.put("PersonalizationService","personalization.PersonalizationService");
		sharedPreferenceNameForService.put("IAA", "");
		// Values are compared as exact strings with the configured service names, so each value
		// must match a configuration key character for character, package prefix included.
		sharedPreferenceNameForService.put("FunctionOnDemand", "com.elektrobit.fodmgr.service.FodMgrService");
		sharedPreferenceNameForService.put("RoadsideAssistance", "roadsideassistance.RoadsideAssistance");
		sharedPreferenceNameForService.put("LHD_Parameters", "de.astech.lhd.complexfilter.LocalHazardDetection");
		sharedPreferenceNameForService.put("MobileNetworkParameters_Diag", "coreservices.configuration.MobileNetworkConfigurationService");
		sharedPreferenceNameForService.put("SystemConfiguration", "coreservices.configuration.SystemConfigurationService");
		sharedPreferenceNameForService.put("RemoteHotspotConfigurationModBuffer", "remotehotspotconfiguration.RemoteHotspotConfigurationService");
		// Adding a preference means adding one put here. A name whose value is non-empty but
		// absent from the configuration is dropped from the result without any message.
		sharedPreferenceNameForService.put("ConfigurationManagerMod4", "coreservices.configuration.ConfigurationManagerMod4Service");
		
		/* Now check if services in map sharedPreferenceNameForService are really available
		 * or defined in the system configuration
		 * => If not => do not use this shared preference since the service is not running
		 */
		SystemConfigData systemConfigData = SystemConfigData.getInstance();
		// Only the keys of this map are used, as the set of configured service names; the Object[]
		// values are not looked at here.
		Map<String, Object[]> serviceConfigurationMap = systemConfigData.getServiceConfigurationMap();
		// keySet is a view backed by the map, and it is used only for contains lookups in the loop
		// below.
		Set<String> configuredServices = serviceConfigurationMap.keySet();

		/* Add only shared preferences to the result list for which 
		 * the referenced service is really configured for the application.
		 * The referenced service is read from the systemconfiguration.
		 */
		for(Map.Entry <String, String> sharedPrefForService : sharedPreferenceNameForService.entrySet()){
			// Every put above uses a string literal, so the value is never null and isEmpty cannot
			// throw.
			String serviceName = sharedPrefForService.getValue();
			// Example: SpeedAlert is kept only if monitorings.speedalert.SpeedAlert is a key in
			// the configuration map, while ConfigurationManager, whose value is empty, is always
			// kept.
			if(configuredServices.contains(serviceName) || serviceName.isEmpty()){
				// The preference name, which is the key, is what gets collected; the service name
				// serves only for the check.
				mExistingSharedPreferences.add(sharedPrefForService.getKey());
			}
		}

		// With no configured services the list still holds the six names whose value is empty, so
		// it is never empty.
		return mExistingSharedPreferences;

	}

	
	/** Allocation 4 byte for RecordID. */
	public static final int BYTES_IN_RECORDID = 4;
	
	/**Allocation 2 bytes for Length. */
	public static final int BYTES_IN_LEN = 2;
	
	/**Define invalid version to send. */
	public static final byte[] INVALID_VERSION = {(byte) 0x2D, (byte) 0x2D, (byte) 0x2D, (byte) 0x2D};
	
	/**Define invalid version to compare. */
	public static int INVALID_DATASET_INT = 0x2D2D2D2D;
	
	/**Index of the DTC byte. */
	public static int DTCBYTEIDX = 0;
	
	/** Define disturbed DTC code. */
	public static byte COM_DISTURBED_DTC = (byte)0x80;

	/**
	 * One-byte lower bound holding 0x00. After put its position equals its limit, so a relative
	 * get would underflow; a reader has to use an absolute index or rewind the buffer first.
	 */
	private static ByteBuffer min1byte= ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN).put((byte)(0x00));
	/**
	 * One-byte upper bound holding 0xFF. It is used only by the FLOAT entry
	 * tractionlossAccelerationDuration.
	 */
	private static ByteBuffer max1byte= ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN).put((byte)(0xFF));
	/**
	 * Only index 0 is written, and allocate zero-fills, so the buffer holds 00 00 and its position
	 * stays at 1, not 2.
	 */
	private static ByteBuffer min2bytes= ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).put((byte)(0x00));
	/**
	 * This one is also written only at index 0, so its two bytes are FF 00 and its position is 1.
	 * This pair bounds the two scaled FLOAT entries of the REM dataset.
	 */
	private static ByteBuffer max2bytes= ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).put((byte)(0xFF));
	/**
	 * putInt writes four zero bytes and leaves the position at 4, equal to the limit.
	 */
	private static ByteBuffer min4bytes= ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt((int)(0x00000000));
	/**
	 * putInt stores the int big-endian, so the bytes are EF FF FF FF. The same object is passed to
	 * every four-byte FLOAT entry, so moving its position or writing into it affects all of them.
	 */
	private static ByteBuffer max4bytes= ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt((int)(0xEFFFFFFF));
	/**
	 * Boxed Short bounds for the BOOLEAN dataset entries. The same two objects are reused on every
	 * call rather than created per entry.
	 */
	private static Short falseValue = (short)0;
	/**
	 * Upper bound of 128 for every BOOLEAN entry, paired with the 0 above.
	 */
	private static Short trueValue = (short)128;
    
	/**
	 * Collects the coding values for the services.
	 *
	 * @param cod the cod
	 * @return the existing coding values
	 */
	public static ArrayList setExistingCodingValues(CodingValues cod){
		// Builds one CodingSettings per coding item from a preference name, a value type, a key
		// and the value read from cod at call time. cod must be non-null, or the first getter call
		// throws NullPointerException. The list is raw, so callers cast its elements.
		ArrayList allCodingValues = new ArrayList();
		// BOOLEAN items use the getter variant ending in Boolean, while INT items read from
		// cod.getCore(), which is called again for each INT item.
		allCodingValues.add(new CodingSettings("LHD_Parameters", DatasetDiagnostics.MethodType.BOOLEAN, "rain_light_sensor", cod.getRain_light_sensorBoolean()));
		allCodingValues.add(new CodingSettings("LHD_Parameters", DatasetDiagnostics.MethodType.INT, "transmission_type", cod.getCore().getTransmission_type()));
		allCodingValues.add(new CodingSettings("LHD_Parameters", DatasetDiagnostics.MethodType.BOOLEAN, "predictive_route_data", cod.getPredictive_route_dataBoolean()));
		// Unlike the other first arguments, REM is not a key of the preference map built in
		// setmExistingSharedPreferences.
		allCodingValues.add(new CodingSettings("REM", DatasetDiagnostics.MethodType.BOOLEAN, "driver_assistance_system_data_report", cod.getDriver_assistance_system_data_reportBoolean()));
		// The key roa_installation is fed by getRoadside_assistance_maintenance_scheduling. Keys
		// and getters need not share a name: the getter decides the value, and the key string is
		// what gets stored.
		allCodingValues.add(new CodingSettings("RoadsideAssistance", DatasetDiagnostics.MethodType.INT, "roa_installation", cod.getCore().getRoadside_assistance_maintenance_scheduling()));
		allCodingValues.add(new CodingSettings("CSMConfigurationStore", DatasetDiagnostics.MethodType.BOOLEAN, "InformationCall_Telematik_Dienste", cod.getInformation_callBoolean()));
		allCodingValues.add(new CodingSettings("PersonalizationService", DatasetDiagnostics.MethodType.INT, "personalization_version", cod.getCore().getPersonalization_version()));
		allCodingValues.add(new CodingSettings("PersonalizationService", DatasetDiagnostics.MethodType.BOOLEAN, "active_participant_ergonomics_in_vehicle", cod.getActive_participant_ergonomics_in_vehicleBoolean()));
		// The key orders its words differently from the getter name. Only the key string is
		// stored, so any lookup by key has to use it exactly as written.
		allCodingValues.add(new CodingSettings("PersonalizationService", DatasetDiagnostics.MethodType.BOOLEAN, "ignore_bap_outsourcing_communication_error", cod.getIgnore_bap_communication_error_outsourcingBoolean()));
		allCodingValues.add(new CodingSettings("PersonalizationService", DatasetDiagnostics.MethodType.BOOLEAN, "ignore_bap_pso2_fatal_communication_error", cod.getIgnore_bap_pso2_fatal_communication_errorBoolean()));
		allCodingValues.add(new CodingSettings("PersonalizationService", DatasetDiagnostics.MethodType.INT, "available_slots_in_active_participants", cod.getCore().getNumber_of_slots_in_active_members()));
		// Four SystemConfiguration items follow, all typed INT and all read from the core object.
		allCodingValues.add(new CodingSettings("SystemConfiguration", DatasetDiagnostics.MethodType.INT, "brand", cod.getCore().getBrand()));
		allCodingValues.add(new CodingSettings("SystemConfiguration", DatasetDiagnostics.MethodType.INT, "country", cod.getCore().getCountry()));
		allCodingValues.add(new CodingSettings("SystemConfiguration", DatasetDiagnostics.MethodType.INT, "platform", cod.getCore().getPlatform()));
		allCodingValues.add(new CodingSettings("SystemConfiguration", DatasetDiagnostics.MethodType.INT, "BAP_RSI_data_transmission", cod.getCore().getBAP_RSI()));
		// Five RemoteVehicleStatus BOOLEAN items follow. Their keys are camel case while the
		// getters use underscores.
		allCodingValues.add(new CodingSettings("RemoteVehicleStatus", DatasetDiagnostics.MethodType.BOOLEAN, "electricWindowLiftFront", cod.getElectric_window_liftFrontBoolean()));
		allCodingValues.add(new CodingSettings("RemoteVehicleStatus", DatasetDiagnostics.MethodType.BOOLEAN, "electricWindowLiftRear", cod.getElectric_window_liftRearBoolean()));
		allCodingValues.add(new CodingSettings("RemoteVehicleStatus", DatasetDiagnostics.MethodType.BOOLEAN, "trunkLidControlUnit", cod.getTrunk_lid_control_unitBoolean()));
		allCodingValues.add(new CodingSettings("RemoteVehicleStatus", DatasetDiagnostics.MethodType.BOOLEAN, "sunroofControlUnit", cod.getSliding_sunroof_control_unitBoolean()));
		allCodingValues.add(new CodingSettings("RemoteVehicleStatus", DatasetDiagnostics.MethodType.BOOLEAN, "convertibleTopControlUnit", cod.getConvertible_roof_control_unitBoolean()));
		// This is the only item for RemoteHotspotConfigurationModBuffer, which is also a
		// preference name in the map above.
		allCodingValues.add(new CodingSettings("RemoteHotspotConfigurationModBuffer", DatasetDiagnostics.MethodType.BOOLEAN, "LCNSInstalled", cod.getLCNS_configuredBoolean()));
		// The list holds 21 items in the order of the add calls.
		return allCodingValues;
	}

	/**
	 * Populate the dataset definitions of LHD (Local Hazard Detection).
	 *
	 * @return the array list
	 */
	public static ArrayList populateDatasetLGIDefinitions(){

		/* Definition of all datasets for LHD (Local Hazard Detection). */
		ArrayList mLocalHazadDetectionDataset = new ArrayList();
		// Each entry gives a name, two integers, a default, a type and bounds. For one-byte INT
		// entries the two integers differ by one, and for entries bounded by the four-byte buffers
		// they differ by four, as in 45 to 49 below. This first entry is the only FLOAT bounded by
		// the one-byte buffers.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossAccelerationDuration",0,1,0.0f, DatasetDiagnostics.MethodType.FLOAT,min1byte,max1byte));		
		// INT entries take plain int bounds instead of buffers. Here the default 5 lies inside 0
		// to 255.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("accidentCancellationDuration",1,2,5, DatasetDiagnostics.MethodType.INT,0,255));
		// Bounds of 0 to 7 apply to each quality entry in this list. This one has default 2.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("accidentQualityEcall",2,3,2, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("accidentQualityManualEcall",3,4,1, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("accidentQualityUSM",4,5,1, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("AccidentTimeThreshold",5,6,15, DatasetDiagnostics.MethodType.INT,0,255));
		// The integers 6 and 8 differ by two, and the upper bound of 5100 does not fit in one
		// byte. The default of 1100 is likewise above 255.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossActivationDurationABS",6,8,1100, DatasetDiagnostics.MethodType.INT,0,5100));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossActivationDurationASR",8,9,600, DatasetDiagnostics.MethodType.INT,0,5100));
		// From here the single-byte INT entries advance by one, each starting where the previous
		// one ended.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewActivationDurationFogDriver",10,11,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewActivationDurationPrecipitationDriver",11,12,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewActivationDurationPrecipitationSensor",12,13,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("blockingTimeHMI",13,14,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewBlockingDuration",14,15,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("BlockingTimeObstructedViewDisplay_inmin",15,16,5, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossBlockingDuration",16,17,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("BlockingTimeTractionlossDisplay_inmin",17,18,5, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossBrakingDuration",18,19,3, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("breakdownCancelTimeThreshold",19,20,5, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("breakdownSpeedHistoryTime",20,21,60, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("breakdownQuality",21,22,4, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("breakdownSpeedTime",22,23,5, DatasetDiagnostics.MethodType.INT,0,15));	
		// BOOLEAN entries take a Java boolean as the default and the shared Short objects 0 and
		// 128 as bounds. Fifteen of them run back to back from 23 to 38.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DeactivateActionManager",23,24,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DeactivateUrbanIfUnknown",24,25,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossDeactivateByIgnoredData",25,26,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		// This is the only BOOLEAN in the run from 23 to 38 whose default is true.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossDeactivateBySteeringAngle",26,27,true, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("accidentDeactivateDetection",27,28,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("accidentDeactivateDetectionUrban",28,29,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("breakdownDeactivateDetection",29,30,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewDeactivateDetection",30,31,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewDeactivateDetectionUrban",31,32,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("globalDeactivateDetectionsUrban",32,33,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossDeactivateDetection",33,34,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DeactivateDisplayMFUrban",34,35,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DeactivateInterpretationMF",35,36,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("breakdownDeactivateDetectionUrban",36,37,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossDeactivateDetectionUrban",37,38,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		// Three display speed thresholds with rising defaults of 14, 22 and 32.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DisplaydistanceSpeedThreshold1",38,39,14, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DisplaydistanceSpeedThreshold2",39,40,22, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DisplaydistanceSpeedThreshold3",40,41,32, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DisplaystorageTimeThreshold_inmin",41,42,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DisplayTimeHMI",42,43,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DoorThreshold",43,44,60, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("DT",44,45,20, DatasetDiagnostics.MethodType.INT,0,255));
		// This four-byte FLOAT has integers 45 and 49 that differ by four, and its bounds are the
		// shared four-byte buffers rather than numbers.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossHighSpeedSteeringWheelAngle",45,49,0.34907f, DatasetDiagnostics.MethodType.FLOAT,min4bytes,max4bytes));
		// This BOOLEAN defaults to true and sits between four-byte FLOAT entries.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossIgnoreHighSteeringAngleData",49,50,true, DatasetDiagnostics.MethodType.BOOLEAN,falseValue,trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("InterpretationMFQualityThreshold",50,51,1, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("InterpretationMFSpeedThreshold",51,52,14, DatasetDiagnostics.MethodType.INT,0,255));
		// Two consecutive four-byte FLOAT entries, 52 to 56 and 56 to 60, with defaults 5.0f and
		// 1.0f.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossMaxAccelerationThreshold",52,56,5.0f, DatasetDiagnostics.MethodType.FLOAT,min4bytes,max4bytes));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossMaxDecelerationThreshold",56,60,1.0f, DatasetDiagnostics.MethodType.FLOAT,min4bytes,max4bytes));
		// Three two-step INT entries cover 60 to 66, each with an upper bound of 5100. Their
		// defaults rise from 335 to 500 to 725.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("MaxDisplayDistance1",60,62,335, DatasetDiagnostics.MethodType.INT,0,5100));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("MaxDisplayDistance2",62,64,500, DatasetDiagnostics.MethodType.INT,0,5100));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("MaxDisplayDistance3",64,66,725, DatasetDiagnostics.MethodType.INT,0,5100));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossMaximumIgnoredData",66,67,30, DatasetDiagnostics.MethodType.INT,0,5100));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossMaxSteeringSpeed",67,68,11, DatasetDiagnostics.MethodType.INT,0,255));
		// FLOAT entry from 68 to 72 with default 1.5708f.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossMaxSteeringWheelAngle",68,72,1.5708f, DatasetDiagnostics.MethodType.FLOAT,min4bytes,max4bytes));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossAcceleratorPedalThreshold",72,73,0, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossMinAccelerationThreshold",73,77,2.0f, DatasetDiagnostics.MethodType.FLOAT,min4bytes,max4bytes));
		// The upper bound here is 127 rather than 255.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("breakdownMinSpeedThreshold",77,78,17, DatasetDiagnostics.MethodType.INT,0,127));
		// The default is negative, -8.0f, yet the bounds are the same buffers used for the
		// positive thresholds.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossMinDecelerationThreshold",78,82,-8.0f, DatasetDiagnostics.MethodType.FLOAT,min4bytes,max4bytes));
		// Defaults of 85, 126 and 180 for the three minimum distances pair with the maximum
		// distances 335, 500 and 725 above.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("MinDisplayDistance1",82,84,85, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("MinDisplayDistance2",84,86,126, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("MinDisplayDistance3",86,88,180, DatasetDiagnostics.MethodType.INT,0,255));
		// Four-step INT entry from 88 to 92. Its upper bound of 30000000 needs more than two
		// bytes.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossBrakePressureThreshold",88,92,0, DatasetDiagnostics.MethodType.INT,0,30000000));
		// Six quality entries bounded 0 to 7 follow, one step each from 92 to 98.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewQualityHighPrecipitationDriver",92,93,3, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewQualityHighFogDriver",93,94,5, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewQualityHighPrecipitationSensor",94,95,0, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewQualityLowPrecipitationDriver",95,96,2, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewQualityLowFogDriver",96,97,4, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewQualityLowPrecipitationSensor",97,98,4, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewQualitySpeedThreshold",98,99,17, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewMaxSpeedPrecipitation",99,100,20, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewMaxSpeedFog",100,101,20, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("ObscuredViewStopSpeed",101,102,0, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("ParkingBrakeThreshold",102,103,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("ParkingGearThreshold",103,104,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossPlankAcceleratorPedalThreshold",104,108,0, DatasetDiagnostics.MethodType.INT,0,-1));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossPlankBrakePressureThreshold",108,111,0, DatasetDiagnostics.MethodType.INT,0,30000000));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossPlankSpeedThreshold",112,113,8, DatasetDiagnostics.MethodType.INT,0,255));
		// Three probability entries, each bounded 0 to 100.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossProbabilityABS",113,114,92, DatasetDiagnostics.MethodType.INT,0,100));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossProbabilityASR",114,115,70, DatasetDiagnostics.MethodType.INT,0,100));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossProbabilityTemperature",115,116,5, DatasetDiagnostics.MethodType.INT,0,100));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewRlsInstalled",116,117,false, DatasetDiagnostics.MethodType.BOOLEAN,falseValue,trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("breakdownReductionTimeSeatBeltBuckle",117,118,10, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("SlicknessInfoThreshold",118,119,70, DatasetDiagnostics.MethodType.INT,0,100));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("breakdownInitialStandingTimeThreshold",119,120,60, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("TerminalThreshold",120,121,60, DatasetDiagnostics.MethodType.INT,0,255));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossTemperatureThreshold",121,122,4, DatasetDiagnostics.MethodType.INT,211,45));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossQualityABS",122,123,4, DatasetDiagnostics.MethodType.INT,0,7));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("tractionlossUseAlternativeBrakePressureSignal",123,124,false, DatasetDiagnostics.MethodType.BOOLEAN, falseValue, trueValue));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("VehicleBreakdownSpeed",124,127,0.0f, DatasetDiagnostics.MethodType.FLOAT,min4bytes,max4bytes));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("VehicleStopSpeed",128,132,0.0f, DatasetDiagnostics.MethodType.FLOAT,min4bytes,max4bytes));
		// The two wiper level entries share bounds of 0 to 70 and a default of 60.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewWiperLevelSensor",132,133,60, DatasetDiagnostics.MethodType.INT,0,70));
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("obscuredViewWiperLevelDriver",133,134,60, DatasetDiagnostics.MethodType.INT,0,70));
		// The last entry is a two-step INT from 134 to 136 with an upper bound of 1024 and a
		// default of 40.
		mLocalHazadDetectionDataset.add( new DatasetDiagnostics("OutputTime_inms",134,136,40, DatasetDiagnostics.MethodType.INT,0,1024));
		
		// The list holds 94 entries in the order of the add calls. Each call returns a new list,
		// but its FLOAT and BOOLEAN entries share the static bound objects above.
		return mLocalHazadDetectionDataset;
	}
	
	/**
	 * Populate REM dataset definitions.
	 *
	 * @return the array list
	 */
	public static ArrayList populateDatasetREM_SUDDefinitions(){
		
		/* Definition of all datasets for REM. */
		ArrayList mLocalREMDataset = new ArrayList();
		
		// 65535 is the largest unsigned two-byte value.
		mLocalREMDataset.add(new DatasetDiagnostics("Lifetime_of_PULL_data",0,1,0, DatasetDiagnostics.MethodType.INT,0,65535));
		// These two FLOAT entries take an extra 0.1f argument and the two-byte buffers as bounds,
		// unlike the FLOAT entries of the LHD list.
		mLocalREMDataset.add(new DatasetDiagnostics("Lowest_speed_for_Init",2,3,0.0f, DatasetDiagnostics.MethodType.FLOAT,min2bytes, max2bytes, 0.1f));
		mLocalREMDataset.add(new DatasetDiagnostics("Samplerate_for_Position_signal",4,5,0.0f, DatasetDiagnostics.MethodType.FLOAT,min2bytes, max2bytes, 0.1f));
		// The bounds Integer.MIN_VALUE and Integer.MAX_VALUE cover the whole int range.
		mLocalREMDataset.add(new DatasetDiagnostics("PseudoID",6,9,0, DatasetDiagnostics.MethodType.INT,Integer.MIN_VALUE, Integer.MAX_VALUE));
		// This is the only STRING entry: its default and both bounds are empty strings, and its
		// integers are 10 and 19.
		mLocalREMDataset.add(new DatasetDiagnostics("Reserved_Bitfeld",10,19,"",DatasetDiagnostics.MethodType.STRING,"",""));
		
		// Five entries, returned as a new raw list on each call.
		return mLocalREMDataset;
	}
	
	/********************************
	 *  Mapping for Request-Responses*
	 ********************************/
	/**
	 * Populate map req resp diags messages.
	 *
	 * @return the hash map
	 */
	public static HashMap populateMapReqRespDiagsMessages(){
		// Keys and values are the toString forms of the identifier constants, so a lookup must use
		// the same string form rather than the constant itself.
		HashMap<String,String> mapReqResp = new HashMap<String, String>();
		/** Mapping for Request-Response of Diagnostics. */
		mapReqResp.put(SystemPubSubTopic.Diagnostics.GET_ADAPTIONSET_REQUEST.toString(), SystemPubSubId.Diagnostics.GET_ADAPTIONSET_RESPONSE.toString());
		// Keys here come from SystemPubSubTopic while most keys below come from SystemPubSubId.
		// Both share one string key space, so if two strings were equal the later put would win.
		mapReqResp.put(SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST.toString(), SystemPubSubId.Diagnostics.GET_ADAPTION_RESPONSE.toString());
		// ADAPTION maps to the adaption request topic, and the next line maps the adaption
		// response back to ADAPTION. Following the map from GET_ADAPTION_REQUEST therefore goes to
		// the response, then to ADAPTION, then back to the request, so code that follows entries
		// repeatedly has to stop on its own.
		mapReqResp.put(SystemPubSubId.Diagnostics.ADAPTION.toString(), SystemPubSubTopic.Diagnostics.GET_ADAPTION_REQUEST.toString());
		mapReqResp.put(SystemPubSubId.Diagnostics.GET_ADAPTION_RESPONSE.toString(), SystemPubSubId.Diagnostics.ADAPTION.toString());
		// Each remaining pair maps a SystemPubSubId request to its matching response.
		mapReqResp.put(SystemPubSubId.Diagnostics.GET_CODING_REQUEST.toString(), SystemPubSubId.Diagnostics.GET_CODING_RESPONSE.toString());
		mapReqResp.put(SystemPubSubId.Diagnostics.GET_DATASET_VERSION_REQ.toString(), SystemPubSubId.Diagnostics.GET_DATASET_VERSION_RESP.toString());
		mapReqResp.put(SystemPubSubId.Diagnostics.GET_DATASET_REQ.toString(), SystemPubSubId.Diagnostics.GET_DATASET_RESP.toString());
		mapReqResp.put(SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_REQ.toString(), SystemPubSubId.Diagnostics.CONTROL_MONITOR_PATH_RESP.toString());
		
		// A new map is built on each call. Because one entry's value can be another entry's key,
		// the map is not strictly request to response.
		return mapReqResp;
	}
}
