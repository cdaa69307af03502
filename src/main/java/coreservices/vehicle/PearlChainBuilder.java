/*
 * Keeps a short history of the vehicle's notable positions and republishes it whenever the current
 * location or speed changes enough. Location and speed updates arrive through onMessage. They are
 * forwarded onto this thread's handler and merged into mCurrentState by handlePearlChainMessage.
 * shouldUpdateChain compares that state with the newest stored entry using thresholds read from
 * preferences. When any check fires, insert copies the state into a four-slot ring and
 * publishChain sends all four locations, newest first, to VehicleManagerService. start(channel)
 * must run before onMessage, because messages that arrive while mHandler is still null are
 * dropped.
 */
package coreservices.vehicle;

import coreservices.pubsub.PubSubId;

import domain.vehicle.v1.models.GeoCoordinate;
import domain.vehicle.v1.models.Location;
import domain.vehicle.v1.models.PearlChain;
import domain.vehicle.v1.models.StatefulUInt16;

import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.HandlerThread;
import mitetec.os.Message;
import mitetec.util.Log;

public class PearlChainBuilder extends HandlerThread {

    private final static String LOG_TAG = PearlChainBuilder.class.getSimpleName();
    private static final String CONFIG_PREFS_NAME = "PearlChain";
    /**
     * Coordinates arrive as integers in millionths of a degree, so dividing by this factor gives
     * degrees, e.g. 48123456 becomes 48.123456.
     */
    private static final long GEO_FACTOR_INT = 1000000L;
    /**
     * Size of the ring and of every published chain; publishChain's location array of four has to
     * match it.
     */
    private static final int CHAIN_SIZE = 4;

    /**
     * One snapshot of location and speed; either field stays null until its first update has
     * arrived.
     */
    class PearlChainItem {
        Location location;
        StatefulUInt16 speed;

        @Override
        public String toString() {
            String l = "";
            if (location != null) {
                l += location.getGeoCoordinate().getLatitude().getValue() / (double) GEO_FACTOR_INT;
                l += " ";
                l += location.getGeoCoordinate().getLongitude().getValue() / (double) GEO_FACTOR_INT;
                l += " ";
                l += location.getGeoCoordinate().getAltitude().getValue();
                l += "m ";
                l += location.getHeading().getValue();
                l += " ";
                // The timestamp is in milliseconds and is printed as whole seconds, a dot and the
                // remainder, e.g. 12345 gives "12.345s".
                l += (location.getTimestamp() / 1000) + "." + (location.getTimestamp() % 1000);
                l += "s";
            }
            else {
                l = "(null)";
            }
            String s = speed != null ? Integer.toString(speed.getValue()) : "(null)";
            return "location: " + l + ", speed: " + s;
        }
    }

    private final VehicleManagerService mVehicleManagerService;
    /**
     * Accumulates the latest location and speed. insert copies its fields, so later updates here
     * do not alter stored pearls.
     */
    private final PearlChainItem mCurrentState = new PearlChainItem();
    private final PearlChainItem[] mChain = new PearlChainItem[CHAIN_SIZE];
    /**
     * Index of the newest pearl in mChain, or -1 before the first insert. Each later insert moves
     * it one slot backwards, wrapping around.
     */
    private int mStartIndex = -1;

    /**
     * A negative value in any of these thresholds switches off the test that reads it.
     */
    private final int mSpeedThreshold;
    private final float mDistanceThreshold;
    private final long mTimeThreshold;
    private final int mHeadingThreshold;
    private final int mAltitudeThreshold;
    private final float mPositionJitter;

    private boolean mDebug = false;

    private Handler mHandler;
    private String mChannel;

    private static final int MSG_HANDLE_MESSAGE = 1;

    public PearlChainBuilder(VehicleManagerService vehicleManagerService) {
        super(LOG_TAG);

        mVehicleManagerService = vehicleManagerService;

        // When a key is absent the defaults apply: speed 50, distance 1000 metres, time 30000 ms,
        // heading 45 degrees, altitude 25 and jitter 100 metres.
        SharedPreferences prefs = mVehicleManagerService.getSharedPreferences(CONFIG_PREFS_NAME, 0);
        mDebug = prefs.getBoolean("debug", mDebug);

        mSpeedThreshold = prefs.getInt("speedThreshold", 50);
        mDistanceThreshold = prefs.getFloat("distanceThreshold", 1000);
        mTimeThreshold = prefs.getLong("timeThreshold", 30 * 1000);
        mHeadingThreshold = prefs.getInt("headingThreshold", 45);
        mAltitudeThreshold = prefs.getInt("altitudeThreshold", 25);
        mPositionJitter = prefs.getFloat("positionJitter", 100);
    }

