package domain.vehicle.v2.models.maintenance;

import domain.vehicle.v2.models.PubSubMsgModel;

public class MaintenanceDueTime extends PubSubMsgModel {

    private Double mValue;

    public MaintenanceDueTime() {
    }

    public MaintenanceDueTime(Double value) {
        mValue = value;
    }

    public Double getValue() {
        return mValue;
    }
}
