package domain.backend.atc.v1_0.models.serviceinit;

public class ServiceInitResponse {
}
