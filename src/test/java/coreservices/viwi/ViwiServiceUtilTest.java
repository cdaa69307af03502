package coreservices.viwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import viwi.privacysetup.v1_6_1.models.PrivacyGroupObject;

public class ViwiServiceUtilTest {

    /** A GET of a resource returns its elements as JSON maps sorted by the one $sortby property. */
    @Test
    public void sortsElementsBySortbyProperty() throws Exception {
        List<Object> elements = new ArrayList<>();
        for (String name : new String[] {"b", "c", "a"}) {
            PrivacyGroupObject group = new PrivacyGroupObject();
            group.setName(name);
            group.setTrackingData(true);
            elements.add(group);
        }

        List<Map<String, Object>> descending = ViwiServiceUtil.convertToSortedJsonMapCollection(elements,
                Collections.singletonMap("$sortby", new String[] {"-name"}));

        assertEquals("c", descending.get(0).get("name"));
        assertEquals("a", descending.get(2).get("name"));
        assertEquals(Boolean.TRUE, descending.get(0).get("trackingData"));
        assertFalse(ViwiServiceUtil.sortParametersValid(
                Collections.singletonMap("$sortby", new String[] {"name,uri"})));
    }
}
