package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.userdata;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.RoleStatusType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.RoleType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.rolesandrightstypes.SecurityLevelType;

import java.util.Calendar;

public class UserType extends ModelObject {
    private String mMbbUserId;
    private String mSsoId;
    private String mIdPID;
    private RoleType mRole;
    private RoleStatusType mStatus;
    private SecurityLevelType mSecurityLevel;
    private SpinStatusType mSpinStatus;
    private Long mSpinLockedWaitingTimeInSeconds;
    private Calendar mPuNominationDate;
    private Boolean mIsInVehicle;
    private Boolean mPushToVehicle;
    private Boolean mDeletedInBackend;

    public String getMbbUserId() {
        return mMbbUserId;
    }

    public boolean hasMbbUserId() {
        return null != mMbbUserId;
    }

    public void setMbbUserId(String mbbUserId) {
        mMbbUserId = mbbUserId;
    }

    public String getSsoId() {
        return mSsoId;
    }

    public boolean hasSsoId() {
        return null != mSsoId;
    }

    public void setSsoId(String ssoId) {
        mSsoId = ssoId;
    }

    public void setIdPID(String idPID) {
        mIdPID = idPID;
    }

    public RoleType getRole() {
        return mRole;
    }

    public boolean hasRole() {
        return null != mRole;
    }

    public void setRole(RoleType role) {
        mRole = role;
    }

    public RoleStatusType getStatus() {
        return mStatus;
    }

    public void setStatus(RoleStatusType status) {
        mStatus = status;
    }

    public SecurityLevelType getSecurityLevel() {
        return mSecurityLevel;
    }

    public boolean hasSecurityLevel() {
        return null != mSecurityLevel;
    }

    public void setSecurityLevel(SecurityLevelType securityLevel) {
        mSecurityLevel = securityLevel;
    }

    public SpinStatusType getSpinStatus() {
        return mSpinStatus;
    }

    public boolean hasSpinStatus() {
        return null != mSpinStatus;
    }

    public void setSpinStatus(SpinStatusType spinStatus) {
        mSpinStatus = spinStatus;
    }

    public void setSpinLockedWaitingTimeInSeconds(long spinLockedWaitingTimeInSeconds) {
        mSpinLockedWaitingTimeInSeconds = spinLockedWaitingTimeInSeconds;
    }

    public Calendar getPuNominationDate() {
        return mPuNominationDate;
    }

    public boolean hasPuNominationDate() {
        return null != mPuNominationDate;
    }

    public void setPuNominationDate(Calendar puNominationDate) {
        mPuNominationDate = puNominationDate;
    }

    public boolean getIsInVehicle() {
        return null != mIsInVehicle && mIsInVehicle;
    }

    public boolean hasIsInVehicle() {
        return null != mIsInVehicle;
    }

    public void setIsInVehicle(boolean isInVehicle) {
        mIsInVehicle = isInVehicle;
    }

    public boolean getPushToVehicle() {
        return null != mPushToVehicle && mPushToVehicle;
    }

    public boolean hasPushToVehicle() {
        return null != mPushToVehicle;
    }

    public void setPushToVehicle(boolean pushToVehicle) {
        mPushToVehicle = pushToVehicle;
    }

    public boolean getDeletedInBackend() {
        return null != mDeletedInBackend && mDeletedInBackend;
    }

    public boolean hasDeletedInBackend() {
        return null != mDeletedInBackend;
    }

    public void setDeletedInBackend(boolean deletedInBackend) {
        mDeletedInBackend = deletedInBackend;
    }
}
