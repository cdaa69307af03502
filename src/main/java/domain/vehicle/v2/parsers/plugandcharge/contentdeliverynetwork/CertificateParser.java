package domain.vehicle.v2.parsers.plugandcharge.contentdeliverynetwork;

public class CertificateParser extends domain.vehicle.codec.ModelParser {
}
