package viwi.backendjobs.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.backendjobs.v1_0.models.JobObject;

public class JobObjectJsonConverter extends ViwiJsonConverter<JobObject> {

    public JobObjectJsonConverter() {
        super(JobObject.class);
    }
}
