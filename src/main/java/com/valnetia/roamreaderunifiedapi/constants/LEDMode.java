package com.valnetia.roamreaderunifiedapi.constants;

public enum LEDMode
{
    /**
     * The codes are what getEnumValue matches against. Keep them unique.
     */
    On(0), Off(1), Blinking(2);

    private final int code;

    LEDMode(int code)
    {
        this.code = code;
    }

    /**
     * Method to convert an enum string to a enum value
     *
     * @param value item to be converted
     * @return the enum converted
     */
    public static LEDMode enumOf(String value)
    {
        try
        {
            return LEDMode.valueOf(value);
        }
        catch (Exception e)
        {
            // An unknown or null name yields null rather than an exception.
            return null;
        }
    }

    /**
     * Returns a enumerate value
     *
     * @param code enum code
     * @return the enum used
     */
    public static LEDMode getEnumValue(int code)
    {
        for (LEDMode ledMode : LEDMode.values())
        {
            if (ledMode.code == code)
            {
                return ledMode;
            }
        }
        // An unmatched code falls back to On, the same result as code 0.
        return On;
    }

    /**
     * To retrieve the enumerate values as a String array
     *
     * @return String array with enumerate values
     */
    public static String[] getValues()
    {
        String[] valuesStrArray = new String[LEDMode.values().length];
        int counter = 0;
        for (LEDMode val : LEDMode.values())
        {
            valuesStrArray[counter] = val.name();
            counter++;
        }
        return valuesStrArray;
    }
}
