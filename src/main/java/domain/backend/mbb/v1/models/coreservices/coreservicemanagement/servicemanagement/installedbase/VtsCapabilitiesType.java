package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class VtsCapabilitiesType extends ModelObject {
    private Boolean mSupportsDoorLock;
    private Boolean mSupportsDWA;
    private Boolean mSupportsShockSensor;
    private Boolean mSupportsBackupBattery;
    private Boolean mSupportsSpeedDegradation;

    public boolean getSupportsDoorLock() {
        return null != mSupportsDoorLock && mSupportsDoorLock;
    }

    public boolean hasSupportsDoorLock() {
        return null != mSupportsDoorLock;
    }

    public void setSupportsDoorLock(boolean supportsDoorLock) {
        mSupportsDoorLock = supportsDoorLock;
    }

    public boolean getSupportsDWA() {
        return null != mSupportsDWA && mSupportsDWA;
    }

    public boolean hasSupportsDWA() {
        return null != mSupportsDWA;
    }

    public void setSupportsDWA(boolean supportsDWA) {
        mSupportsDWA = supportsDWA;
    }

    public boolean getSupportsShockSensor() {
        return null != mSupportsShockSensor && mSupportsShockSensor;
    }

    public boolean hasSupportsShockSensor() {
        return null != mSupportsShockSensor;
    }

    public void setSupportsShockSensor(boolean supportsShockSensor) {
        mSupportsShockSensor = supportsShockSensor;
    }

    public boolean getSupportsBackupBattery() {
        return null != mSupportsBackupBattery && mSupportsBackupBattery;
    }

    public boolean hasSupportsBackupBattery() {
        return null != mSupportsBackupBattery;
    }

    public void setSupportsBackupBattery(boolean supportsBackupBattery) {
        mSupportsBackupBattery = supportsBackupBattery;
    }

    public boolean getSupportsSpeedDegradation() {
        return null != mSupportsSpeedDegradation && mSupportsSpeedDegradation;
    }

    public boolean hasSupportsSpeedDegradation() {
        return null != mSupportsSpeedDegradation;
    }

    public void setSupportsSpeedDegradation(boolean supportsSpeedDegradation) {
        mSupportsSpeedDegradation = supportsSpeedDegradation;
    }
}
