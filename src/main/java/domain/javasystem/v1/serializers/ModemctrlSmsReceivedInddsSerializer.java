package domain.javasystem.v1.serializers;

public class ModemctrlSmsReceivedInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
