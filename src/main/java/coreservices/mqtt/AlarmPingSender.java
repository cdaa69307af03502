/*
 * Sends MQTT keep-alive pings for a Paho client connection by arming a SystemTimer. Paho calls
 * init with its ClientComms first, then start, schedule and stop. Both start and schedule arm the
 * timer with a new PingTask, which asks the comms layer to check for activity. The timer is the
 * only mutable state the methods share: stop destroys it and sets it to null, and start or
 * schedule create a new one when it is missing.
 */
package coreservices.mqtt;

import coreservices.util.SystemTimer;

import mitetec.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

/**
 * {@link MqttPingSender} implementation driven by a {@link SystemTimer}.
 */
public class AlarmPingSender implements MqttPingSender {
    private ClientComms mComms;
    private SystemTimer mTimer;
    /**
     * The constructor appends the connection id, so log lines from several connections can be told
     * apart.
     */
    private String mLogTag = AlarmPingSender.class.getSimpleName();

    /**
     * Creates a new AlarmPingSender.
     *
     * @param connectionId String uniquely identifying this connection
     */
    public AlarmPingSender(String connectionId) {
        mLogTag += " " + connectionId;
    }

    @Override
    public void init(final ClientComms comms) {
        if (comms == null) {
            throw new IllegalArgumentException("ClientComms cannot be null.");
        }

        this.mComms = comms;
    }

    @Override
    public void start() {      
        // A running timer is torn down through stop(), which nulls mTimer, so the next check
        // always builds a fresh timer.
        if (null != mTimer && mTimer.isTimerRunning()) {
            stop();
        }

        if (null == mTimer) {
            mTimer = new SystemTimer();
        }

        if (mTimer == null) {
            throw new IllegalArgumentException("SystemTimer cannot be null.");
        }

        if (mComms != null) {
            long keepAliveTime = mComms.getKeepAlive();
            // SystemTimer.start takes an int, so only a keep-alive inside the positive int range
            // arms the timer; for example, 60000 ms arms it, while 0 or a larger value pings at
            // once on the calling thread.
            if (keepAliveTime>0 && 0x7FFFFFFF > keepAliveTime) {
                mTimer.start((int) keepAliveTime, new PingTask(), false);
                Log.d(mLogTag, "MSG BE MQTT PING TIMER START: " + keepAliveTime + "ms: " + mTimer);
            } else {
                Log.d(mLogTag, "MSG BE MQTT PING START");
                new PingTask().run();
            }
        } else {
            Log.e(mLogTag, "MSG BE MQTT PING START ERROR: mComms is null");
        }
    }

    @Override
    public void stop() {
        if (mTimer != null) {
            Log.d(mLogTag, "MSG BE MQTT PING TIMER STOP and DESTROY: " + mTimer);
            mTimer.stop();
            mTimer.destroy();
            mTimer = null;
        }
    }

    /**
     * Schedule the next ping command.
     * @param delayInMilliseconds the delay to schedule the next ping.
     */
    public void schedule(final long delayInMilliseconds) {
        // If stopping the running timer fails, that timer is destroyed and dropped so a new one is
        // made below; if stop succeeds, the same instance is started again.
        if (null != mTimer && mTimer.isTimerRunning()) {
            if (!mTimer.stop()) {
                mTimer.destroy();
                mTimer = null;
            }
        }

        if (null == mTimer) {
            mTimer = new SystemTimer();
        }

        if (mTimer == null) {
            throw new IllegalArgumentException("SystemTimer cannot be null.");
        }

        // A zero or negative delay skips the timer and pings synchronously.
        if (delayInMilliseconds > 0) {
            mTimer.start((int) delayInMilliseconds, new PingTask(), false);
            Log.d(mLogTag, "MSG BE MQTT PING TIMER SCHEDULED: " + delayInMilliseconds + "ms: " + mTimer);
        } else {
            Log.d(mLogTag, "MSG BE MQTT PING SCHEDULED");
            new PingTask().run();
        }
    }

    private class PingTask implements Runnable {

        /**
         * The ping outcome is only logged; nothing here reschedules or reports the failure
         * further.
         */
        IMqttActionListener pingCallback = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.d(mLogTag, "MSG BE MQTT PING ACK SUCCESS");
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.d(mLogTag, "MSG BE MQTT PING ACK FAILURE");
            }
        };

        @Override
        public void run() {
            Log.d(mLogTag, "MSG BE MQTT PING: " + mTimer);

            // Requires init to have set mComms; the comms layer decides whether a ping is due and
            // reports through pingCallback.
            mComms.checkForActivity(pingCallback);
        }
    }
}
