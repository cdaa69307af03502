package domain.vehicle.v1.parsers;

public class IntrusionDetectionMasterEventParser extends domain.vehicle.codec.ModelParser {
}
