package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement;

public class OperationEntryType extends AbstractOperationEntryType {
}
