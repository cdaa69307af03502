package viwi.factoryreset.v1_3_0.models;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi ResetObject (JSON model).
 */
public class ResetObject extends ViwiObject {
    private Category mCategory;
    private Boolean mIsFactoryDefault;
    private String mLastReset;

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    public Boolean getIsFactoryDefault() {
        return mIsFactoryDefault;
    }

    public void setIsFactoryDefault(Boolean isFactoryDefault) {
        mIsFactoryDefault = isFactoryDefault;
    }

    public String getLastReset() {
        return mLastReset;
    }

    public void setLastReset(String lastReset) {
        mLastReset = lastReset;
    }
}
