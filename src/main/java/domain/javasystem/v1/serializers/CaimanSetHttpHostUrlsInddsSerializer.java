package domain.javasystem.v1.serializers;

public class CaimanSetHttpHostUrlsInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
