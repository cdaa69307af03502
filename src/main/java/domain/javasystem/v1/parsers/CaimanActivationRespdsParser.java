package domain.javasystem.v1.parsers;

public class CaimanActivationRespdsParser extends domain.vehicle.codec.ModelParser {
}
