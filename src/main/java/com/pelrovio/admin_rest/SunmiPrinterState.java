/*
 * Turns a built-in printer state code into a short message for the user: codes 1 to 9, 505 and 507
 * each have fixed text, and any other code falls back to a generic error.
 */
package com.pelrovio.admin_rest;

/** User text for the Sunmi built-in printer state codes (1 is ready). */
final class SunmiPrinterState {
    private SunmiPrinterState() {}

    static String message(int state) {
        switch (state) {
            case 1: return "Printer ready";
            case 2: return "Printer is starting or updating";
            case 3: return "Printer communication error";
            case 4: return "Printer is out of paper";
            case 5: return "Printer is overheated";
            case 6: return "Printer cover is open";
            case 7: return "Printer cutter error";
            case 8: return "Printer cutter recovered";
            case 9: return "No black mark found";
            case 505: return "No built-in printer found";
            case 507: return "Printer firmware update failed";
            // Unknown codes, including zero and negatives, keep the raw number in the text so it
            // can still be reported.
            default: return "Printer error (state " + state + ")";
        }
    }
}
