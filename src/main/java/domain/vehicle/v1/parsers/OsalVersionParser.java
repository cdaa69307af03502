package domain.vehicle.v1.parsers;

public class OsalVersionParser extends domain.vehicle.codec.ModelParser {
}
