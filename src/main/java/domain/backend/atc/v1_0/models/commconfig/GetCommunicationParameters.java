package domain.backend.atc.v1_0.models.commconfig;

public class GetCommunicationParameters {
}
