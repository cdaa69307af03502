package mitetec.telephony;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps mobile country codes (MCC, ITU-T E.212) to ISO 3166 country codes.
 */
public class MccTable {
    private static final Map<Integer, String> sCountries = new HashMap<>();

    static {
        String[] table = {
            "202 gr", "204 nl", "206 be", "208 fr", "212 mc", "213 ad", "214 es", "216 hu", "218 ba", "219 hr",
            "220 rs", "222 it", "225 va", "226 ro", "228 ch", "230 cz", "231 sk", "232 at", "234 gb", "235 gb",
            "238 dk", "240 se", "242 no", "244 fi", "246 lt", "247 lv", "248 ee", "250 ru", "255 ua", "257 by",
            "259 md", "260 pl", "262 de", "266 gi", "268 pt", "270 lu", "272 ie", "274 is", "276 al", "278 mt",
            "280 cy", "282 ge", "283 am", "284 bg", "286 tr", "288 fo", "290 gl", "292 sm", "293 si", "294 mk",
            "295 li", "297 me", "302 ca", "310 us", "311 us", "312 us", "313 us", "316 us", "334 mx", "400 az",
            "401 kz", "404 in", "405 in", "425 il", "440 jp", "441 jp", "450 kr", "452 vn", "454 hk", "455 mo",
            "460 cn", "461 cn", "466 tw", "502 my", "505 au", "510 id", "515 ph", "520 th", "525 sg", "530 nz",
            "602 eg", "655 za", "724 br", "722 ar", "730 cl", "732 co"
        };
        for (String entry : table) {
            sCountries.put(Integer.valueOf(entry.substring(0, 3)), entry.substring(4));
        }
    }

    private MccTable() {
    }

    /**
     * @return the lower case ISO 3166 country code for the MCC, or "" if the MCC is unknown.
     */
    public static String countryCodeForMcc(int mcc) {
        String country = sCountries.get(mcc);
        return (country != null) ? country : "";
    }
}
