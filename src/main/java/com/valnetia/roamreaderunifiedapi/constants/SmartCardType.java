package com.valnetia.roamreaderunifiedapi.constants;

public enum SmartCardType
{
    /**
     * The value passed in is stored as p2. ICC_OR_RF uses 0x10, which is 16.
     */
    ICC(0), SAM(1), RF(2), MIFARE(5), ICC_OR_RF(0x10);

    private int p2;

    SmartCardType(int p2)
    {
        this.p2 = p2;
    }

    /**
     * To retrieve the enumerate values as a String array
     *
     * @return String array with enumerate values
     */
    public static String[] getValues()
    {
        // Names come out in declaration order, which is not the order of p2.
        String[] valuesStrArray = new String[SmartCardType.values().length];
        int counter = 0;
        for (SmartCardType val : SmartCardType.values())
        {
            valuesStrArray[counter] = val.name();
            counter++;
        }
        return valuesStrArray;
    }

    /**
     * Gets the p2
     *
     * @return p2
     */
    public int getP2()
    {
        return p2;
    }
}
