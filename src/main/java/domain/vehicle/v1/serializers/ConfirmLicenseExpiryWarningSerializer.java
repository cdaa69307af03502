package domain.vehicle.v1.serializers;

public class ConfirmLicenseExpiryWarningSerializer extends domain.vehicle.codec.ModelSerializer {
}
