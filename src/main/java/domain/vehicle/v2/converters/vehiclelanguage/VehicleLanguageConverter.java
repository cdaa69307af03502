package domain.vehicle.v2.converters.vehiclelanguage;

import domain.vehicle.v2.models.vehiclelanguage.LanguageInfo;
import domain.vehicle.v2.models.vehiclelanguage.VehicleLanguage;

import java.util.Map;

import viwi.vehiclelanguage.v0_1_0.models.StateObject;

/**
 * Maps the ViWi vehicle language state: its property mainLanguage, an object holding the
 * language index, becomes the main language.
 */
public class VehicleLanguageConverter {

    public VehicleLanguage convertFromViwiModel(StateObject state) {
        LanguageInfo mainLanguage = null;
        Object language = (state != null) ? state.getOtherProperties().get("mainLanguage") : null;
        if (language instanceof Map) {
            Object index = ((Map<?, ?>) language).get("index");
            if (index instanceof Number) {
                mainLanguage = new LanguageInfo(((Number) index).shortValue());
            }
        }
        return new VehicleLanguage(mainLanguage);
    }
}
