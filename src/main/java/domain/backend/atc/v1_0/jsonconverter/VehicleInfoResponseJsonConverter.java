package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.vehicleinfo.VehicleInfoResponse;

/**
 * JSON converter of the ATC VehicleInfoResponse.
 */
public class VehicleInfoResponseJsonConverter extends AtcModelJsonConverter {
    public VehicleInfoResponseJsonConverter() {
        super(VehicleInfoResponse.class);
    }
}
