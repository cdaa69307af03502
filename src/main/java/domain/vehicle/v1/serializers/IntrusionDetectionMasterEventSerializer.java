package domain.vehicle.v1.serializers;

public class IntrusionDetectionMasterEventSerializer extends domain.vehicle.codec.ModelSerializer {
}
