package com.valnetia.roamreaderunifiedapi.constants;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.Set;

/**
 * Languages a reader can show, with the ISO 639 code and the reader's system language number.
 */
public enum LanguageCode {
    English("en", 0),
    French("fr", 1),
    Spanish("es", 2),
    German("de", 3);

    private final String iso639Code;
    private final int systemLanguage;

    LanguageCode(String iso639Code, int systemLanguage) {
        this.iso639Code = iso639Code;
        this.systemLanguage = systemLanguage;
    }

    public String getISO689Code() {
        return iso639Code;
    }

    /** The two-letter code as ASCII hex, two bytes. */
    public String getISO689CodeInHex() {
        return HexUtils.convertASCII2HexaDecimal(iso639Code);
    }

    /** One byte, two hex digits. */
    public String getSystemLanguageCommand() {
        // For example, German (3) gives "03".
        return String.format("%02X", systemLanguage);
    }

    /**
     * The selected language first, then the other supported ones, each as getISO689CodeInHex.
     */
    public static String getSupportedLanguagesHexString(Set<LanguageCode> supportedLanguages, LanguageCode selected) {
        StringBuilder result = new StringBuilder();
        // selected goes first only if the set holds it; otherwise it is left out entirely.
        if (selected != null && supportedLanguages.contains(selected)) {
            result.append(selected.getISO689CodeInHex());
        }
        // The rest follow the set's own iteration order, and an empty set gives "". For example,
        // {English, French} with French selected gives French's hex, then English's.
        for (LanguageCode language : supportedLanguages) {
            if (language != selected) {
                result.append(language.getISO689CodeInHex());
            }
        }
        return result.toString();
    }
}
