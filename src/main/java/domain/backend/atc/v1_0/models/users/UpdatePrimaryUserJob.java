package domain.backend.atc.v1_0.models.users;

public class UpdatePrimaryUserJob {
    private String mMbbId;
    private String mSsoId;
    private String mFirstName;
    private String mLastName;
    private String mNickName;
    private String mRole;
    private String mStatus;
    private long mDateOfEnrollment;

    public String getMbbId() {
        return mMbbId;
    }

    public String getSsoId() {
        return mSsoId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getRole() {
        return mRole;
    }

    public String getStatus() {
        return mStatus;
    }

    public long getDateOfEnrollment() {
        return mDateOfEnrollment;
    }
}
