/*
 * Computes a field-by-field delta between two ViwiObject instances and returns a map from
 * ViwiResource to sparse objects that hold only the id and the changed fields. createDifference
 * starts the recursion in calculateDelta, which reflects over the class's declared fields and
 * sends each field to a simple, collection or reference comparison. Reference fields and
 * collections of references never mark the parent as changed. When both sides are complete, their
 * data objects are compared recursively, and any changes land in the shared map under their own
 * resource. The inputs are mutated along the way: missing reference ids, names and uris in the
 * update are filled from the old value, and compared lists are sorted in place.
 */
package coreservices.viwi.client.handler.remoteprofileandtimer;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.common.v1_0.models.ViwiReference;

/**
 * Compares an old and an updated ViwiObject field by field and collects the changed objects, grouped by their
 * resource. Complete references are compared recursively.
 */
public class DifferenceBuilder {
    private static final String LOG_TAG = DifferenceBuilder.class.getSimpleName();

    /**
     * @param old
     *            old object
     * @param update
     *            updated object
     */
    public Map<ViwiResource, Set<ViwiObject>> createDifference(ViwiObject old, ViwiObject update)
            throws IllegalArgumentException, IllegalAccessException, InstantiationException {
        // One map is shared by the whole recursion, so nested changes and top-level changes end up
        // together. It stays empty when the inputs are rejected or when no compared field differs.
        Map<ViwiResource, Set<ViwiObject>> diffs = new HashMap<ViwiResource, Set<ViwiObject>>();
        calculateDelta(old, update, diffs);
        return diffs;
    }

    /**
     * @param old
     *            old object
     * @param update
     *            the updated object
     */
    private void calculateDelta(ViwiObject old, ViwiObject update, Map<ViwiResource, Set<ViwiObject>> diffs)
            throws InstantiationException, IllegalAccessException {
        // Each guard only logs and returns, so bad input adds no entries instead of throwing.
        // Nested references reach these same guards when their data is missing.
        if (old == null || update == null) {
            Log.w(LOG_TAG, "Cannot compare two null values");
            return;
        }
        if (!old.getClass().equals(update.getClass())) {
            Log.w(LOG_TAG, "Incompatible types: " + old.getClass() + " and  " + update.getClass());
            return;
        }
        if (!old.getId().equals(update.getId())) {
            Log.w(LOG_TAG, "Different objects: " + old.getId() + " and  " + update.getId());
            return;
        }
        // The diff starts as a fresh instance that carries only the id, and compareFieldValues
        // writes each changed value into it.
        ViwiObject diff = createSimpleDiff(old);
        // getDeclaredFields covers only the fields declared by the concrete class itself, not
        // inherited ones.
        for (Field field : old.getClass().getDeclaredFields()) {
            if (compareFieldValues(old, update, field, diff, diffs)) {
                // addDiff runs once for each changed field with the same diff object, so two
                // changed fields mean two add calls on the resource's set.
                addDiff(diff, diffs);
            }
        }
    }

    private ViwiObject createSimpleDiff(ViwiObject old) throws InstantiationException, IllegalAccessException {
        // Needs an accessible no-argument constructor; otherwise the reflective exception
        // propagates to the caller of createDifference.
        ViwiObject diff = (ViwiObject)old.getClass().newInstance();
        diff.setId(old.getId());
        return diff;
    }

    private void addDiff(ViwiObject diff, Map<ViwiResource, Set<ViwiObject>> diffs) {
        // Diffs are grouped by the resource mapped to their model class, so nested objects of
        // another type go into a separate set.
        ViwiResource viwiResource = ViwiResource.getViwiResourceForModelClass(diff.getClass());
        Set<ViwiObject> objectsOfResource = diffs.get(viwiResource);
        if (objectsOfResource == null) {
            objectsOfResource = new HashSet<ViwiObject>();
            diffs.put(viwiResource, objectsOfResource);
        }
        objectsOfResource.add(diff);
    }

    /**
     * compareFieldValues method, that compares the individual fields
     * 
     * @param old
     *            old object
     * @param update
     *            updated object
     * @param field
     *            , where the difference is
     */
    private boolean compareFieldValues(Object old, Object update, Field field, ViwiObject diff,
            Map<ViwiResource, Set<ViwiObject>> diffs)
            throws IllegalAccessException, IllegalArgumentException, InstantiationException {
        // Needed so that private model fields can be read and written.
        field.setAccessible(true);
        Object oldValue, updateValue;
        oldValue = field.get(old);
        updateValue = field.get(update);
        // A null in the update means the field was not supplied, so it counts as unchanged even
        // when the old value is set.
        if (updateValue == null) {
            return false;
        }
        // An old null with a set update always counts as a change. The value is copied whole,
        // without type dispatch, so a newly set reference or collection goes into the diff
        // unchanged.
        if (nullCrossCheck(oldValue, updateValue)) {
            logFoundDiff(diff, field, oldValue, updateValue);
            field.set(diff, updateValue);
            return true;
        } else if (field.getType().equals(ViwiReference.class)) {
            return compareReferenceFieldValue(oldValue, updateValue, diffs);
        } else if (Collection.class.isAssignableFrom(field.getType())) {
            return compareCollectionField(oldValue, updateValue, field, diff, diffs);
        }
        return compareSimpleFieldValue(oldValue, updateValue, field, diff);
    }

