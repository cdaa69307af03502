package domain.backend.atc.v1_0.models.vehicleinfo;

public class VehicleInfoRequest {
    private String mTid;

    public String getTid() {
        return mTid;
    }
}
