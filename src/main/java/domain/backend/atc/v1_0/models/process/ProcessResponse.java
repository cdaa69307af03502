package domain.backend.atc.v1_0.models.process;

public class ProcessResponse {
}