    /**
     * @param oldValue
     *            , the old value
     * @param updateValue
     *            , the updated value
     * @param field
     *            , where the difference between the field is
     */
    private boolean compareCollectionField(Object oldValue, Object updateValue, Field field, ViwiObject diff,
            Map<ViwiResource, Set<ViwiObject>> diffs)
            throws IllegalAccessException, IllegalArgumentException, InstantiationException {
        if ((oldValue instanceof Collection) && (updateValue instanceof Collection)) {
            Collection oldCollectionValue = (Collection)oldValue;
            Collection updateCollectionValue = (Collection)updateValue;
            // Both values are non-null here, because an old null was handled above.
            if (oldCollectionValue.isEmpty() && updateCollectionValue.isEmpty()) {
                return false;
            }
            // At least one collection is non-empty at this point, so getCollectionParameterType
            // has an element to inspect.
            Class parameterType = getCollectionParameterType(oldCollectionValue, updateCollectionValue);
            if (parameterType.equals(ViwiReference.class)) {
                compareReferenceCollection(oldCollectionValue, updateCollectionValue, diffs);
                return false;
            }
            return compareSimpleCollectionField(field, diff, oldCollectionValue, updateCollectionValue);
        }
        return false;
    }

    private Class getCollectionParameterType(Collection old, Collection update) {
        // The first element's runtime class stands for the whole collection. For example, a list
        // starting with an Integer is compared as plain values.
        if (!old.isEmpty()) {
            return old.iterator().next().getClass();
        }
        return update.iterator().next().getClass();
    }

    private void compareReferenceCollection(Collection base, Collection other,
            Map<ViwiResource, Set<ViwiObject>> diffs) throws IllegalAccessException, InstantiationException {
        // A size mismatch is only logged; the elements are still matched by id.
        if (collectionsSizeNotMatch(base, other)) {
            Log.w(LOG_TAG, "Collections sizes do not match");
        }
        // Only elements of the old collection are looked up, so an element present only in the
        // update is never visited.
        for (Object baseObject : base) {
            if (baseObject instanceof ViwiReference) {
                ViwiReference baseRef = (ViwiReference)baseObject;
                findMatchingAndCompare(baseRef, other, diffs);
            }
        }
    }

    private void findMatchingAndCompare(ViwiReference baseRef, Collection other,
            Map<ViwiResource, Set<ViwiObject>> diffs) throws InstantiationException, IllegalAccessException {
        for (Object otherElement : other) {
            if (otherElement instanceof ViwiReference) {
                ViwiReference otherRef = (ViwiReference)otherElement;
                // The first element with an equal id ends the search in every case. If both are
                // complete it recurses into the data; if one or both are incomplete it logs.
                if (baseRef.getId().equals(otherRef.getId())) {
                    if (referencesComplete(baseRef, otherRef)) {
                        calculateDelta(baseRef.getData(), otherRef.getData(), diffs);
                        return;
                    } else if (referencessCrossInCompleteCheck(baseRef, otherRef)
                            || referencesNotComplete(baseRef, otherRef)) {
                        Log.w(LOG_TAG, "ReferencesIncomplete::" + baseRef);
                        return;
                    }
                }
            }
        }
        // Reached only when no element of the other collection has a matching id.
        Log.w(LOG_TAG, "Existing Object " + baseRef + " not found in update");
    }

    private boolean compareSimpleCollectionField(Field field, ViwiObject diff, Collection oldValue,
            Collection updateValue) throws IllegalAccessException {
        // A size change replaces the whole collection in the diff. No per-element delta is built
        // and nothing is logged.
        if (collectionsSizeNotMatch(oldValue, updateValue)) {
            field.set(diff, updateValue);
            return true;
        }
        if ((oldValue instanceof List) && (updateValue instanceof List)) {
            // Sorting makes the comparison ignore order, but it reorders both lists in place and
            // needs mutually comparable elements. Example: old [3, 1] and update [1, 3] both
            // become [1, 3] and count as equal, while an update of [1, 4] is written to the diff.
            Collections.sort((List)oldValue);
            Collections.sort((List)updateValue);
            if (!oldValue.equals(updateValue)) {
                field.set(diff, updateValue);
                return true;
            }
        }
        // Equal-size collections that are not both lists are never compared element by element and
        // count as unchanged.
        return false;
    }

