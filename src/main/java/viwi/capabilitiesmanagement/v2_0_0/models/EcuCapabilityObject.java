package viwi.capabilitiesmanagement.v2_0_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi EcuCapabilityObject (JSON model).
 */
public class EcuCapabilityObject extends ViwiObject {
    private String mPartNumber;
    private String mSoftwareVersion;
    private SupportedWireframeCompressionTypes mSupportedWireframeCompressionTypes;

    public String getPartNumber() {
        return mPartNumber;
    }

    public void setPartNumber(String partNumber) {
        mPartNumber = partNumber;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        mSoftwareVersion = softwareVersion;
    }

    public SupportedWireframeCompressionTypes getSupportedWireframeCompressionTypes() {
        return mSupportedWireframeCompressionTypes;
    }

    public void setSupportedWireframeCompressionTypes(SupportedWireframeCompressionTypes supportedWireframeCompressionTypes) {
        mSupportedWireframeCompressionTypes = supportedWireframeCompressionTypes;
    }
}
