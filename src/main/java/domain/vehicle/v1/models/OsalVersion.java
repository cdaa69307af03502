package domain.vehicle.v1.models;

public class OsalVersion {

    private int mMajor;
    private int mMinor;
    private int mPatch;
    private int mYear;
    private int mWeek;
    private int mBuild;

    public OsalVersion() {
    }

    public OsalVersion(int major, int minor, int patch, int year, int week, int build) {
        mMajor = major;
        mMinor = minor;
        mPatch = patch;
        mYear = year;
        mWeek = week;
        mBuild = build;
    }
}
