/*
 * Recognizes one USB printer by vendor and product id and writes receipts through a
 * caller-supplied Writer in pieces of at most 16 KiB.
 */
package com.pelrovio.admin_rest;

final class UsbPrinterProtocol {
    static boolean supported(int vendorId, int productId) {
        return vendorId == 0x1FC9 && productId == 0x2016;
    }

    /**
     * Fails on empty input or on a write reporting zero, negative or more than requested bytes;
     * short writes continue from the new offset.
     */
    static boolean send(byte[] receipt, Writer writer) {
        if (receipt == null || receipt.length == 0) return false;
        int sent = 0;
        while (sent < receipt.length) {
            int requested = Math.min(16 * 1024, receipt.length - sent);
            int bytes = writer.write(receipt, sent, requested);
            if (bytes <= 0 || bytes > requested) return false;
            sent += bytes;
        }
        return true;
    }

    interface Writer {
        int write(byte[] data, int offset, int length);
    }
}
