package domain.vehicle.v2.models.vehiclelanguage;

public class LanguageInfo {

    private short mIndex;

    public LanguageInfo() {
    }

    public LanguageInfo(short index) {
        mIndex = index;
    }

    public short getIndex() {
        return mIndex;
    }
}
