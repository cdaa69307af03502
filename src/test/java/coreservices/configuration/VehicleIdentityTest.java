package coreservices.configuration;

import static org.junit.Assert.assertEquals;

import domain.vehicle.v1.models.VIN;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;

/**
 * The VIN and ECU numbers the vehicle sends reach the configuration manager; its listeners (the
 * provisioning) are told and getConfiguration returns them. Invalid VINs are ignored.
 */
public class VehicleIdentityTest {

    private static IConfigurationManagerIntern sConfiguration;
    private static final BlockingQueue<String> sChanges = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startProgram() throws Exception {
        ProgramRun.start();
        sConfiguration = ProgramRun.await(30000, "configurationService");
        // a listener as the provisioning service registers it
        sConfiguration.addConfigurationListener(new IConfigurationListener() {
            @Override
            public void onConfigurationChanged(String key, String value) {
                sChanges.add(key + "=" + value);
            }
        });
        ProgramRun.until(10000, () -> VehiclePeer.isConnected(true));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProgramRun.stop();
    }

    @Test
    public void vinAndEcuNumbersAreTakenInvalidVinsIgnored() throws Exception {
        VehiclePeer.send("EcuPartNumber", ProgramRun.ecuValue("EcuPartNumber", "5WA035284"));
        VehiclePeer.send("EcuSerialNumber", ProgramRun.ecuValue("EcuSerialNumber", "12345"));
        VehiclePeer.send("VIN", new VIN("WVWZZZ1JZXW000001", 0));

        assertEquals("ecuPartNumber=5WA035284  ", sChanges.poll(10, TimeUnit.SECONDS));
        assertEquals("ecuSerialNumber=00000000000000000012345", sChanges.poll(10, TimeUnit.SECONDS));
        assertEquals("vin=WVWZZZ1JZXW000001", sChanges.poll(10, TimeUnit.SECONDS));
        assertEquals("WVWZZZ1JZXW000001", sConfiguration.getConfiguration("vin"));
        assertEquals("5WA035284  ", sConfiguration.getConfiguration("ecuPartNumber"));

        byte[] ff = new byte[17];
        Arrays.fill(ff, (byte) 0xFF);
        VehiclePeer.send("VIN", new VIN("WVWZZZ1JZXW00002", 0));                         // 16 characters
        VehiclePeer.send("VIN", new VIN(new String(ff, StandardCharsets.ISO_8859_1), 0));  // all 0xFF
        VehiclePeer.send("VIN", new VIN("WVWZZZ1JZXW000003", 1));                        // state not valid
        VehiclePeer.send("VIN", new VIN("WVWZZZ1JZXW-00004", 0));                        // not alphanumeric
        VehiclePeer.send("VIN", new VIN("WVWZZZ1JZXW000005", 0));
        // the messages are handled in order: the next change is the last, valid VIN
        assertEquals("vin=WVWZZZ1JZXW000005", sChanges.poll(10, TimeUnit.SECONDS));
        assertEquals("WVWZZZ1JZXW000005", sConfiguration.getConfiguration("vin"));
    }
}
