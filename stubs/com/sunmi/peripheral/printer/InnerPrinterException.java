// Stand-in for Sunmi's printer library (com.sunmi:printerlibrary): the exception its bind calls declare.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
