package viwi.backendjobs.v1_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.backendjobs.v1_0.models.JobEntryObject;

public class JobEntryObjectJsonConverter extends ViwiJsonConverter<JobEntryObject> {

    public JobEntryObjectJsonConverter() {
        super(JobEntryObject.class);
    }
}
