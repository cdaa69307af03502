package mitetec.telephony;

/**
 * Signal strengths of the serving cell (not reported by this modem).
 */
public class SignalStrength {
}
