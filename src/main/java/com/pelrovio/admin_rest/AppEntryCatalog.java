/*
 * Holds the presets the entry selector offers: one row of five URLs for each environment.
 * LABELS[i] names column i of every ENVIRONMENT_URLS row, and ENVIRONMENT_LABELS[e] names row e,
 * so these arrays must keep the same order and lengths.
 */
package com.pelrovio.admin_rest;

/** Catalog of supported web-app entry points per environment. */
final class AppEntryCatalog {
    static final String[] LABELS = {
            "Unified login", "POS", "POS Go", "Kitchen display (KDS)", "Self-service kiosk"
    };
    /**
     * URLS[0] is the default entry URL, and this array matches the Prod row below.
     */
    static final String[] URLS = {
            "https://router.merchantsuite.example/?",
            "https://pos.merchantsuite.example/",
            "https://posgo.merchantsuite.example/",
            "https://kds.merchantsuite.example/",
            "https://kiosk.merchantsuite.example/"
    };

    static final String[] ENVIRONMENT_LABELS = { "Prod", "Staging", "Beta" };
    /**
     * Recognition compares hosts only and stops at the first hit, so each host must be unique
     * across every row. Without that, the later preset or environment could never be recognized.
     */
    static final String[][] ENVIRONMENT_URLS = {{
            "https://router.merchantsuite.example/?",
            "https://pos.merchantsuite.example/",
            "https://posgo.merchantsuite.example/",
            "https://kds.merchantsuite.example/",
            "https://kiosk.merchantsuite.example/"
    }, {
            "https://router.staging.merchantsuite.example/?",
            "https://pos.staging.merchantsuite.example/",
            "https://posgo.staging.merchantsuite.example/",
            "https://kds.staging.merchantsuite.example/",
            "https://kiosk.staging.merchantsuite.example/"
    }, {
            "https://router.beta.merchantsuite.example/?",
            "https://pos.beta.merchantsuite.example/",
            "https://posgo.beta.merchantsuite.example/",
            "https://kds.beta.merchantsuite.example/",
            "https://kiosk.beta.merchantsuite.example/"
    }};

    private AppEntryCatalog() {
    }
}
