package domain.javasystem.v1.serializers;

public class ModemctrlSetMbnCarrierInddsSerializer extends domain.vehicle.codec.ModelSerializer {
}
