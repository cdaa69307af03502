package domain.javasystem.v1.parsers;

public class CaimanSetMqttForwardingRespdsParser extends domain.vehicle.codec.ModelParser {
}
