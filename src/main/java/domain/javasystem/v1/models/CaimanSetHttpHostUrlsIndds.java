package domain.javasystem.v1.models;

public class CaimanSetHttpHostUrlsIndds {

    private int mCount;
    private CaimanString[] mUrls;

    public CaimanSetHttpHostUrlsIndds() {
    }

    public CaimanSetHttpHostUrlsIndds(int count, CaimanString[] urls) {
        mCount = count;
        mUrls = urls;
    }
}
