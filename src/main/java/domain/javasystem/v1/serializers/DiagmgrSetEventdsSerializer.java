package domain.javasystem.v1.serializers;

public class DiagmgrSetEventdsSerializer extends domain.vehicle.codec.ModelSerializer {
}
