package mitetec.telephony;

/**
 * Radio service state of the modem (as reported by modem control).
 */
public class ServiceState {
    private int mState;

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceState && ((ServiceState) o).mState == mState;
    }

    @Override
    public int hashCode() {
        return mState;
    }

    @Override
    public String toString() {
        return "ServiceState{" + mState + '}';
    }
}
