package domain.vehicle.v2.parsers.tokenamanagement;

public class ViwiAccessTokenParser extends domain.vehicle.codec.ModelParser {
}
