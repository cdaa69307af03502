package coreservices.util;

public class UInt32 {

    /**
     * The minimum value representable by an {@code unsigned integer32}.
     */
    public static final long MIN_VALUE = 0L;

    /**
     * The maximum value representable by an {@code unsigned integer32}: {@code (2^32) -1}.
     */
    public static final long MAX_VALUE = (1L << 32) - 1;

    /**
     * Stores the raw 32 bits in a signed int. Values above Integer.MAX_VALUE appear negative here,
     * and uint32Value masks them back, so a stored -1 reads as 4294967295.
     */
    private int /* unsigned int */ mValue;

    public UInt32(short value) {
        // A negative short sign-extends: -1 becomes 0xFFFFFFFF and reads as 4294967295, not 65535.
        mValue = value;
    }

    public UInt32(int value) {
        mValue = value;
    }

    public UInt32(long value) {
        // Keeps the low 32 bits, so 4294967296 (2^32) becomes 0.
        mValue = (int)value;
    }

    /**
     * Returns the value of this object as an {@code unsigned int32}.
     *
     * @return unsigned integer as 8 bytes
     */
    public long uint32Value() {
        return (long)mValue & 0xFFFFFFFFL;
    }

    /**
     * Parses the string argument as a signed decimal {@code integer32}.
     * The characters in the string must all be integer32 digits.
     * Returns unsigned int.
     *
     * @param string {@code String} containing the {@code integer32} representation to be parsed
     * @return UInt32 value is returned as a {@code unsigned int}
     * @throws NumberFormatException if the string does not contain a parsable {@code integer32}.
     */
    public static UInt32 parseUInt32(String string) throws NumberFormatException {
        // Parsed as a long so that text up to 4294967295 is accepted. Larger or negative values
        // wrap to 32 bits, so "-1" gives 4294967295.
        long longValue = Long.parseLong(string);
        return new UInt32(longValue);
    }

    /**
     * Converts unsigned int32 to big endian byte array representation.
     *
     * @return big endian byte array representation of UInt32.
     */
    public byte[] toBigEndianByteArray() {
        byte[] byteArray = new byte[4];
        // 0x12345678 gives {0x12, 0x34, 0x56, 0x78}. A negative stored value shifts in ones, which
        // the mask discards.
        byteArray[0] = (byte)((mValue >> 24) & 0xFF);
        byteArray[1] = (byte)((mValue >> 16) & 0xFF);
        byteArray[2] = (byte)((mValue >> 8) & 0xFF);
        byteArray[3] = (byte)(mValue & 0xFF);
        return byteArray;
    }

    /**
     * Converts unsigned int32 to little endian byte array representation.
     *
     * @return little endian byte array representation of UInt32.
     */
    public byte[] toLittleEndianByteArray() {
        byte[] byteArray = new byte[4];
        byteArray[0] = (byte)(mValue & 0xFF);
        byteArray[1] = (byte)((mValue >> 8) & 0xFF);
        byteArray[2] = (byte)((mValue >> 16) & 0xFF);
        byteArray[3] = (byte)((mValue >> 24) & 0xFF);
        return byteArray;
    }

    /**
     * Converts unsigned int32 to big endian byte array representation.
     *
     * @param value unsigned integer32 {@code long}
     * @return big endian byte array representation of long argument.
     */
    public static byte[] toBigEndianByteArray(long value) {
        byte[] byteArray = new byte[4];
        // Only the low 32 bits of the long are written, so 0x100000001 gives {0, 0, 0, 1}.
        byteArray[0] = (byte)((value >> 24) & 0xFF);
        byteArray[1] = (byte)((value >> 16) & 0xFF);
        byteArray[2] = (byte)((value >> 8) & 0xFF);
        byteArray[3] = (byte)(value & 0xFF);
        return byteArray;
    }

    /**
     * Converts unsigned int32 to little endian byte array representation.
     *
     * @param value unsigned integer32 {@code long}
     * @return little endian byte array representation of long argument.
     */
    public static byte[] toLittleEndianByteArray(long value) {
        byte[] byteArray = new byte[4];
        byteArray[0] = (byte)(value & 0xFF);
        byteArray[1] = (byte)((value >> 8) & 0xFF);
        byteArray[2] = (byte)((value >> 16) & 0xFF);
        byteArray[3] = (byte)((value >> 24) & 0xFF);
        return byteArray;
    }

    /**
     * Converts big endian byte array to long representation of unsigned int32.
     *
     * @param byteArray {@code byte} big endian byte array representation of int32
     * @return long unsigned integer32 represented in long.
     */
    public static long fromBigEndianByteArray(byte[] byteArray) {
        // The first byte is masked with 0xffL so that the 24-bit shift happens in long arithmetic
        // and cannot turn negative. {0xff, 0, 0, 0} gives 4278190080. The other bytes stay below
        // 2^24 and fit in an int.
        return (((byteArray[0] & 0xffL) << 24) | ((byteArray[1] & 0xff) << 16) | ((byteArray[2] & 0xff) << 8) |
                (byteArray[3] & 0xff));
    }

    /**
     * Converts big endian byte array to long representation of unsigned int32.
     *
     * @param byteArray {@code byte} big endian byte array representation of int32
     * @param fromIndex inclusive starting index from where the bytes should be converted to {@code long}
     * @return long unsigned integer32 represented in long.
     */
    public static long fromBigEndianByteArray(byte[] byteArray, int fromIndex) {
        // Reads four bytes from fromIndex, so fromIndex + 4 must not exceed the array length.
        return (((byteArray[fromIndex] & 0xffL) << 24) | ((byteArray[fromIndex + 1] & 0xff) << 16) | ((byteArray[fromIndex + 2] & 0xff) << 8) |
                (byteArray[fromIndex + 3] & 0xff));
    }


    /**
     * Converts little endian byte array to long representation of unsigned int32.
     *
     * @param byteArray {@code byte} little endian byte array representation of int32
     * @return long unsigned integer32 represented in long.
     */
    public static long fromLittleEndianByteArray(byte[] byteArray) {
        // Byte 3 is the most significant, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
        return (((byteArray[3] & 0xffL) << 24) | ((byteArray[2] & 0xff) << 16) | ((byteArray[1] & 0xff) << 8) |
                (byteArray[0] & 0xff));
    }

    /**
     * Converts little endian byte array to long representation of unsigned int32.
     *
     * @param byteArray {@code byte} little endian byte array representation of int32
     * @param fromIndex inclusive starting index from where the bytes should be converted to {@code long}
     * @return long unsigned integer32 represented in long.
     */
    public static long fromLittleEndianByteArray(byte[] byteArray, int fromIndex) {
        return (((byteArray[fromIndex + 3] & 0xffL) << 24) | ((byteArray[fromIndex + 2] & 0xff) << 16) | ((byteArray[fromIndex + 1] & 0xff) << 8) |
                (byteArray[fromIndex] & 0xff));
    }
}
