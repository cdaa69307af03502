package domain.javasystem.v1.serializers;

public class AuthdSfsUnsealLargeDataReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
