package domain.javasystem.v1.parsers;

public class DiagmgrDatasetCheckInddsParser extends domain.vehicle.codec.ModelParser {
}