    /**
     * Stores the channel used for publishing, starts the thread and binds the handler to its
     * looper, so handleMessage and everything it calls runs on this thread.
     */
    public void start(String channel) {
        mChannel = channel;
        super.start();

        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_HANDLE_MESSAGE: {
                        String id = message.getData().getString("id");
                        Object msgObj = message.getData().getObject("message");
                        // A message with a missing id or payload is only logged and never touches
                        // the chain.
                        if (null != id && null != msgObj) {
                            handlePearlChainMessage(id, msgObj);
                        }
                        else {
                            Log.d(LOG_TAG, "MessageObject or Id is NULL. MessageObject: "+msgObj+" Id: "+id);
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * Callable from any thread: the id and payload are packed into a Bundle and handled later on
     * this thread.
     */
    public void onMessage(String channel, String id, Object message) {
        if (null != mHandler) {
            Message msg = mHandler.obtainMessage(MSG_HANDLE_MESSAGE);
            Bundle data = new Bundle();
            data.putString("id", id);
            data.putObject("message", (Object)message);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /**
     * Ids other than location and speed return before any check, so only these two topics can grow
     * the chain.
     */
    private void handlePearlChainMessage(String id, Object message) {
        if (id.equals(PubSubId.Vehicle.LOCATION.toString())) {
            mCurrentState.location = (Location) message;
        }
        else if (id.equals(PubSubId.Vehicle.SPEED.toString())) {
            mCurrentState.speed = (StatefulUInt16) message;
        }
        else {
            return;
        }

        if (mDebug) {
            Log.d(LOG_TAG, "Updating: " + mCurrentState);
        }

        if (shouldUpdateChain()) {
            if (mDebug) {
                Log.d(LOG_TAG, "Adding " + mCurrentState);
            }
            insert(mCurrentState);
        }
    }

    /* State checks */

    private boolean shouldUpdateChain() {
        // The null tests come first and fire when the chain is empty or a value has just appeared.
        // Because of short-circuiting, each check method is reached only when last holds the value
        // it reads, or when now lacks it and the method returns early. Checks run in order, and
        // the first true one decides.
        return (last() == null
                || last().location == null && mCurrentState.location != null
                || last().speed == null && mCurrentState.speed != null
                || checkSpeed(last(), mCurrentState)
                || checkHeading(last(), mCurrentState)
                || checkAltitude(last(), mCurrentState)
                || checkTime(last(), mCurrentState)
                || checkDistance(last(), mCurrentState)
        );
    }

    private boolean checkDistance(PearlChainItem last, PearlChainItem now) {
        if (mDistanceThreshold < 0 || now.location == null) {
            return false;
        }

        // A coordinate counts as usable only when both longitude and latitude carry state 0.
        boolean lastValid = last.location.getGeoCoordinate().getLongitude().getState() == 0 &&
                last.location.getGeoCoordinate().getLatitude().getState() == 0;
        boolean nowValid = now.location.getGeoCoordinate().getLongitude().getState() == 0 &&
                now.location.getGeoCoordinate().getLatitude().getState() == 0;

        if (!nowValid) {
            return false;
        }
        // Going from an unusable to a usable position is always recorded, whatever the distance.
        if (!lastValid) {
            return true;
        }

        double distance = distance(last.location.getGeoCoordinate(),
                                   now.location.getGeoCoordinate());
        return distance >= mDistanceThreshold;
    }

    private boolean checkTime(PearlChainItem last, PearlChainItem now) {
        if (mTimeThreshold < 0 || now.location == null) {
            return false;
        }

        // Milliseconds elapsed since the newest pearl; below mTimeThreshold (default 30000) no
        // pearl is added on time alone.
        long time = now.location.getTimestamp() - last.location.getTimestamp();
        if (time < mTimeThreshold) {
            return false;
        }

        boolean lastValid = last.location.getGeoCoordinate().getLongitude().getState() == 0 &&
                last.location.getGeoCoordinate().getLatitude().getState() == 0;
        boolean nowValid = now.location.getGeoCoordinate().getLongitude().getState() == 0 &&
                now.location.getGeoCoordinate().getLatitude().getState() == 0;

        // Once enough time has passed, a pearl is added if the jitter test is off or either
        // position is unusable. Otherwise the vehicle must have moved more than mPositionJitter
        // metres, so with defaults a parked car adds no pearl every 30 seconds.
        if (mPositionJitter < 0 || !lastValid || !nowValid) {
            return true;
        }

        return distance(last.location.getGeoCoordinate(), now.location.getGeoCoordinate()) > mPositionJitter;
    }

    private boolean checkSpeed(PearlChainItem last, PearlChainItem now) {
        // A current speed whose state is not 0 never triggers an update.
        if (mSpeedThreshold < 0 || now.speed == null || now.speed.getState() != 0) {
            return false;
        }

        // A speed that has just become valid is recorded at once.
        if (last.speed.getState() != 0 && now.speed.getState() == 0) {
            return true;
        }

        // Example with the default 50: going from 30 to 85 gives 55 and triggers, while 30 to 70
        // gives 40 and does not.
        float speed = now.speed.getValue() - last.speed.getValue();
        return Math.abs(speed) >= mSpeedThreshold;
    }

    private boolean checkHeading(PearlChainItem last, PearlChainItem now) {
        if (mHeadingThreshold < 0 || now.location == null || now.location.getHeading().getState() != 0) {
            return false;
        }

        if (last.location.getHeading().getState() != 0 && now.location.getHeading().getState() == 0) {
            return true;
        }

        // The raw difference is folded into -180..180 so that a turn across north counts as small:
        // 10 minus 350 is -340, which becomes 20.
        int heading = now.location.getHeading().getValue() - last.location.getHeading().getValue();

        if (heading > 180)
            heading = -360 + heading;    // 350 => -10
        else if (heading < -180)
            heading = 360 + heading;    // -350 => 10

        return Math.abs(heading) >= mHeadingThreshold;
    }

    private boolean checkAltitude(PearlChainItem last, PearlChainItem now) {
        if (mAltitudeThreshold < 0 || now.location == null
                || now.location.getGeoCoordinate().getAltitude().getState() != 0) {
            return false;
        }

        if (last.location.getGeoCoordinate().getAltitude().getState() != 0
                && now.location.getGeoCoordinate().getAltitude().getState() == 0) {
            return true;
        }

        // Change in the altitude value, compared in either direction against mAltitudeThreshold
        // (default 25).
        int altitude = now.location.getGeoCoordinate().getAltitude().getValue()
                - last.location.getGeoCoordinate().getAltitude().getValue();
        return Math.abs(altitude) >= mAltitudeThreshold;
    }

    /*
        Calculate distance between two geocoordinates.
    */

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Uses the spherical law of cosines on degrees recovered from the scaled integers. The central
     * angle in degrees times 60 gives arc minutes, each taken as 1853.16 metres, so the result is
     * in metres and compares directly with the metre thresholds.
     */
    private double distance(GeoCoordinate a, GeoCoordinate b) {
        double lon1 = (a.getLongitude().getValue() / (double)GEO_FACTOR_INT);
        double lat1 = (a.getLatitude().getValue()  / (double)GEO_FACTOR_INT);
        double lon2 = (b.getLongitude().getValue() / (double)GEO_FACTOR_INT);
        double lat2 = (b.getLatitude().getValue()  / (double)GEO_FACTOR_INT);

        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
                + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1853.15966796875;  // arc minutes to metres
        return dist;
    }

    /*
    Touching chain
     */

    private PearlChainItem last() {
        // null tells shouldUpdateChain that nothing has been stored yet.
        if (isEmpty()) {
            return null;

        }
        return mChain[mStartIndex];
    }

    private boolean isEmpty() {
        return mStartIndex < 0;
    }

    /**
     * The first insert fills all four slots with the same snapshot, so a published chain always
     * has four entries, and each later insert overwrites the oldest slot. Example: after the first
     * insert mStartIndex is 3, and the following inserts use 2, 1, 0 and then 3 again.
     */
    private void insert(PearlChainItem item) {
        if (isEmpty()) {
            for (int i = 0; i < CHAIN_SIZE; i++) {
                mChain[i] = new PearlChainItem();
                mChain[i].location = item.location;
                mChain[i].speed = item.speed;
            }
            mStartIndex = CHAIN_SIZE - 1;
        } else {
            // Stepping backwards keeps getPearlChain's forward walk from mStartIndex in
            // newest-to-oldest order.
            mStartIndex = mStartIndex > 0 ? mStartIndex - 1 : CHAIN_SIZE - 1;
            // Fields are copied into the existing slot object instead of storing mCurrentState
            // itself, which keeps the slot independent of later updates.
            mChain[mStartIndex].location = item.location;
            mChain[mStartIndex].speed = item.speed;
        }

        publishChain();

        if (mDebug) {
            logChain();
        }
    }

    /*
    Publish chain
     */

    private void publishChain() {
        if (isEmpty()) {
            return;
        }

        PearlChain chainModel = new PearlChain();
        chainModel.setState((short)0);
        // Filled from getPearlChain, so index 0 holds the newest location and index 3 the oldest;
        // speeds are not part of the published model.
        Location[] locations = new Location[4];
        PearlChainItem[] pchain = getPearlChain();
        for (int i = 0; i < CHAIN_SIZE ; i ++) {
            locations[i] = pchain[i].location;
        }
        chainModel.setValue(locations);
        mVehicleManagerService.publishPearlChain(mChannel, chainModel);
    }

    /*
    Debugging
     */

    private void logChain() {
        PearlChainItem[] output = getPearlChain();
        for (int i = 0; i < output.length; i++) {
            PearlChainItem item = output[i];
            Log.d(LOG_TAG, "[" + i + "] " + item);
        }
    }

    /**
     * Returns the pearls newest first; with mStartIndex 2, for example, the slots come out as 2,
     * 3, 0, 1. An empty chain gives an empty array rather than null.
     */
    public PearlChainItem[] getPearlChain() {
        if (isEmpty()) {
            return new PearlChainItem[]{};
        }
        PearlChainItem[] array = new PearlChainItem[CHAIN_SIZE];
        int i = mStartIndex;
        for (int pos = 0; pos < CHAIN_SIZE; pos++) {
            array[pos] = mChain[i];
            i = (i + 1) % CHAIN_SIZE;
        }
        return array;
    }
}
