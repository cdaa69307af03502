package domain.backend.atc.v1_0.models.notifyJobs;

public class NotifyJob {
}
