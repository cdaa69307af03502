package domain.vehicle.v1.parsers;

public class ConfirmLicenseExpiryWarningParser extends domain.vehicle.codec.ModelParser {
}
