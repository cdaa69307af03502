package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.vehicleinfo.VehicleInfoRequest;

/**
 * JSON converter of the ATC VehicleInfoRequest.
 */
public class VehicleInfoRequestJsonConverter extends AtcModelJsonConverter {
    public VehicleInfoRequestJsonConverter() {
        super(VehicleInfoRequest.class);
    }
}
