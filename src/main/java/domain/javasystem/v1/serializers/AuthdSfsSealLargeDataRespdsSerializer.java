package domain.javasystem.v1.serializers;

public class AuthdSfsSealLargeDataRespdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
