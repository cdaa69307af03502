package domain.vehicle.v2.parsers.tokenamanagement;

public class ViwiAccessTokenRequestParser extends domain.vehicle.codec.ModelParser {
}
