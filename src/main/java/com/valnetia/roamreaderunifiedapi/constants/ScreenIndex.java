/*
 * Lists sixteen display screens, each pairing a numeric screen index with a four-character
 * progress message code. It can return the index as a two-digit hex string, and all constant names
 * as an array ordered by index.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ScreenIndex
{

    DSP_EXT_DECLINED(0x00, "C0FD"),
    DSP_EXT_DECLINEDRM(0x01, "C0EA"),
    DSP_EXT_APPROVED(0x02, "C0D0"),
    DSP_EXT_APPROVEDRM(0x03, "C0D1"),
    DSP_EXT_COMPLETE(0x04, "C0D2"),
    DSP_EXT_PROCESSING(0x05, "C0E4"),
    DSP_EXT_PROCESSING2(0x06, "C0F8"),
    DSP_EXT_AUTHORISING2(0x07, "C0E5"),
    DSP_EXT_NOTSUPPORTED(0x08, "C0E6"),
    DSP_EXT_NOTSUPPORTEDRM(0x09, "C0E7"),
    DSP_EXT_CARD_ERROR(0x0A, "C0E8"),
    DSP_EXT_CARD_ERRORRM(0x0B, "C0E9"),
    DSP_EXT_NOT_ACCEPTED(0x0C, "C0E3"),
    DSP_EXT_NOT_ACCEPTEDRM(0x0D, "C0EA"),
    DSP_EXT_CANCELED(0x0E, "C0EB"),
    DSP_EXT_CANCELEDRM(0x0F, "C0EC");

    private int screenIndex;
    private String progressMessage;

    ScreenIndex(int scrnIndex, String progMsg)
    {

        this.screenIndex = scrnIndex;
        this.progressMessage = progMsg;
    }

    /**
     * To retrieve the enumerate values as a String array
     *
     * @return String array with enumerate values
     */
    public static String[] getValues()
    {
        // The array is sized by the number of constants but filled by screen index, so every index
        // must lie between 0 and the count minus one. The indices 0x00 to 0x0F are distinct and
        // fill all sixteen slots; a gap in the numbering would leave a null slot.
        String[] valuesStrArray = new String[ScreenIndex.values().length];

        for (ScreenIndex val : ScreenIndex.values())
        {
            valuesStrArray[val.getScreenIndex()] = val.name();
        }
        return valuesStrArray;
    }

    /**
     * @return formatted screenIndex
     */
    public String getFormattedScreenIndex()
    {
        // Gives uppercase hex padded to two digits; for example, 0x0A gives "0A".
        return String.format("%02X", screenIndex);
    }

    /**
     * @return progress message
     */
    public String getProgressMessage()
    {
        return progressMessage;
    }

    public int getScreenIndex()
    {
        return screenIndex;
    }
}