    private boolean compareReferenceFieldValue(Object oldValue, Object updateValue,
            Map<ViwiResource, Set<ViwiObject>> diffs) throws IllegalAccessException, InstantiationException {
        ViwiReference oldRefValue = (ViwiReference)oldValue;
        ViwiReference updateRefValue = (ViwiReference)updateValue;
        // The update is filled before the completeness checks, so a later comparison sees the
        // inherited id, name and uri.
        assignIdsNamesUris(oldRefValue, updateRefValue);
        if (referencessCrossInCompleteCheck(oldRefValue, updateRefValue)
                || referencesNotComplete(oldRefValue, updateRefValue)) {
            Log.w(LOG_TAG, "ReferencesIncomplete::" + oldRefValue);
        }
        // Recursion happens only when both sides are complete. Either way the parent field reports
        // no change.
        if (referencesComplete(oldRefValue, updateRefValue)) {
            calculateDelta(oldRefValue.getData(), updateRefValue.getData(), diffs);
        }
        return false;
    }

    /**
     * Copies id, name and uri from the old reference (and into its data) where the update lacks them.
     */
    private void assignIdsNamesUris(ViwiReference oldRefValue, ViwiReference updateRefValue) {
        // The data object is filled only inside the branch where the reference itself lacked the
        // value. A reference with its own id but data without one therefore leaves the data
        // untouched.
        if (updateRefValue.getId() == null && oldRefValue.getId() != null) {
            updateRefValue.setId(oldRefValue.getId());
            if (updateRefValue.getData() != null && updateRefValue.getData().getId() == null) {
                updateRefValue.getData().setId(oldRefValue.getId());
            }
        }
        if (updateRefValue.getName() == null && oldRefValue.getName() != null) {
            updateRefValue.setName(oldRefValue.getName());
            if (updateRefValue.getData() != null && updateRefValue.getData().getName() == null) {
                updateRefValue.getData().setName(oldRefValue.getName());
            }
        }
        if (updateRefValue.getUri() == null && oldRefValue.getUri() != null) {
            updateRefValue.setUri(oldRefValue.getUri());
            if (updateRefValue.getData() != null && updateRefValue.getData().getUri() == null) {
                updateRefValue.getData().setUri(oldRefValue.getUri());
            }
        }
    }

    private boolean compareSimpleFieldValue(Object oldValue, Object updateValue, Field field, ViwiObject diff)
            throws IllegalAccessException {
        // Reached from compareFieldValues with both values non-null, so this reduces to an equals
        // check. For example, 5 against 5 gives no diff, while 5 against 6 copies 6 into the diff.
        if (nullCrossCheck(oldValue, updateValue)
                || (valuesNotNull(oldValue, updateValue) && !oldValue.equals(updateValue))) {
            logFoundDiff(diff, field, oldValue, updateValue);
            field.set(diff, updateValue);
            return true;
        }
        return false;
    }

    private boolean valuesNotNull(Object oldValue, Object updateValue) {
        return oldValue != null && updateValue != null;
    }

    /**
     * Works in one direction only: a value that goes from set to null is not reported by this
     * check.
     */
    private boolean nullCrossCheck(Object oldValue, Object updateValue) {
        return oldValue == null && updateValue != null;
    }

    /**
     * True when exactly one of the two references is complete.
     */
    private boolean referencessCrossInCompleteCheck(ViwiReference oldRefValue, ViwiReference updateRefValue) {
        return (oldRefValue.isComplete() && !updateRefValue.isComplete())
                || (!oldRefValue.isComplete() && updateRefValue.isComplete());
    }

    private boolean referencesNotComplete(ViwiReference oldRefValue, ViwiReference updateRefValue) {
        return !oldRefValue.isComplete() && !updateRefValue.isComplete();
    }

    private boolean referencesComplete(ViwiReference baseRef, ViwiReference otherRef) {
        return baseRef.isComplete() && otherRef.isComplete();
    }

    private boolean collectionsSizeNotMatch(Collection oldCollectionValue, Collection updateCollectionValue) {
        boolean doSizeNotMatch = false;
        // When either side is null, the sizes count as matching, so callers take the same-size
        // path.
        if (oldCollectionValue != null && updateCollectionValue != null) {
            doSizeNotMatch = oldCollectionValue.size() != updateCollectionValue.size();
        } else {
            Log.d(LOG_TAG, "Cannot compare collection size! Old : " + oldCollectionValue + " New : "
                    + updateCollectionValue);
        }
        return doSizeNotMatch;
    }

    private void logFoundDiff(ViwiObject diff, Field field, Object oldValue, Object updateValue) {
        Log.d(LOG_TAG, "DIFF FOUND in object: " +  diff.getClass().getSimpleName() + " ID: :" + diff.getId() + ": Old:" + field.getName()
                + " : " + oldValue + " ---- New:" + field.getName() + " : " + updateValue);
    }
}
