package viwi.factoryreset.v1_3_0.models;

/**
 * ViWi Category; toString() is the JSON value.
 */
public enum Category {
    privacy;
}
