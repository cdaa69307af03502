package domain.backend.atc.v1_0.models.power;

public class PowerResponse {
}
