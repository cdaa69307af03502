package domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class TmcTables extends ModelObject {
    private List<TmcTable> mTmcTable = new ArrayList<>();

    public List<TmcTable> getTmcTable() {
        return mTmcTable;
    }

    public boolean hasTmcTable() {
        return null != mTmcTable && !mTmcTable.isEmpty();
    }

    public void setTmcTable(List<TmcTable> tmcTable) {
        mTmcTable = tmcTable;
    }
}
