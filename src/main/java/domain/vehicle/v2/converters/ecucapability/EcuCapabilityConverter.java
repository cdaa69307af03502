package domain.vehicle.v2.converters.ecucapability;

import domain.vehicle.v2.models.ecucapability.EcuCapability;

import viwi.capabilitiesmanagement.v2_0_0.models.EcuCapabilityObject;
import viwi.capabilitiesmanagement.v2_0_0.models.SupportedWireframeCompressionTypes;
import viwi.common.v1_0.models.ViwiObject;

/**
 * Maps the capabilities of this ECU to the ViWi ECU capability; the host name is its name.
 */
public class EcuCapabilityConverter {

    public ViwiObject convertFromPubSubModel(EcuCapability capability) {
        if (capability == null) {
            return null;
        }
        EcuCapabilityObject object = new EcuCapabilityObject();
        object.setName(capability.getHostName());
        object.setPartNumber(capability.getPartNumber());
        object.setSoftwareVersion(capability.getSoftwareVersion());
        if (capability.getWireframeCompression() != null) {
            SupportedWireframeCompressionTypes types = new SupportedWireframeCompressionTypes();
            types.put(capability.getWireframeCompression().name(), Boolean.TRUE);
            object.setSupportedWireframeCompressionTypes(types);
        }
        return object;
    }
}
