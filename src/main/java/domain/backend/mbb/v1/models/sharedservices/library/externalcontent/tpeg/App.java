package domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg;

import domain.backend.mbb.v1.models.ModelObject;

public class App extends ModelObject {
    private AppExpiration mAppExpiration;
    private Boolean mFlowAlerts;
    private Boolean mFlowVectorAverageSpeed;
    private Boolean mFlowVectorDelay;
    private Boolean mFlowVectorFreeFlowSpeed;
    private Boolean mFlowVectorFreeFlowTravelTime;
    private Boolean mFlowVectorLOS;
    private String mId;
    private SessionSize mSessionsize;
    private TfpSpatialResolution mTfpSpatialResolution;
    private String mVersion;

    public AppExpiration getAppExpiration() {
        return mAppExpiration;
    }

    public boolean hasAppExpiration() {
        return null != mAppExpiration;
    }

    public void setAppExpiration(AppExpiration appExpiration) {
        mAppExpiration = appExpiration;
    }

    public boolean getFlowAlerts() {
        return null != mFlowAlerts && mFlowAlerts;
    }

    public boolean hasFlowAlerts() {
        return null != mFlowAlerts;
    }

    public void setFlowAlerts(boolean flowAlerts) {
        mFlowAlerts = flowAlerts;
    }

    public boolean getFlowVectorAverageSpeed() {
        return null != mFlowVectorAverageSpeed && mFlowVectorAverageSpeed;
    }

    public boolean hasFlowVectorAverageSpeed() {
        return null != mFlowVectorAverageSpeed;
    }

    public void setFlowVectorAverageSpeed(boolean flowVectorAverageSpeed) {
        mFlowVectorAverageSpeed = flowVectorAverageSpeed;
    }

    public boolean getFlowVectorDelay() {
        return null != mFlowVectorDelay && mFlowVectorDelay;
    }

    public boolean hasFlowVectorDelay() {
        return null != mFlowVectorDelay;
    }

    public void setFlowVectorDelay(boolean flowVectorDelay) {
        mFlowVectorDelay = flowVectorDelay;
    }

    public boolean getFlowVectorFreeFlowSpeed() {
        return null != mFlowVectorFreeFlowSpeed && mFlowVectorFreeFlowSpeed;
    }

    public boolean hasFlowVectorFreeFlowSpeed() {
        return null != mFlowVectorFreeFlowSpeed;
    }

    public void setFlowVectorFreeFlowSpeed(boolean flowVectorFreeFlowSpeed) {
        mFlowVectorFreeFlowSpeed = flowVectorFreeFlowSpeed;
    }

    public boolean getFlowVectorFreeFlowTravelTime() {
        return null != mFlowVectorFreeFlowTravelTime && mFlowVectorFreeFlowTravelTime;
    }

    public boolean hasFlowVectorFreeFlowTravelTime() {
        return null != mFlowVectorFreeFlowTravelTime;
    }

    public void setFlowVectorFreeFlowTravelTime(boolean flowVectorFreeFlowTravelTime) {
        mFlowVectorFreeFlowTravelTime = flowVectorFreeFlowTravelTime;
    }

    public boolean getFlowVectorLOS() {
        return null != mFlowVectorLOS && mFlowVectorLOS;
    }

    public boolean hasFlowVectorLOS() {
        return null != mFlowVectorLOS;
    }

    public void setFlowVectorLOS(boolean flowVectorLOS) {
        mFlowVectorLOS = flowVectorLOS;
    }

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return null != mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public SessionSize getSessionsize() {
        return mSessionsize;
    }

    public boolean hasSessionsize() {
        return null != mSessionsize;
    }

    public void setSessionsize(SessionSize sessionsize) {
        mSessionsize = sessionsize;
    }

    public TfpSpatialResolution getTfpSpatialResolution() {
        return mTfpSpatialResolution;
    }

    public boolean hasTfpSpatialResolution() {
        return null != mTfpSpatialResolution;
    }

    public void setTfpSpatialResolution(TfpSpatialResolution tfpSpatialResolution) {
        mTfpSpatialResolution = tfpSpatialResolution;
    }

    public String getVersion() {
        return mVersion;
    }

    public boolean hasVersion() {
        return null != mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }
}
