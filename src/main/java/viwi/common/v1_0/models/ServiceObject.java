package viwi.common.v1_0.models;

/**
 * ViWi ServiceObject (JSON model).
 */
public class ServiceObject extends ViwiObject {
    private String mDescription;
    private Integer mPort;
    private String[] mPrivileges;
    private String[] mServiceCategories;
    private String[] mVersions;

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public String[] getPrivileges() {
        return mPrivileges;
    }

    public void setPrivileges(String[] privileges) {
        mPrivileges = privileges;
    }

    public String[] getServiceCategories() {
        return mServiceCategories;
    }

    public void setServiceCategories(String[] serviceCategories) {
        mServiceCategories = serviceCategories;
    }

    public String[] getVersions() {
        return mVersions;
    }

    public void setVersions(String[] versions) {
        mVersions = versions;
    }
}
