package domain.backend.mbb.v1.models.geofencing.geofencing;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;

public class DeactivateGeoFencing extends AbstractJob {
}
