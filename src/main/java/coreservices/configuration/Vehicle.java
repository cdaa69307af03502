/*
 * Holds the vehicle's identification numbers and ECU description strings as a plain mutable
 * record, whose VIN is read when the report message id is built. Public getters expose the values,
 * while the package-private setters let only code in this package fill them in.
 */
package coreservices.configuration;

public class Vehicle {

    /**
     * Every field starts null until its setter is called, and getters return null for values never
     * set.
     */
    private String mVin;
    private String mImmobilizerVIN;
    private String mVkmsVIN;
    private String mEcuSerialNumber;
    private String mEcuPartNumber;
    private String mEcuSoftwareVersion;
    private String mEcuHardwareVersion;
    private String mEcuSoftwareName;

    public String getVIN() {
        return mVin;
    }

    /**
     * No validation or trimming happens, so whatever string is passed, including null or empty, is
     * returned as is by getVIN.
     */
    void setVIN(String vin) {
        this.mVin = vin;
    }

    public String getImmobilizerVIN() {
        return mImmobilizerVIN;
    }

    void setImmobilizerVIN(String immobilizerVIN) {
        this.mImmobilizerVIN = immobilizerVIN;
    }

    public String getVkmsVIN() {
        return mVkmsVIN;
    }

    void setVkmsVIN(String vkmsVIN) {
        this.mVkmsVIN = vkmsVIN;
    }

    public String getEcuSerialNumber() {
        return mEcuSerialNumber;
    }

    void setEcuSerialNumber(String ecuSerialNumber) {
        this.mEcuSerialNumber = ecuSerialNumber;
    }

    public String getEcuPartNumber() {
        return mEcuPartNumber;
    }

    void setEcuPartNumber(String ecuPartNumber) {
        this.mEcuPartNumber = ecuPartNumber;
    }

    public String getEcuSoftwareVersion() {
        return mEcuSoftwareVersion;
    }

    void setEcuSoftwareVersion(String ecuSoftwareVersion) {
        this.mEcuSoftwareVersion = ecuSoftwareVersion;
    }

    public String getEcuHardwareVersion() {
        return mEcuHardwareVersion;
    }

    void setEcuHardwareVersion(String ecuHardwareVersion) {
        this.mEcuHardwareVersion = ecuHardwareVersion;
    }

    public String getEcuSoftwareName() {
        return mEcuSoftwareName;
    }

    void setEcuSoftwareName(String ecuSoftwareName) {
        this.mEcuSoftwareName = ecuSoftwareName;
    }

    /**
     * Each field is printed with quotes around it; a null field prints as 'null' inside the
     * quotes, so a missing value cannot be told apart from the literal text null.
     */
    @Override
    public String toString() {
        return "Vehicle{" +
                "mVin='" + mVin + '\'' +
                ", mImmobilizerVIN='" + mImmobilizerVIN + '\'' +
                ", mVkmsVIN='" + mVkmsVIN + '\'' +
                ", mEcuSerialNumber='" + mEcuSerialNumber + '\'' +
                ", mEcuPartNumber='" + mEcuPartNumber + '\'' +
                ", mEcuSoftwareVersion='" + mEcuSoftwareVersion + '\'' +
                ", mEcuHardwareVersion='" + mEcuHardwareVersion + '\'' +
                ", mEcuSoftwareName='" + mEcuSoftwareName + '\'' +
                '}';
    }
}
