package domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob;

import domain.backend.mbb.v1.models.ModelObject;

public abstract class AbstractJob extends ModelObject {
    private Long mId;
    private Long mListId;

    public long getId() {
        return null != mId ? mId : 0L;
    }

    public boolean hasId() {
        return null != mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setListId(long listId) {
        mListId = listId;
    }
}
