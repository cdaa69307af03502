package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class VkmsType extends ModelObject {
    private Boolean mUpdateOfAsymmetricKeysOnly;

    public boolean getUpdateOfAsymmetricKeysOnly() {
        return null != mUpdateOfAsymmetricKeysOnly && mUpdateOfAsymmetricKeysOnly;
    }

    public boolean hasUpdateOfAsymmetricKeysOnly() {
        return null != mUpdateOfAsymmetricKeysOnly;
    }

    public void setUpdateOfAsymmetricKeysOnly(boolean updateOfAsymmetricKeysOnly) {
        mUpdateOfAsymmetricKeysOnly = updateOfAsymmetricKeysOnly;
    }
}
