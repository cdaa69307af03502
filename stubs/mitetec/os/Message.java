// Stand-in for the platform's mitetec.os.Message: a message carried by a Looper's queue to its Handler.
package mitetec.os;

public final class Message {

    public int what;
    public int arg1;
    public int arg2;
    public Object obj;

    Bundle mData;
    Handler mTarget;
    Runnable mCallback;
    long mWhen;
    Message mNext;

    Message() {
    }

    public Bundle getData() {
        if (mData == null) {
            mData = new Bundle();
        }
        return mData;
    }

    public void setData(Bundle data) {
        mData = data;
    }

    public void sendToTarget() {
        mTarget.sendMessage(this);
    }
}
