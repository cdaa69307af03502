package coreservices.configuration;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.PrivacyGroupType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A privacy group of the service list; its name is the name of the backend privacy group type.
 */
public final class PrivacyGroup {
    public static final List<PrivacyGroup> ALL_GROUPS;

    static {
        List<PrivacyGroup> groups = new ArrayList<>();
        for (PrivacyGroupType type : PrivacyGroupType.values()) {
            groups.add(new PrivacyGroup(type.toString()));
        }
        ALL_GROUPS = Collections.unmodifiableList(groups);
    }

    private final String mName;

    private PrivacyGroup(String name) {
        mName = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrivacyGroup && mName.equals(((PrivacyGroup) o).mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
