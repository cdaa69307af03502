package domain.javasystem.v1.serializers;

public class AuthdSfsSealLargeDataReqdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
