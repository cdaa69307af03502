package coreservices.diagnostics.codingvalues;

/**
 * Names of the coded platform, brand and country values (null for an unknown value).
 */
public class CodingConstants {
    private static final String[] PLATFORM_NAMES = {"MQB", "MLB", "MEB", "PPE"};
    private static final String[] BRAND_NAMES = {null, "Audi", "VW", "Skoda", "Seat"};
    private static final String[] COUNTRY_NAMES = {null, "EU", "NAR", "CHN"};

    private CodingConstants() {
    }

    public static String getPlatformName(int value) {
        return getName(PLATFORM_NAMES, value);
    }

    public static String getBrandName(int value) {
        return getName(BRAND_NAMES, value);
    }

    public static String getCountryName(int value) {
        return getName(COUNTRY_NAMES, value);
    }

    private static String getName(String[] names, int value) {
        return (value >= 0 && value < names.length) ? names[value] : null;
    }
}
