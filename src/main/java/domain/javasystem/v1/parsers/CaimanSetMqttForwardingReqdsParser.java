package domain.javasystem.v1.parsers;

public class CaimanSetMqttForwardingReqdsParser extends domain.vehicle.codec.ModelParser {
}
