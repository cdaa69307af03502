package coreservices.diagnostics.codingvalues;

/**
 * The coding of the unit as received from the diagnosis master (one value per entry).
 * <p>
 * Layout: entries 0-7 are the core values brand, country, platform, transmission type,
 * roadside assistance/maintenance scheduling, personalization version, number of slots in active members
 * and BAP RSI; entries 8 and 9 hold the flags, bit 0 first:
 * entry 8: rain/light sensor, predictive route data, driver assistance system data report, information call,
 * active participant ergonomics in vehicle, ignore BAP communication error outsourcing,
 * ignore BAP PSO2 fatal communication error, LCNS configured;
 * entry 9: electric window lift front, electric window lift rear, trunk lid control unit,
 * sliding sunroof control unit, convertible roof control unit.
 * Missing entries read as 0.
 */
public class CodingValues {
    private static final int FLAGS_1 = 8;
    private static final int FLAGS_2 = 9;

    private final short[] mCodings;
    private final Core mCore = new Core();

    public CodingValues(short[] codings) {
        mCodings = (codings != null) ? codings : new short[0];
    }

    /**
     * The core coding values.
     */
    public class Core {
        public short getBrand() {
            return get(0);
        }

        public short getCountry() {
            return get(1);
        }

        public short getPlatform() {
            return get(2);
        }

        public short getTransmission_type() {
            return get(3);
        }

        public short getRoadside_assistance_maintenance_scheduling() {
            return get(4);
        }

        public short getPersonalization_version() {
            return get(5);
        }

        public short getNumber_of_slots_in_active_members() {
            return get(6);
        }

        public short getBAP_RSI() {
            return get(7);
        }
    }

    public Core getCore() {
        return mCore;
    }

    public boolean getRain_light_sensorBoolean() {
        return getBit(FLAGS_1, 0);
    }

    public boolean getPredictive_route_dataBoolean() {
        return getBit(FLAGS_1, 1);
    }

    public boolean getDriver_assistance_system_data_reportBoolean() {
        return getBit(FLAGS_1, 2);
    }

    public boolean getInformation_callBoolean() {
        return getBit(FLAGS_1, 3);
    }

    public boolean getActive_participant_ergonomics_in_vehicleBoolean() {
        return getBit(FLAGS_1, 4);
    }

    public boolean getIgnore_bap_communication_error_outsourcingBoolean() {
        return getBit(FLAGS_1, 5);
    }

    public boolean getIgnore_bap_pso2_fatal_communication_errorBoolean() {
        return getBit(FLAGS_1, 6);
    }

    public boolean getLCNS_configuredBoolean() {
        return getBit(FLAGS_1, 7);
    }

    public boolean getElectric_window_liftFrontBoolean() {
        return getBit(FLAGS_2, 0);
    }

    public boolean getElectric_window_liftRearBoolean() {
        return getBit(FLAGS_2, 1);
    }

    public boolean getTrunk_lid_control_unitBoolean() {
        return getBit(FLAGS_2, 2);
    }

    public boolean getSliding_sunroof_control_unitBoolean() {
        return getBit(FLAGS_2, 3);
    }

    public boolean getConvertible_roof_control_unitBoolean() {
        return getBit(FLAGS_2, 4);
    }

    private short get(int index) {
        return (index < mCodings.length) ? (short) (mCodings[index] & 0xFF) : 0;
    }

    private boolean getBit(int index, int bit) {
        return ((get(index) >> bit) & 1) != 0;
    }
}
