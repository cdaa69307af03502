package domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class Tpeg extends ModelObject {
    private List<App> mApp = new ArrayList<>();
    private String mExternalContent;
    private String mFormat;
    private List<LocRef> mLocRef = new ArrayList<>();
    private String mMaxExtent;
    private MessageSize mMessagesize;
    private String mNavVersion;
    private TmcTables mTmcTables;

    public List<App> getApp() {
        return mApp;
    }

    public boolean hasApp() {
        return null != mApp && !mApp.isEmpty();
    }

    public void setApp(List<App> app) {
        mApp = app;
    }

    public String getExternalContent() {
        return mExternalContent;
    }

    public boolean hasExternalContent() {
        return null != mExternalContent;
    }

    public void setExternalContent(String externalContent) {
        mExternalContent = externalContent;
    }

    public String getFormat() {
        return mFormat;
    }

    public boolean hasFormat() {
        return null != mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public List<LocRef> getLocRef() {
        return mLocRef;
    }

    public boolean hasLocRef() {
        return null != mLocRef && !mLocRef.isEmpty();
    }

    public void setLocRef(List<LocRef> locRef) {
        mLocRef = locRef;
    }

    public String getMaxExtent() {
        return mMaxExtent;
    }

    public boolean hasMaxExtent() {
        return null != mMaxExtent;
    }

    public void setMaxExtent(String maxExtent) {
        mMaxExtent = maxExtent;
    }

    public MessageSize getMessagesize() {
        return mMessagesize;
    }

    public boolean hasMessagesize() {
        return null != mMessagesize;
    }

    public void setMessagesize(MessageSize messagesize) {
        mMessagesize = messagesize;
    }

    public String getNavVersion() {
        return mNavVersion;
    }

    public boolean hasNavVersion() {
        return null != mNavVersion;
    }

    public void setNavVersion(String navVersion) {
        mNavVersion = navVersion;
    }

    public TmcTables getTmcTables() {
        return mTmcTables;
    }

    public boolean hasTmcTables() {
        return null != mTmcTables;
    }

    public void setTmcTables(TmcTables tmcTables) {
        mTmcTables = tmcTables;
    }
}
