package domain.vehicle.v1.serializers;

public class ConfirmLicenseExpiryWarningStatusSerializer extends domain.vehicle.codec.ModelSerializer {
}
