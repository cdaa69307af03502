package coreservices.util;

public class UInt8 {

    /**
     * The minimum value representable by an {@code unsigned integer8}.
     */
    public final static int MIN_VALUE = 0;

    /**
     * The maximum value representable by an {@code unsigned integer8}: {@code (2^8) -1}.
     */
    public final static int MAX_VALUE = (1 << 8) - 1;

    /**
     * Raw 8 bits in a signed byte. uint8Value masks them to 0..255, so a stored -1 reads as 255.
     */
    private byte /* unsigned char */ mValue;

    public UInt8(byte value) {
        mValue = value;
    }

    public UInt8(short value) {
        mValue = (byte)value;
    }

    public UInt8(int value) {
        // Wider inputs keep only their low 8 bits: 256 becomes 0 and 300 becomes 44.
        mValue = (byte)value;
    }

    public UInt8(long value) {
        mValue = (byte)value;
    }

    /**
     * Returns the value of this object as an {@code unsigned integer8}.
     *
     * @return unsigned integer as a 2 bytes
     */
    public short uint8Value() {
        int value = (int)mValue;
        return (short)(value & 0xFF);
    }
}
