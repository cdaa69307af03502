package viwi.idssecenforcersensor.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi InstanceMetadataObject (JSON model).
 */
public class InstanceMetadataObject extends ViwiObject {
    private Integer mInstanceID;
    private Integer mVersion;
    private ReportingEcu mReportingEcu;
    private ReportingSensor mReportingSensor;

    public Integer getInstanceID() {
        return mInstanceID;
    }

    public void setInstanceID(Integer instanceID) {
        mInstanceID = instanceID;
    }

    public Integer getVersion() {
        return mVersion;
    }

    public void setVersion(Integer version) {
        mVersion = version;
    }

    public ReportingEcu getReportingEcu() {
        return mReportingEcu;
    }

    public void setReportingEcu(ReportingEcu reportingEcu) {
        mReportingEcu = reportingEcu;
    }

    public ReportingSensor getReportingSensor() {
        return mReportingSensor;
    }

    public void setReportingSensor(ReportingSensor reportingSensor) {
        mReportingSensor = reportingSensor;
    }
}
