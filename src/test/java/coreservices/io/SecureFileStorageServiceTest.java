package coreservices.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coreservices.configuration.ProgramRun;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.peer.Fields;
import standins.peer.SfsResponders;

/**
 * Secure file storage: the program's SecureFileStorageService seals a saved object through the
 * authentication daemon (played by the system peer) and loads it back; without the daemon's answer the load gives
 * nothing after its timeout.
 */
public class SecureFileStorageServiceTest {

    private static ISecureFileStorage sStorage;

    @BeforeClass
    public static void startProgram() throws Exception {
        ProgramRun.start();
        sStorage = ProgramRun.await(30000, "secureFileStorageService");
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test(timeout = 30000)
    public void savedObjectIsSealedAndLoadsBackEqual() throws Exception {
        ArrayList<String> data = new ArrayList<>(Arrays.asList("spin", "4711"));
        VehiclePeer.clear("AUTHD_SFS_SEAL_WITHOUT_REPLAY_PROTECTION_REQ");

        assertTrue(sStorage.saveData(data, "sfsTestKey"));
        Object seal = VehiclePeer.await("AUTHD_SFS_SEAL_WITHOUT_REPLAY_PROTECTION_REQ", 5000);
        assertNotNull(seal);
        assertEquals(Math.abs("sfsTestKey".hashCode()), Fields.getLong(seal, "dataID"));

        assertEquals(data, sStorage.loadData("sfsTestKey", ArrayList.class));
        assertTrue(sStorage.saveDataReplayProtection(data, "sfsTestKey"));
        assertEquals(data, sStorage.loadDataReplayProtection("sfsTestKey", ArrayList.class));
    }

    @Test(timeout = 30000)
    public void loadWithoutAnswerGivesNothingAfterTimeout() throws Exception {
        assertTrue(sStorage.saveData("sealed", "sfsSilentKey"));
        VehiclePeer.respond("AUTHD_SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_REQ", null);
        try {
            long start = System.currentTimeMillis();
            assertNull(sStorage.loadData("sfsSilentKey", String.class));
            assertTrue(System.currentTimeMillis() - start >= 9000);
            assertNotNull(VehiclePeer.await("AUTHD_SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_REQ", 1000));
        } finally {
            SfsResponders.install();
        }
    }
}
