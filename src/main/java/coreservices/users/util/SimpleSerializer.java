/*
 * Builds one string out of length-prefixed fields and reads them back with a moving cursor. Each
 * value is written as a four-digit, zero-padded decimal length followed by its text: numbers and
 * booleans use their text form, a null string becomes a marker token, and an array becomes a count
 * followed by each element as a string. The getNext methods read from mReadPos and move it past
 * each field, so values must be read in the same order and with the same types they were written.
 */
package coreservices.users.util;

/**
 * Serializes Strings and Ints to a String
 *
 */
public class SimpleSerializer
{
    /**
     * Holds every field written so far; writers only append, and readers take slices of it without
     * changing it.
     */
    private String mSerializedString = "";
    /**
     * Start index of the next unread field; only the getNext methods move it forward.
     */
    private int mReadPos = 0; // counts how long the serialized has been read so far

    /**
     * Written in place of a null string, and turned back into null by getNextString.
     */
    private final String NULL_STRING = "#NULL#";

    public SimpleSerializer()
    {
    }

    /**
     * A null input leaves an empty buffer, so the first read fails with NoSuchFieldException.
     */
    public SimpleSerializer(String serializedString)
    {
        if (null != serializedString)
            mSerializedString = serializedString;
    }

    /**
     * For example, addString("abc") appends "0003abc" and addString(null) appends "0006#NULL#".
     */
    public SimpleSerializer addString(String string)
    {
        if (null != string)
        {
            // The integer indicates the length of the following String
            mSerializedString += String.format("%04d", string.length()) + string;
        }
        else
        {
            mSerializedString += String.format("%04d", NULL_STRING.length()) + NULL_STRING;
        }

        return this;
    }

    /**
     * The count is written as an int field, for example "00013" for three elements. A null array
     * is written as count 0, so it reads back as an empty array.
     */
    public SimpleSerializer addArray(Object[] array)
    {
        if (null != array)
        {
            int l = array.length;
            addInt(l);

            for (Object o : array)
            {
                // Null elements become the marker, so they read back as null from
                // getNextStringArray.
                addString((null != o) ? o.toString() : NULL_STRING);
            }
        }
        else
        {
            addInt(0);
        }

        return this;
    }

    public SimpleSerializer addBool(boolean bool)
    {
        return addString(String.valueOf(bool));
    }

    public SimpleSerializer addInt(int integer)
    {
        // For example, addInt(42) appends "000242"; addBool(true) appends "0004true".
        return addString(String.valueOf(integer));
    }

    public SimpleSerializer addLong(long l)
    {
        return addString(String.valueOf(l));
    }


    /**
     * Boolean.parseBoolean yields false for any text other than "true" in any case, so a value
     * field never fails to parse here.
     */
    public boolean getNextBool() throws NoSuchFieldException
    {
        try
        {
            int pos = mReadPos;
            int lenght = Integer.parseInt(mSerializedString.substring(pos, pos + 4));
            // The cursor moves before the value is sliced and parsed, so a bad value field still
            // leaves the cursor past it.
            mReadPos = pos + 4 + lenght;
            return Boolean.parseBoolean(mSerializedString.substring(pos+4,pos + 4 + lenght));
        }
        catch (IndexOutOfBoundsException | NumberFormatException ex)
        {
            // The litening code should notice that the serialized String was incorrect.
            throw new NoSuchFieldException(ex.getMessage());
        }
    }

    /**
     * Reading "000242" takes the first four characters as length 2, the next two as the value 42,
     * and moves the cursor 6 characters on.
     */
    public int getNextInt() throws NoSuchFieldException
    {
        try
        {
            int pos = mReadPos;
            int lenght = Integer.parseInt(mSerializedString.substring(pos, pos + 4));
            mReadPos = pos + 4 + lenght;
            return Integer.parseInt(mSerializedString.substring(pos+4,pos + 4 + lenght));
        }
        catch (IndexOutOfBoundsException | NumberFormatException ex)
        {
            // The litening code should notice that the serialized String was incorrect.
            throw new NoSuchFieldException(ex.getMessage());
        }
    }

    public long getNextLong() throws NoSuchFieldException
    {
        try
        {
            int pos = mReadPos;
            int lenght = Integer.parseInt(mSerializedString.substring(pos, pos + 4));
            mReadPos = pos + 4 + lenght;
            return Long.parseLong(mSerializedString.substring(pos+4,pos + 4 + lenght));
        }
        catch (IndexOutOfBoundsException | NumberFormatException ex)
        {
            // The litening code should notice that the serialized String was incorrect.
            throw new NoSuchFieldException(ex.getMessage());
        }
    }

    /**
     * The field text is compared with the marker, and a match returns null.
     */
    public String getNextString() throws NoSuchFieldException
    {
        try
        {

            int pos = mReadPos;
            int lenght = Integer.parseInt(mSerializedString.substring(pos, pos + 4));
            mReadPos = pos + 4 + lenght;

            if (mSerializedString.substring(pos+4,pos + 4 + lenght).equals(NULL_STRING))
            {
                // If a string with this length is marked, it indicates a 'null' String
                return null;
            }
            else
            {
                return mSerializedString.substring(pos+4,pos + 4 + lenght);
            }
        }
        catch (IndexOutOfBoundsException | NumberFormatException ex)
        {
            // The litening code should notice that the serialized String was incorrect.
            throw new NoSuchFieldException(ex.getMessage());
        }
    }

    /**
     * Expects the layout from addArray: an int count, then that many string fields.
     */
    public String[] getNextStringArray() throws NoSuchFieldException
    {
        int l = getNextInt();

        String[] array = new String[l];

        for (int i=0; i<l; i++)
        {
            array[i] = getNextString();
        }

        return array;
    }

    /**
     * Returns the encoded text, which can be passed to the String constructor to read it back.
     */
    @Override
    public String toString()
    {
        return mSerializedString;
    }
}
