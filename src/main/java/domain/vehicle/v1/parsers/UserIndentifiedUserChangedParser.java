package domain.vehicle.v1.parsers;

public class UserIndentifiedUserChangedParser extends domain.vehicle.codec.ModelParser {
}
