package com.valnetia.roamreaderunifiedapi.constants;

public enum APDUResponseType
{
    /**
     * Each constant carries a numeric code used by getEnumValue. Codes must stay unique, or the
     * first match in declaration order wins.
     */
    Clear(0), RoamEncryption(1), OnGuardEncryption(2);

    private final int code;

    APDUResponseType(int code)
    {
        this.code = code;
    }

    /**
     * Method to convert an enum string to a enum value
     *
     * @param value item to be converted
     * @return the enum converted
     */
    public static APDUResponseType enumOf(String value)
    {
        try
        {
            // valueOf matches the exact constant name, case-sensitively, such as "RoamEncryption".
            return APDUResponseType.valueOf(value);
        }
        catch (Exception e)
        {
            // Both an unknown name and a null argument end here, so callers get null rather than
            // an exception.
            return null;
        }
    }

    /**
     * Returns a enumerate value
     *
     * @param code enum code
     * @return the enum used
     */
    public static APDUResponseType getEnumValue(int code)
    {
        for (APDUResponseType responseType : APDUResponseType.values())
        {
            if (responseType.code == code)
            {
                return responseType;
            }
        }
        // An unmatched code silently maps to Clear rather than null, so an unknown code cannot be
        // told apart from 0.
        return Clear;
    }

    /**
     * To retrieve the enumerate values as a String array
     *
     * @return String array with enumerate values
     */
    public static String[] getValues()
    {
        String[] valuesStrArray = new String[APDUResponseType.values().length];
        int counter = 0;
        for (APDUResponseType val : APDUResponseType.values())
        {
            valuesStrArray[counter] = val.name();
            counter++;
        }
        return valuesStrArray;
    }
}
