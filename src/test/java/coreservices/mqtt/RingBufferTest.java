package coreservices.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RingBufferTest {

    // MbbMqttHandler keeps the last message ids to drop redelivered messages: the oldest id goes first
    @Test
    public void dropsOldestIdWhenFull() {
        RingBuffer<Integer> ids = new RingBuffer<Integer>(2L);
        ids.add(1);
        ids.add(2);
        ids.add(3);
        assertEquals(2, ids.size());
        assertFalse(ids.contains(1));
        assertTrue(ids.contains(2) && ids.contains(3));
    }
}
