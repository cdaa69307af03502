package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf;

public enum PDPTypeType {
    IPv4,
    IPv6,
    IPv4v6
}
