package domain.vehicle.v2.models.ecucapability;

public enum WireframeCompression {
    compressionNone
}
