package domain.backend.mbb.v1.models.vehiclekeymanagementsystem.vkmsdlcresponse;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class VkmsDlcResponseType extends ModelObject {
    private List<Byte> mDownloadContainer = new ArrayList<>();

    public List<Byte> getDownloadContainer() {
        return mDownloadContainer;
    }
}
