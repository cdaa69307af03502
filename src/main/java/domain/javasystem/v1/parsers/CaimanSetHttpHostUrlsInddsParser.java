package domain.javasystem.v1.parsers;

public class CaimanSetHttpHostUrlsInddsParser extends domain.vehicle.codec.ModelParser {
}
