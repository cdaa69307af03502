package domain.javasystem.v1.serializers;

public class AuthdSfsUnsealLargeDataRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
