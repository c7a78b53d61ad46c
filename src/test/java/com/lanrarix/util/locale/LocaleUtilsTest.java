/*
 * Checks localeStringToLocale on underscore and comma separators, a lower-case country, a
 * three-letter code, bare languages, empty input and an unknown code. Note that "de" gains a
 * country (Germany) while "en" stays language-only, empty input gives null, and an unknown code
 * throws with the input quoted in the message.
 */
package com.lanrarix.util.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Locale;

import org.junit.Test;

public class LocaleUtilsTest {

    @Test
    public void mapsLocaleStrings() throws Exception {
        assertEquals(Locale.CANADA_FRENCH, LocaleUtils.localeStringToLocale("fr_CA"));
        assertEquals(Locale.CANADA_FRENCH, LocaleUtils.localeStringToLocale("fr,ca"));
        assertEquals(Locale.FRANCE, LocaleUtils.localeStringToLocale("FRA"));
        assertEquals(Locale.GERMANY, LocaleUtils.localeStringToLocale("de"));
        assertEquals(Locale.ENGLISH, LocaleUtils.localeStringToLocale("en"));
        assertNull(LocaleUtils.localeStringToLocale(""));
    }

    @Test
    public void refusesAnUnknownLocale() {
        try {
            LocaleUtils.localeStringToLocale("xx_YY");
            fail();
        } catch (LocaleUtils.UnknownLocaleException e) {
            assertEquals("Unknown locale:\"xx_YY\"", e.getMessage());
        }
    }
}
