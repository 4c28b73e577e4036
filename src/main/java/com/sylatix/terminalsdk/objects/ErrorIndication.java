package com.sylatix.terminalsdk.objects;

/** The kernel's error indication with the message to show. */
public final class ErrorIndication {
    private final MessageId messageId;

    /**
     * The message is stored as given, and a null is not rejected.
     */
    public ErrorIndication(MessageId messageId) {
        this.messageId = messageId;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    /** User interface messages of EMV Book A. */
    public enum MessageId {
        APPROVED, NOT_AUTHORISED, PLEASE_ENTER_YOUR_PIN, PROCESSING_ERROR, REMOVE_CARD, PRESENT_CARD, PRESENT_CARD_AGAIN,
        /**
         * NA is the Book A value for not applicable.
         */
        TRY_ANOTHER_CARD, NA
    }
}
