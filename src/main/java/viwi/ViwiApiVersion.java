package viwi;

/**
 * Major and minor number of a ViWi version string such as "1.6.1" or "v0_2_0".
 */
public class ViwiApiVersion {
    private final int mMajor;
    private final int mMinor;

    public ViwiApiVersion(String version) {
        String[] parts = version.replaceAll("^[vV]", "").split("[._]");
        mMajor = Integer.parseInt(parts[0]);
        mMinor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }
}
