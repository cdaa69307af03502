package mitetec.telephony;

/**
 * Location of the serving cell (not reported by this modem).
 */
public class CellLocation {
}
