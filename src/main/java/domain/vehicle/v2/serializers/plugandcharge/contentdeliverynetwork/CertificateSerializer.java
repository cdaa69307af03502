package domain.vehicle.v2.serializers.plugandcharge.contentdeliverynetwork;

public class CertificateSerializer extends domain.vehicle.codec.ModelSerializer {
}
