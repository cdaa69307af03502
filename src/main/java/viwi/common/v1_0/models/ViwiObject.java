package viwi.common.v1_0.models;

import coreservices.util.ViwiJsonConverter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of all ViWi elements: id (a UUID), name and uri. JSON properties that a model does not declare are kept
 * as they came, so an element is written back with all its data.
 */
public class ViwiObject {
    private String mId;
    private String mName;
    private String mUri;
    private final Map<String, Object> mOtherProperties = new LinkedHashMap<>();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    /**
     * @return the JSON properties read that the model does not declare, by name
     */
    public Map<String, Object> getOtherProperties() {
        return mOtherProperties;
    }

    /**
     * @return the references to other elements held by this element's properties
     */
    @SuppressWarnings("rawtypes")
    public Set<ViwiReference> getViwiReferences() {
        Set<ViwiReference> references = new LinkedHashSet<>();
        for (Object value : ViwiJsonConverter.getPropertyValues(this).values()) {
            if (value instanceof ViwiReference) {
                references.add((ViwiReference) value);
            } else if (value instanceof Collection) {
                for (Object element : (Collection<?>) value) {
                    if (element instanceof ViwiReference) {
                        references.add((ViwiReference) element);
                    }
                }
            }
        }
        return references;
    }

    /**
     * @return true if the other element has the same class and the same JSON properties
     */
    public boolean contentEquals(ViwiObject other) {
        return other != null && getClass() == other.getClass()
                && ViwiJsonConverter.toJsonValue(this, 0, true).equals(ViwiJsonConverter.toJsonValue(other, 0, true));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ViwiJsonConverter.toJsonValue(this, 0, true);
    }
}
