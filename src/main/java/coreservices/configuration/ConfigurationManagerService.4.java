package coreservices.configuration;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseGetRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBasePutRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelist.ServiceListResponse;
import domain.javasystem.v1.models.CaimanSetMqttForwardingRespds;
import domain.javasystem.v1.models.DiagmgrJavaRoutineReqds;
import domain.javasystem.v1.models.DiagmgrJavaRoutineRespds;
import domain.vehicle.v1.models.ActuatorTestRequest;
import domain.vehicle.v1.models.ConfirmLicenseExpiryWarning;
import domain.vehicle.v1.models.EcuPartNumber;
import domain.vehicle.v1.models.EcuSerialNumber;
import domain.vehicle.v1.models.EcuSoftwareName;
import domain.vehicle.v1.models.EcuSoftwareVersion;
import domain.vehicle.v1.models.ServiceList;
import domain.vehicle.v1.models.StatefulBool;
import domain.vehicle.v1.models.UInt16;
import domain.vehicle.v1.models.UInt8;
import domain.vehicle.v1.models.VIN;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.util.Log;

public class ConfigurationManagerService extends Service {

    private static final byte[] INVALID_VIN = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF };

    private enum PrivacyChangeEventEnum {
        ON_INIT_EVENT, ON_USER_CHANGE_EVENT, ON_KL_S_DEACTIVATION_EVENT
    }

    private SharedPreferences mPreferences;
    private Configuration mConfiguration = null;
    private boolean mUseImmobilizer = true;
    private SystemConfigData.BackendType mBackendType = SystemConfigData.BackendType.UNKNOWN;
    private short mRoutineResultStatus;
    private short mRoutineStatus;
    private short mEcallNetworkRegistrationStatus;
    private boolean mLastClamp15 = false;
    private boolean mLastClampS = false;
    private static boolean mProvisioningState = false;
    private short mCurrentValModemMode = -1;
    private boolean mViwiServerServiceReady = false;
    private boolean mRequestingServiceListReady = false;

    private final List<ConfirmLicenseExpiryObserver> mLicenseExpiryObserverList = Collections
            .synchronizedList(new ArrayList<ConfirmLicenseExpiryObserver>());
    private final List<ConfirmLicenseExpiryObserver> mPendingConfirmExpiryRequests = Collections
            .synchronizedList(new ArrayList<ConfirmLicenseExpiryObserver>());
    private final Object mLicenseExpiryConfirmationLock = new Object();

    /** Central messenger service communication. */
    private Messenger mMessenger;


    private void handleMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
        if (Channel.CLOUD_CHANNEL.equals(channel)) {
            if (SystemPubSubId.CoreServiceManagemenet.SERVICE_LIST_RESPONSE.equals(id)
                    && message instanceof ServiceListResponse) {
                if (metaData != null) {
                    Integer statusCode = (Integer) metaData.getObject("#Meta#ResponseHttpCode");
                    if (statusCode != null && statusCode.intValue() == 304) {
                        Log.d("ConfigurationManagerService", "ServiceListResponse content not modified");
                        return;
                    }
                }
                // parse service list
                handleServiceListResponse((ServiceListResponse) message, metaData);
                if (mEcallNetworkRegistrationStatus == 1)
                {
                    mEcallNetworkRegistrationStatus = 4;
                    mRoutineResultStatus = 2;
                    SharedPreferences configuration = getSharedPreferences("ConfigurationManager",
                            0);
                    configuration.edit().putInt("Ecall_network_registration", mEcallNetworkRegistrationStatus)
                            .commit();
                }
            }
        } else if (Channel.VEHICLE_CHANNEL.equals(channel) && null != message) {
            if (SystemPubSubId.ConfigurationManager.SERVICE_LIST.equals(id)) {
                handleServiceListFromVAL((ServiceList) message);
            } else if (SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_SET.equals(id)) {
                handlePrivacyGroupSettingsSet((UInt16) message);
            } else if (SystemPubSubId.ConfigurationManager.PRIVACY_GROUP_GET.equals(id)) {
                sendPrivacyGroupSettingsSetup();
            } else if (PubSubId.Vehicle.VIN.equals(id)) {
                setVIN((VIN) message);
            } else if (PubSubId.Vehicle.IMMOBILIZER_VIN.equals(id)) {
                setImmobilizerVIN((VIN) message);
            } else if (PubSubId.Vehicle.ECU_SERIAL_NUMBER.equals(id)) {
                EcuSerialNumber number = (EcuSerialNumber) message;
                byte[] newEcuSerialNumber = trim(number.getValue(), number.getValueLength());
                setEcuSerialNumber(newEcuSerialNumber, number.getState());
            } else if (PubSubId.Vehicle.ECU_SOFTWARE_VERSION.equals(id)) {
                EcuSoftwareVersion version = (EcuSoftwareVersion) message;
                byte[] newEcuSoftwareVersion = trim(version.getValue(), version.getValueLength());
                setEcuSoftwareVersion(newEcuSoftwareVersion, version.getState());
            } else if (PubSubId.Vehicle.ECU_HARDWARE_VERSION.equals(id)) {
                UInt8 version = (UInt8) message;
                setEcuHardwareVersion(version.getValue());
            } else if (PubSubId.Vehicle.ECU_SOFTWARE_NAME.equals(id)) {
                EcuSoftwareName name = (EcuSoftwareName) message;
                byte[] newEcuSoftwareName = trim(name.getValue(), name.getValueLength());
                setEcuSoftwareName(newEcuSoftwareName, name.getState());
            } else if (PubSubId.Vehicle.ECU_PART_NUMBER.equals(id)) {
                EcuPartNumber number = (EcuPartNumber) message;
                byte[] newEcuPartNumber = trim(number.getValue(), number.getValueLength());
                setEcuPartNumber(newEcuPartNumber, number.getState());
            } else if (SystemPubSubId.CoreServiceManagemenet.CONFIRM_LICENSE_EXPIRY_WARNING.equals(id)) {
                ConfirmLicenseExpiryWarning licenseExpiryWarningConfirmation = (ConfirmLicenseExpiryWarning) message;
                handleConfirmLicenseExpiryWarningVAL(licenseExpiryWarningConfirmation.getServiceListLength() > 0 ? licenseExpiryWarningConfirmation
                                .getServiceList().split(String.valueOf(10)) : null);
            } else if (PubSubId.Vehicle.CLAMP_15.equals(id)) {
                if (message instanceof StatefulBool) {
                    final StatefulBool clamp15 = (StatefulBool) message;
                    if (clamp15.getState() == 0) {
                        boolean clamp15Value = clamp15.getValue();
                        if (clamp15Value != mLastClamp15) {
                            mLastClamp15 = clamp15Value;
                            // clamp 15 switched on while provisioning: request the
                            // service list again and resend pending expiry confirmations
                            if (clamp15Value && mProvisioningState) {
                                notifyBackendServiceConnectionState((short) 1);
                                // Get service list !
                                getServiceListFromBackend();

                                synchronized (mLicenseExpiryConfirmationLock) {
                                    if (!mPendingConfirmExpiryRequests.isEmpty()) {
                                        Iterator<ConfirmLicenseExpiryObserver> iterator = mPendingConfirmExpiryRequests
                                                .iterator();
                                        while (iterator.hasNext()) {
                                            final ConfirmLicenseExpiryObserver observer = iterator.next();
                                            mLicenseExpiryObserverList.add(observer);
                                            iterator.remove();

                                            observer.sendRequestAgain();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (PubSubId.Vehicle.CLAMP_S.equals(id)) {
                if (message instanceof StatefulBool) {
                    final StatefulBool clampS = (StatefulBool) message;
                    if (clampS.getState() == 0) {
                        boolean clampSValue = clampS.getValue();
                        if (clampSValue != mLastClampS) {
                            mLastClampS = clampSValue;
                            if ((clampSValue == false) && mProvisioningState) {
                                applyDiagPrivacySettings(PrivacyChangeEventEnum.ON_KL_S_DEACTIVATION_EVENT);
                            }
                        }
                    }
                }
            }
        } else if (ChannelIntern.CAIMAN_CHANNEL.equals(channel) && null != message) {
            // result from cai manager with mqtt forwarding data
            if (SystemPubSubId.CaiManager.SET_MQTT_FORWARDING_RESP.equals(id)
                    && (mBackendType == SystemConfigData.BackendType.MBB)) {
                calculateMqttConfiguration((CaimanSetMqttForwardingRespds) message);
            }
        } else if (ChannelIntern.DIAGNOSTICS_CHANNEL.equals(channel) && message != null ) {
            if (SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_REQ.equals(id)) {
                DiagmgrJavaRoutineReqds routineReq = (DiagmgrJavaRoutineReqds)message;
                if ( routineReq.getRoutineId() == 188L ) {
                    handleRoutineEcallNetworkRegistration( routineReq );
                }
            } else if ( PubSubId.Diagnostics.ACTUATOR_TEST_ONLINE_CONNECTION.equals(id) ) {
                handleTestOnlineConnection((ActuatorTestRequest)message);
            }
        }
    }

    private void handleRoutineEcallNetworkRegistration(DiagmgrJavaRoutineReqds routineReq)
    {
        short currentControlParameter = routineReq.getControlParameter();
        SharedPreferences configuration = getSharedPreferences("ConfigurationManager",
                0);
        if ( currentControlParameter == 1 )
        {
            if ( mCurrentValModemMode == 1 ) {
                if ( mEcallNetworkRegistrationStatus == 1) {
                    mRoutineStatus = 18;
                } else {
                    mEcallNetworkRegistrationStatus = 1;
                    mRoutineStatus = 16;
                }
            } else {
                mRoutineStatus = 17;
            }
            mRoutineResultStatus = 0;
        }
        else if (currentControlParameter == 2){
            if ( mEcallNetworkRegistrationStatus == 1) {
                mRoutineStatus = 17;
            } else {
                mRoutineStatus = 16;
            }
        }
        else if ( currentControlParameter == 3 ) {
            mRoutineStatus = mEcallNetworkRegistrationStatus;
        }
        else if ( currentControlParameter == 4 ) {
            mEcallNetworkRegistrationStatus = 0;
            mRoutineStatus = 16;
        }
        configuration.edit().putInt("Ecall_network_registration", mEcallNetworkRegistrationStatus)
                .commit();
        DiagmgrJavaRoutineRespds routineRes = new DiagmgrJavaRoutineRespds();
        routineRes.setRoutineId(188L);
        routineRes.setRoutineStatus(mRoutineStatus);
        routineRes.setTransactionId(routineReq.getTransactionId());
        routineRes.setControlParameter(routineReq.getControlParameter());
        routineRes.setRoutineResult(mRoutineResultStatus);
        mMessenger.publish(Channel.DIAGNOSTICS_CHANNEL, SystemPubSubId.Diagnostics.DIAGMGR_JAVA_ROUTINE_RESP, routineRes);
    }

    private byte[] trim(byte[] array, int size) {
        byte[] result = null;
        if (array != null && size > 0) {
            result = new byte[size];
            System.arraycopy(array, 0, result, 0, Math.min(array.length, size));
        }
        return result;
    }

    /**
     * Requests the installed base from the backend once the viwi server service is ready.
     */
    private void getServiceListFromBackend() {

        try {
            mRequestingServiceListReady = true;

            if (mViwiServerServiceReady && null != mPreferences) {
                String eTag = mPreferences.getString("eTag", null);

                Bundle meta = new Bundle();
                if (eTag != null) {
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("If-None-Match", eTag);
                    meta.putObject("#Meta#RequestHeaders", header);
                }

                meta.putString("checksum", calcCombinedInstalledBaseChecksum());

                MessageObservable getReqObserver = new MessageObservable(mGetRequestStateRequestObserver);

                mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServiceManagemenet.INSTALLED_BASE_GET_REQUEST,
                                new InstalledBaseGetRequest(), meta, getReqObserver);
            }
        } catch (IOException e) {
            Log.e("ConfigurationManagerService", "Error sending InstalledBaseGetRequest", e);
        }
    }

    private void putInstalledBaseToBackend() {
        try {
            Bundle meta = new Bundle();
            InstalledBasePutRequest slPutRequest = getInstalledBase();
            meta.putString("checksum", calcCombinedInstalledBaseChecksum());

            MessageObservable putReqObserver = new MessageObservable(mPutRequestStateRequestObserver);

            mMessenger.publish(Channel.CLOUD_CHANNEL, SystemPubSubId.CoreServiceManagemenet.INSTALLED_BASE_PUT_REQUEST, slPutRequest, meta,
                            putReqObserver);
        } catch (IOException e) {
            Log.e("ConfigurationManagerService", "Error sending InstalledBasePutRequest", e);
        }
    }


    private void setVIN(VIN vin) {
        if (vin != null && vin.getState() == 0) {
            String newVIN = vin.getValue();
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            if (isVinValid(newVIN)) {
                String oldVin = mConfiguration.getVehicle().getVIN();
                if (oldVin == null || !oldVin.equals(newVIN)) {
                    Log.d("ConfigurationManagerService", "Set VIN : " + newVIN);
                    mConfiguration.getVehicle().setVIN(newVIN);
                    configuration.edit().putString("vin", newVIN).commit();
                    notifyConfigurationListeners("vin", newVIN);
                }
            } else {
                Log.d("ConfigurationManagerService", "Invalid VIN: " + newVIN );
            }
        } else {
            Log.i("ConfigurationManagerService", "VIN null or state invalid. VIN not set!");
        }
    }

    private void setImmobilizerVIN(VIN vin) {
        if (mUseImmobilizer && vin.getState() == 0) {
            String newVIN = vin.getValue();
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            if (isVinValid(newVIN)) {
                String oldVin = mConfiguration.getVehicle().getImmobilizerVIN();
                if (oldVin == null || !oldVin.equals(newVIN)) {
                    Log.d("ConfigurationManagerService", "Set immobilizer VIN \"" + newVIN + "\"");
                    mConfiguration.getVehicle().setImmobilizerVIN(newVIN);
                    configuration.edit().putString("immobilizerVIN", newVIN).commit();
                    notifyConfigurationListeners("immobilizerVIN", newVIN);
                }
            } else {
                Log.d("ConfigurationManagerService", "Invalid immobilizer VIN: " + newVIN );
            }
        } else {
            Log.i("ConfigurationManagerService", "Immobilizer VIN not set!");
        }
    }

    private void setEcuSerialNumber(byte[] newEcuSerialNumber, short state) {
        if (newEcuSerialNumber != null && (newEcuSerialNumber.length > 0) && (state == 0)) {
            String newEcuSerialNumberStr = new String(newEcuSerialNumber);
            if ( newEcuSerialNumberStr.length() > 23 ) {
                newEcuSerialNumberStr = newEcuSerialNumberStr
                        .substring(0, 23 );
            } else if ( newEcuSerialNumberStr.length() < 23 ) {
                StringBuilder filler = new StringBuilder();
                for ( int i = (23 - newEcuSerialNumberStr.length()); i > 0; i-- ) {
                    filler.append( "0" );
                }
                filler.append( newEcuSerialNumberStr );
                newEcuSerialNumberStr = filler.toString();
            }
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            String ecuSerialNumber = configuration.getString("ecuSerialNumber", null);
            mConfiguration.getVehicle().setEcuSerialNumber(newEcuSerialNumberStr);
            if (ecuSerialNumber == null || !ecuSerialNumber.equals(newEcuSerialNumberStr)) {
                Log.d("ConfigurationManagerService", "New serial number " + newEcuSerialNumberStr);
                SharedPreferences.Editor editor = configuration.edit();
                editor.putString("ecuSerialNumber", newEcuSerialNumberStr);
                editor.commit();
                notifyConfigurationListeners("ecuSerialNumber", newEcuSerialNumberStr);
            }
        } else {
            Log.i("ConfigurationManagerService", "ECU serial number invalid. ECU serial number not set!");
        }
    }

    private void setEcuPartNumber(byte[] newEcuPartNumber, short state) {
        if (newEcuPartNumber != null && newEcuPartNumber.length > 0 && state == 0) {
            String newEcuPartNumberStr = new String(newEcuPartNumber);
            if ( newEcuPartNumberStr.length() > 11 ) {
                newEcuPartNumberStr = newEcuPartNumberStr
                        .substring(0, 11 );
            }
            else if ( newEcuPartNumberStr.length() < 11 ) {
                final StringBuilder filler = new StringBuilder(newEcuPartNumberStr);
                for (int i = (11 - newEcuPartNumberStr.length()); i > 0; i--) {
                    filler.append(" ");
                }
                newEcuPartNumberStr = filler.toString();
            }
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            String ecuPartNumber = configuration.getString("ecuPartNumber", null);
            mConfiguration.getVehicle().setEcuPartNumber(newEcuPartNumberStr);
            if (ecuPartNumber == null || !ecuPartNumber.equals(newEcuPartNumberStr)) {
                Log.d("ConfigurationManagerService", "New part number : " + newEcuPartNumberStr);
                SharedPreferences.Editor editor = configuration.edit();
                editor.putString("ecuPartNumber", newEcuPartNumberStr);
                editor.commit();
                notifyConfigurationListeners("ecuPartNumber", newEcuPartNumberStr);
            }
        } else {
            Log.i("ConfigurationManagerService", "ECU part number null or invalid. ECU part number not set!");
        }
    }

    private void setEcuSoftwareVersion(byte[] newEcuSoftwareVersion, short state) {
        if (newEcuSoftwareVersion != null && newEcuSoftwareVersion.length > 0 && state == 0) {
            String newEcuSoftwareVersionStr = new String(newEcuSoftwareVersion);
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            String ecuSoftwareVersion = configuration.getString("ecuSoftwareVersion", null);
            mConfiguration.getVehicle().setEcuSoftwareVersion(newEcuSoftwareVersionStr);
            if (ecuSoftwareVersion == null || !ecuSoftwareVersion.equals(newEcuSoftwareVersionStr)) {
                Log.d("ConfigurationManagerService", "New ECU software version : " + newEcuSoftwareVersionStr);
                SharedPreferences.Editor editor = configuration.edit();
                editor.putString("ecuSoftwareVersion", newEcuSoftwareVersionStr);
                editor.commit();
                notifyConfigurationListeners("ecuSoftwareVersion", newEcuSoftwareVersionStr);
            }
        } else {
            Log.i("ConfigurationManagerService", "ECU software version null or invalid. ECU software version not set!");
        }
    }

    private void setEcuHardwareVersion(int newEcuHardwareVersion) {
        if (newEcuHardwareVersion > 0) {
            String newEcuHardwareVersionStr = newEcuHardwareVersion < 10 ? "H0"
                    + newEcuHardwareVersion : "H" + newEcuHardwareVersion;
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            String ecuHardwareVersion = configuration.getString("ecuHardwareVersion", null);
            mConfiguration.getVehicle().setEcuHardwareVersion(newEcuHardwareVersionStr);
            if (ecuHardwareVersion == null || !ecuHardwareVersion.equals(newEcuHardwareVersionStr)) {
                Log.d("ConfigurationManagerService", "New ECU hardware version : " + newEcuHardwareVersionStr);
                SharedPreferences.Editor editor = configuration.edit();
                editor.putString("ecuHardwareVersion", newEcuHardwareVersionStr);
                editor.commit();
                notifyConfigurationListeners("ecuHardwareVersion", newEcuHardwareVersionStr);
            }
        }
    }

    private void setEcuSoftwareName(byte[] newEcuSoftwareName, short state) {
        if (newEcuSoftwareName != null && newEcuSoftwareName.length > 0 && state == 0) {
            String newEcuSoftwareNameStr = new String(newEcuSoftwareName);
            SharedPreferences configuration = getSharedPreferences("ConfigurationManager", 0);
            String ecuSoftwareName = configuration.getString("ecuSoftwareName", null);
            mConfiguration.getVehicle().setEcuSoftwareName(newEcuSoftwareNameStr);
            if (ecuSoftwareName == null || !ecuSoftwareName.equals(newEcuSoftwareNameStr)) {
                Log.d("ConfigurationManagerService", "New ECU software name : " + newEcuSoftwareNameStr);
                SharedPreferences.Editor editor = configuration.edit();
                editor.putString("ecuSoftwareName", newEcuSoftwareNameStr);
                editor.commit();
                notifyConfigurationListeners("ecuSoftwareName", newEcuSoftwareNameStr);
            }
        } else {
            Log.i("ConfigurationManagerService", "ECU software name null or invalid. ECU software name not set!");
        }
    }

    private static File makeTempFile(final File origFile) {
        return new File(origFile.getPath() + ".tmp");
    }

    private boolean isVinValid(String newVIN) {

        boolean valid = false;
        if (newVIN != null && newVIN.length() == 17 && !Arrays.equals(newVIN.getBytes(), INVALID_VIN)) {
            char[] vinChars = newVIN.toCharArray();
            valid = true;
            for (int i = 0; i < vinChars.length; i++) {
                if (!Character.isLetterOrDigit(vinChars[i])) {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }

}
