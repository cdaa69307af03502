package coreservices.util;

public class UInt16 {

    /**
     * The minimum value representable by an {@code unsigned integer16}.
     */
    public static final int MIN_VALUE = 0;

    /**
     * The maximum value representable by an {@code unsigned integer16: (2^16) -1}.
     */
    public static final int MAX_VALUE = (1 << 16) - 1;

    /**
     * Holds a sign-extended short in -32768..32767. uint16Value masks it back to 0..65535, so a
     * stored -1 reads as 65535.
     */
    private final int /* unsigned short */ mValue;

    public UInt16(short /* unsigned short */ value) {
        mValue = value;
    }

    public UInt16(int value) {
        // Values outside 0..65535 wrap: 65536 becomes 0 and 70000 becomes 4464.
        mValue = (short)value;
    }

    public UInt16(long value) {
        mValue = (short)value;
    }

    /**
     * Returns the value of this object as an {@code unsigned int16}.
     *
     * @return unsigned integer as 4 bytes
     */
    public int uint16Value() {
        return (int)mValue & 0xFFFF;
    }

    /**
     * Parses the string argument as a signed decimal {@code integer16}.
     * The characters in the string must all be integer16 digits
     * Returns unsigned short.
     *
     * @param string {@code String} containing the {@code integer16} representation to be parsed
     * @return UInt16 value is returned as a {@code unsigned short}
     * @throws NumberFormatException if the string does not contain a parsable {@code integer16}.
     */
    public static UInt16 parseUInt16(String string) throws NumberFormatException {
        // Any int text is accepted and then wrapped to 16 bits, so "-1" parses to 65535. Only text
        // outside the int range throws.
        int intValue = Integer.parseInt(string);
        return new UInt16(intValue);
    }

    /**
     * Converts unsigned int16 to big endian byte array representation.
     *
     * @return big endian byte array representation of UInt16.
     */
    public byte[] toBigEndianByteArray() {
        byte[] array = new byte[2];
        // The arithmetic shift of a negative stored value is harmless because only 8 bits are
        // kept. 0x1234 gives {0x12, 0x34}, and a stored -1 gives {0xff, 0xff}.
        array[0] = (byte)((mValue >> 8) & 0xff);
        array[1] = (byte)(mValue & 0xff);
        return array;
    }

    /**
     * Converts unsigned int16 to little endian byte array representation.
     *
     * @return little endian byte array representation of UInt16.
     */
    public byte[] toLittleEndianByteArray() {
        byte[] array = new byte[2];
        array[0] = (byte)(mValue & 0xff);
        array[1] = (byte)((mValue >> 8) & 0xff);
        return array;
    }

    /**
     * Converts unsigned int16 to big endian byte array representation.
     *
     * @param value unsigned integer16 {@code int}
     * @return big endian byte array representation of int argument.
     */
    public static byte[] toBigEndianByteArray(int value) {
        byte[] array = new byte[2];
        // Only the low 16 bits of value are written, so 0x12345 gives {0x23, 0x45}.
        array[0] = (byte)((value >> 8) & 0xff);
        array[1] = (byte)(value & 0xff);
        return array;
    }

    /**
     * Converts unsigned int16 to little endian byte array representation.
     *
     * @param value unsigned integer16 {@code int}
     * @return little endian byte array representation of int argument.
     */
    public static byte[] toLittleEndianByteArray(int value) {
        byte[] array = new byte[2];
        array[0] = (byte)(value & 0xff);
        array[1] = (byte)((value >> 8) & 0xff);
        return array;
    }

    /**
     * Converts big endian byte array to integer representation of unsigned int16.
     *
     * @param byteArray {@code byte} big endian byte array representation of int16
     * @return int unsigned integer16 represented in int.
     */
    public static int fromBigEndianByteArray(byte[] byteArray) {
        // Needs at least 2 bytes and ignores any extra. {0x12, 0x34} gives 0x1234 (4660). The
        // result is always 0..65535.
        return (((byteArray[0] & 0xff) << 8) | (byteArray[1] & 0xff));
    }

    /**
     * Converts big endian byte array to integer representation of unsigned int16.
     *
     * @param byteArray {@code byte} big endian byte array representation of int16
     * @param fromIndex inclusive starting index from where the bytes should be converted to {@code int}
     * @return int unsigned integer16 represented in int.
     */
    public static int fromBigEndianByteArray(byte[] byteArray, int fromIndex) {
        // Reads fromIndex and fromIndex + 1, so fromIndex + 2 must not exceed the array length.
        return (((byteArray[fromIndex] & 0xff) << 8) | (byteArray[fromIndex + 1] & 0xff));
    }

    /**
     * Converts little endian byte array to integer representation of unsigned int16.
     *
     * @param byteArray {@code byte} little endian byte array representation of int16
     * @return int unsigned integer16 represented in int.
     */
    public static int fromLittleEndianByteArray(byte[] byteArray) {
        // {0x34, 0x12} gives 0x1234.
        return ((byteArray[0] & 0xff) | ((byteArray[1] & 0xff) << 8));
    }

    /**
     * Converts little endian byte array to integer representation of unsigned int16.
     *
     * @param byteArray {@code byte} little endian byte array representation of int16
     * @param fromIndex inclusive starting index from where the bytes should be converted to {@code int}
     * @return int unsigned integer16 represented in int.
     */
    public static int fromLittleEndianByteArray(byte[] byteArray, int fromIndex) {
        return ((byteArray[fromIndex] & 0xff) | ((byteArray[fromIndex + 1] & 0xff) << 8));
    }
}
