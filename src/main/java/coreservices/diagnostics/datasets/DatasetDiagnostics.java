package coreservices.diagnostics.datasets;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Describes one field of a diagnostic dataset: its name, its position in the data block
 * (first and last byte), its type, its default value and its valid range.
 */
public class DatasetDiagnostics {

    public enum MethodType {
        BOOLEAN, INT, FLOAT, STRING, LONG
    }

    private final String mFieldname;
    private final int mInitPos;
    private final int mEndPos;
    private final Object mDefault;
    private final MethodType mMethodType;
    /** Integer bounds for INT, the false and true value for BOOLEAN, ByteBuffer bounds for FLOAT. */
    private final Object mMin;
    private final Object mMax;
    private final float mFloatScale;

    public DatasetDiagnostics(String fieldname, int initPos, int endPos, Object defaultValue,
            MethodType methodType, Object min, Object max) {
        this(fieldname, initPos, endPos, defaultValue, methodType, min, max, 1.0f);
    }

    public DatasetDiagnostics(String fieldname, int initPos, int endPos, Object defaultValue,
            MethodType methodType, Object min, Object max, float floatScale) {
        mFieldname = fieldname;
        mInitPos = initPos;
        mEndPos = endPos;
        mDefault = defaultValue;
        mMethodType = methodType;
        mMin = min;
        mMax = max;
        mFloatScale = floatScale;
    }

    public String getmFieldname() {
        return mFieldname;
    }

    public int getmInitPos() {
        return mInitPos;
    }

    public int getmEndPos() {
        return mEndPos;
    }

    public Object getmDefault() {
        return mDefault;
    }

    public MethodType getmMethodType() {
        return mMethodType;
    }

    public float getmFloatScale() {
        return mFloatScale;
    }

    /**
     * @return the value if it lies within the bounds of this field, else the default value
     */
    public int validate(int value) {
        if ((mMin instanceof Number) && (mMax instanceof Number)
                && ((value < ((Number) mMin).intValue()) || (value > ((Number) mMax).intValue()))) {
            return (Integer) mDefault;
        }
        return value;
    }

    /**
     * @return true for the true value, false for the false value, else the default value
     */
    public boolean getValidBoolean(short value) {
        if ((mMax instanceof Number) && (value == ((Number) mMax).shortValue())) {
            return true;
        }
        if ((mMin instanceof Number) && (value == ((Number) mMin).shortValue())) {
            return false;
        }
        return (Boolean) mDefault;
    }

    /**
     * @return whether the bytes (position 0 to limit) lie within the byte bounds of this field,
     *         compared as unsigned big endian numbers
     */
    public boolean isValidByteArray(ByteBuffer value) {
        if (!(mMin instanceof ByteBuffer) || !(mMax instanceof ByteBuffer)) {
            return true;
        }
        BigInteger number = toNumber(value);
        return (number.compareTo(toNumber((ByteBuffer) mMin)) >= 0)
                && (number.compareTo(toNumber((ByteBuffer) mMax)) <= 0);
    }

    private static BigInteger toNumber(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.limit()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buffer.get(i);
        }
        return new BigInteger(1, bytes);
    }
}
