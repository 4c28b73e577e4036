package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Transaction timing events, each with an id and a description.
 */
public enum TransactionTiming
{
    /**
     * UNKNOWN uses -1, which lies outside the 0x00 to 0x09 range, so it works as the fallback
     * without clashing with a real id.
     */
    UNKNOWN(-1, "Unknown"),
    WAIT_CARD(0x00, "Wait card"),
    ICC_CARD_POWERED_UP(0x01, "ICC card powered up"),
    CONTACTLESS_CARD_POWERED_UP(0x02, "Contactless card powered up"),
    MAG_CARD_READ(0x03, "MAG card read"),
    TRANSACTION_DATA_COMMAND_RECEIVED(0x04, "Transaction data command received"),
    COMPLETE_TRANSACTION_COMMAND_RECEIVED(0x05, "Complete transaction command received"),
    STOP_TRANSACTION_COMMAND_RECEIVED(0x06, "Stop transaction command received"),
    START_TRANSACTION_COMMAND_RECEIVED(0x07, "Start transaction command received"),
    PIN_INPUT_STARTED(0x08, "Pin input started"),
    PIN_INPUT_ENDED(0x09, "Pin input ended");

    private final int id;
    private final String description;

    TransactionTiming(int i, String description)
    {
        this.id = i;
        this.description = description;
    }

    /**
     * Get instance of enum corresponding to transaction id
     *
     * @param id transaction id
     * @return TransactionTiming
     */
    public static TransactionTiming fromId(int id)
    {
        // Linear search in declaration order. Ids must stay unique for the lookup to be
        // unambiguous.
        for (TransactionTiming transactionTiming : TransactionTiming.values())
        {
            if (transactionTiming.getId() == id)
            {
                return transactionTiming;
            }
        }
        // Any id not listed, including negative ones other than -1, maps to UNKNOWN instead of
        // null.
        return TransactionTiming.UNKNOWN;
    }

    /**
     * Get transaction description
     *
     * @return description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Get transaction id
     *
     * @return id
     */
    public int getId()
    {
        return id;
    }
}
