package domain.backend.atc.v1_0.models.rnp;

public class RnpNotify {
}
