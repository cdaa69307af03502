package viwi.servicemanagement.v3_0_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.servicemanagement.v3_0_0.models.TransactionActivationTypeObject;

public class TransactionActivationTypeObjectJsonConverter extends ViwiJsonConverter<TransactionActivationTypeObject> {

    public TransactionActivationTypeObjectJsonConverter() {
        super(TransactionActivationTypeObject.class);
    }
}
