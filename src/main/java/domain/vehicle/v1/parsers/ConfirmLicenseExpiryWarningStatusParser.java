package domain.vehicle.v1.parsers;

public class ConfirmLicenseExpiryWarningStatusParser extends domain.vehicle.codec.ModelParser {
}
