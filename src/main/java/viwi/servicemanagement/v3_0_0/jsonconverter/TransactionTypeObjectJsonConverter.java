package viwi.servicemanagement.v3_0_0.jsonconverter;

import coreservices.util.ViwiJsonConverter;

import viwi.servicemanagement.v3_0_0.models.TransactionTypeObject;

public class TransactionTypeObjectJsonConverter extends ViwiJsonConverter<TransactionTypeObject> {

    public TransactionTypeObjectJsonConverter() {
        super(TransactionTypeObject.class);
    }
}
