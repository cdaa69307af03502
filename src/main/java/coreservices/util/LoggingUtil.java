/*
 * Decides whether a class may write traces that carry position info. On the first call to
 * shouldLog it reads a JSON array of class names from the config directory and a tracing flag from
 * the "LocationManager" preferences. Both are cached in static fields for later calls. A class is
 * refused only when tracing is off and its name is in that list.
 */
package coreservices.util;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import mitetec.app.PreferencesImpl;
import mitetec.content.SharedPreferences;
import mitetec.os.Environment;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

public class LoggingUtil {
    private static final String LOG_TAG = LoggingUtil.class.getSimpleName();

    /**
     * Class names read from the file; null when the file could not be read or parsed, which lets
     * every class log.
     */
    private static List<String> mPosDataModels;

    /**
     * Defaults to true when the preference is absent.
     */
    private static boolean mLocationTracingAllowed;

    /**
     * Set before setup runs, so setup is tried only once even when reading the file fails.
     */
    private static boolean mIsInitialized = false;

    private LoggingUtil() {
    }

    /**
     * Example: with tracing off and the list holding "GpsReader", shouldLog("GpsReader") is false
     * and any other name is true.
     */
    public static boolean shouldLog(String className) {
        if (!mIsInitialized) {
            mIsInitialized = true;
            setup();
        }
        // when mPosDataModels is not null AND it contains the given model
        // the location tracing must be enabled for logging this class's traces
        boolean logAllowed = mLocationTracingAllowed ||
                mPosDataModels == null ||
                !mPosDataModels.contains(className);
        return logAllowed;
    }

    private static void setup() {
        File file = new File(Environment.getConfigDirectory(), "PositionInfoLogModels.json");
        try (Reader reader = new FileReader(file)) {
            mPosDataModels = new ArrayList<>();
            // A top-level value that is not an array throws ClassCastException, which is caught
            // below and leaves the list null; array elements that are not strings are skipped.
            Object[] tmp = (Object[]) JSON.parse(reader);
            for (Object pubsubId : tmp) {
                if (pubsubId instanceof String) {
                    mPosDataModels.add((String) pubsubId);
                }
            }
        } catch (Exception ex) {
            mPosDataModels = null;
            Log.w(LOG_TAG, "Hiding sensitive traces will not work!");
        }

        SharedPreferences pref = PreferencesImpl.getSharedPreference("LocationManager");
        mLocationTracingAllowed = pref.getBoolean("locationTracingAllowed", true);
        Log.d(LOG_TAG, "Initialized with values " +
                "locationTracingAllowed:" + mLocationTracingAllowed +
                " position info logs:" + mPosDataModels);
    }
}
