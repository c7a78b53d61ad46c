package com.lanrarix.template.analysis.barcode;

import java.util.StringTokenizer;

/**
 * Builds a BarcodeInfo from the settings of a barcode field: the type, then key=value pairs,
 * all separated by BARCODE_SETTING_SEPARATOR (a ';' is taken as a separator too), such as
 * "code128:dpi=600:orientation=90". The keys are dpi (a positive number), orientation (0, 90,
 * 180 or 270) and ec (error correction L, M, Q or H).
 */
public final class BarcodeInfoFactory {

    public static final String BARCODE_SETTING_SEPARATOR = ":";

    /**
     * Both ':' and ';' split settings, and the tokenizer skips empty tokens, so "code128::dpi=600"
     * reads like "code128:dpi=600".
     */
    private static final String SEPARATORS = BARCODE_SETTING_SEPARATOR + ";";
    private static final int DEFAULT_DPI = 300;
    private static final int DEFAULT_ORIENTATION = 0;
    private static final String DEFAULT_ERROR_CORRECTION = "L";
    private static final String ERROR_CORRECTION_LEVELS = "LMQH";

    private BarcodeInfoFactory() {
    }

    /**
     * The given type with every setting at its default.
     */
    public static BarcodeInfo generate(BarcodeType type) throws BarcodeException {
        // With empty settings there are no tokens, so every value stays at its default.
        return generate(type, "");
    }

    /**
     * Settings that start with the type, such as "code39" or "code128:dpi=600".
     */
    public static BarcodeInfo generate(String settings) throws BarcodeException {
        // The same tokenizer is passed on to build, so build sees only the settings after the
        // type.
        StringTokenizer tokens = new StringTokenizer(settings, SEPARATORS);
        String typeName = tokens.hasMoreTokens() ? tokens.nextToken().trim() : "";
        BarcodeType type = BarcodeType.forSettingName(typeName);
        if (type == null) {
            StringBuffer names = new StringBuffer();
            BarcodeType[] types = BarcodeType.values();
            for (int i = 0; i < types.length; i++) {
                // Lists every type's setting name, comma-separated, for the suggestion.
                names.append(i == 0 ? "" : ", ").append(types[i].settingName);
            }
            throw new BarcodeException("Barcode settings \"" + settings + "\" do not start with a known barcode type.",
                    new String[]{"Start the settings with one of: " + names});
        }
        return build(type, tokens, settings);
    }

    /**
     * Settings of key=value pairs only, for a type fixed by the field; empty settings give the
     * defaults.
     */
    public static BarcodeInfo generate(BarcodeType type, String settings) throws BarcodeException {
        return build(type, new StringTokenizer(settings, SEPARATORS), settings);
    }

    private static BarcodeInfo build(BarcodeType type, StringTokenizer tokens, String settings)
            throws BarcodeException {
        int dpi = DEFAULT_DPI;
        int orientation = DEFAULT_ORIENTATION;
        String errorCorrection = DEFAULT_ERROR_CORRECTION;
        // A key that appears twice is checked each time, and the later value wins.
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            int equalsIndex = token.indexOf('=');
            // Key and value are trimmed, so "dpi = 600" works. A token without '=' gets an empty
            // value, which fails the check of any known key.
            String key = equalsIndex == -1 ? token : token.substring(0, equalsIndex).trim();
            String value = equalsIndex == -1 ? "" : token.substring(equalsIndex + 1).trim();
            if ("dpi".equals(key)) {
                dpi = parseNumber(value, token, settings);
                if (dpi <= 0) {
                    throw invalid(settings, token, "Set dpi to a positive number, eg dpi=300");
                }
            } else if ("orientation".equals(key)) {
                orientation = parseNumber(value, token, settings);
                // The < 0 test is needed because -90 % 90 is 0 in Java. 45 fails the modulus test
                // and 360 fails the > 270 test.
                if (orientation % 90 != 0 || orientation < 0 || orientation > 270) {
                    throw invalid(settings, token, "Set orientation to 0, 90, 180 or 270");
                }
            } else if ("ec".equals(key)) {
                // Upper-cased, so "ec=q" gives "Q".
                errorCorrection = value.toUpperCase();
                // The length check keeps a value such as "LM" from passing because it is a
                // substring of ERROR_CORRECTION_LEVELS.
                if (errorCorrection.length() != 1 || ERROR_CORRECTION_LEVELS.indexOf(errorCorrection) == -1) {
                    throw invalid(settings, token, "Set ec to L, M, Q or H");
                }
            } else {
                // Any other key fails, including a second type name after the first.
                throw invalid(settings, token, "Use only the settings dpi=, orientation= and ec=");
            }
        }
        return new BarcodeInfo(type, dpi, orientation, errorCorrection);
    }

    private static int parseNumber(String value, String token, String settings) throws BarcodeException {
        try {
            // Non-numbers, empty values and values outside the int range all fail here, as in
            // dpi=99999999999.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw invalid(settings, token, "Give the setting a whole number, eg dpi=300");
        }
    }

    /**
     * Builds the exception but does not throw it. Callers write "throw invalid(...)" so the
     * compiler sees each branch end.
     */
    private static BarcodeException invalid(String settings, String setting, String suggestion) {
        return new BarcodeException("Barcode settings \"" + settings + "\" have an invalid setting \"" + setting
                + "\".", new String[]{suggestion});
    }
}
