package domain.vehicle.v2.models.maintenance;

import domain.vehicle.v2.models.PubSubMsgModel;

public class MaintenanceDueDistance extends PubSubMsgModel {

    private Double mValue;

    public MaintenanceDueDistance() {
    }

    public MaintenanceDueDistance(Double value) {
        mValue = value;
    }

    public Double getValue() {
        return mValue;
    }
}
