package com.pelrovio.admin_rest;

/** Builds the JavaScript that passes a document reply to the page callback. */
final class ChowbusDocumentReply {
    static boolean validDocument(String document) {
        // The empty string is valid and means no document filter. Otherwise the value must be
        // exactly 32 uppercase hex characters.
        return document != null && (document.isEmpty() || document.matches("[0-9A-F]{32}"));
    }

    /** Returns an empty string unless every argument matches its expected format. */
    static String script(String revisionJson, String token, String document) {
        // The strict patterns leave no quote or backslash, so the values can be placed inside
        // single-quoted JavaScript strings.
        if (!validDocument(document) || revisionJson == null || !revisionJson.matches("[0-9A-F]{16}")
                || token == null || !token.matches("[a-z_]+")) return "";
        String reply = "window.cbfunctest && window.cbfunctest('" + revisionJson + "','" + token + "');";
        if (document.isEmpty()) return reply;
        // Runs only in the window whose print document matches.
        return "window.__openposPrintDocument==='" + document + "' && " + reply;
    }
}
