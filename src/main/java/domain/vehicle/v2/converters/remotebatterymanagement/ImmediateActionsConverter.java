package domain.vehicle.v2.converters.remotebatterymanagement;

import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ImmediateActions;

import viwi.chargingmanagement.core.v0_1_0.models.ImmediateActionObject;
import viwi.chargingmanagement.core.v0_1_0.models.SwitchControlObject;
import viwi.chargingmanagement.core.v0_1_0.models.ValueControlObject;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * Maps the immediate actions of the ViWi charging management (the value controls time, range and
 * state of charge and the start/stop switch) to the pub/sub model and back.
 */
public class ImmediateActionsConverter {

    public PubSubMsgModel convertFromViwiModel(ImmediateActionObject object) {
        if (object == null) {
            return null;
        }
        SwitchControlObject startStop = data(object.getStartStopCharging());
        return new ImmediateActions(value(object.getImmediateActionTime()), value(object.getImmediateActionRange()),
                value(object.getImmediateActionSoc()), (startStop != null) ? startStop.getSwitchValue() : null,
                (startStop != null) ? startStop.getRestrictionReason() : null);
    }

    public ValueControlObject mapTime(Double minutes) {
        return valueControl(minutes);
    }

    public ValueControlObject mapRange(Double kilometers) {
        return valueControl(kilometers);
    }

    public ValueControlObject mapSoc(Double soc) {
        return valueControl(soc);
    }

    public SwitchControlObject mapStartStopCharging(Boolean startStopCharging, String restrictionReason) {
        if (startStopCharging == null) {
            return null;
        }
        SwitchControlObject control = new SwitchControlObject();
        control.setSwitchValue(startStopCharging);
        control.setRestrictionReason(restrictionReason);
        return control;
    }

    static ValueControlObject valueControl(Double value) {
        if (value == null) {
            return null;
        }
        ValueControlObject control = new ValueControlObject();
        control.setCurrentValue(value);
        return control;
    }

    static <T extends ViwiObject> T data(ViwiReference<T> reference) {
        return (reference != null) ? reference.getData() : null;
    }

    static Double value(ViwiReference<ValueControlObject> reference) {
        ValueControlObject control = data(reference);
        return (control != null) ? control.getCurrentValue() : null;
    }
}
