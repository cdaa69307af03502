package domain.vehicle.v2.converters.remotebatterymanagement;

import domain.vehicle.v2.models.PubSubMsgModel;
import domain.vehicle.v2.models.remotebatterycharging.chargingmanagementcore.ImmediateChargingOptions;

import viwi.chargingmanagement.core.v0_1_0.models.ImmediateChargingOptionObject;
import viwi.chargingmanagement.core.v0_1_0.models.SwitchControlObject;
import viwi.chargingmanagement.core.v0_1_0.models.ValueControlObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * Maps the immediate charging options of the ViWi charging management (the switches auto unlock,
 * charge mode and maximum AC current, the value controls target range and target state of charge)
 * to the pub/sub model and back.
 */
public class ImmediateChargingOptionsConverter {

    public PubSubMsgModel convertFromViwiModel(ImmediateChargingOptionObject object) {
        if (object == null) {
            return null;
        }
        return new ImmediateChargingOptions(switchValue(object.getAutounlockAc()),
                switchValue(object.getChargeModeSelection()), switchValue(object.getMaxChargeCurrentAc()),
                ImmediateActionsConverter.value(object.getTargetRange()),
                ImmediateActionsConverter.value(object.getTargetSoc()));
    }

    public SwitchControlObject mapAutoUnlockSettings(Boolean autoUnlockAc) {
        return switchControl(autoUnlockAc);
    }

    public SwitchControlObject mapChargeModeSelection(Boolean chargeModeSelection) {
        return switchControl(chargeModeSelection);
    }

    public SwitchControlObject mapMaxChargeCurrentAc(Boolean maxChargeCurrentAc) {
        return switchControl(maxChargeCurrentAc);
    }

    public ValueControlObject mapTargetRange(Double kilometers) {
        return ImmediateActionsConverter.valueControl(kilometers);
    }

    public ValueControlObject mapTargetSoc(Double soc) {
        return ImmediateActionsConverter.valueControl(soc);
    }

    private static Boolean switchValue(ViwiReference<SwitchControlObject> reference) {
        SwitchControlObject control = ImmediateActionsConverter.data(reference);
        return (control != null) ? control.getSwitchValue() : null;
    }

    private static SwitchControlObject switchControl(Boolean value) {
        if (value == null) {
            return null;
        }
        SwitchControlObject control = new SwitchControlObject();
        control.setSwitchValue(value);
        return control;
    }
}
