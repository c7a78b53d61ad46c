/*
 * Resolves strings to Locale objects through case-insensitive lookup maps that are built once,
 * when the class loads. Each map is filled by one key function: first from a fixed list of
 * standard Locale constants, then from every locale NumberFormat reports, sorted by toString. The
 * first locale to claim a lowercased key keeps it. localeStringToLocale sends strings that contain
 * a comma or underscore to lookupSpecific and all others to lookupByCountryOrLanguage, and throws
 * UnknownLocaleException when no match is found.
 */
package com.lanrarix.util.locale;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class LocaleUtils
{
	/**
	 * Declared before the lookup maps because addElement logs through it while they are built;
	 * static fields initialize in textual order, so a later position would leave it null at that
	 * point.
	 */
	private static final Logger LOG =
		LogManager.getLogger(LocaleUtils.class);
	
	/**
	 * Must stay above the maps: createLocaleLookup reads it while they are initialized and adds no
	 * available locales if it is still null.
	 */
	private static Locale[] sortedLocales = getSortedLocales();

	/**
	 * Keys are language,country,variant lowercased, so Locale.US gives "en,us," and Locale.ENGLISH
	 * gives "en,,".
	 */
	private static final Map languageCountryVariantLookup =
		createLocaleLanguageAndCountryLookup(
			new LocaleKeyFunction()
			{
				public String toKey(Locale t)
				{
					return t.getLanguage() + "," + t.getCountry() + "," + t.getVariant();
				}
			});
	/**
	 * Keyed by lowercased toString, for example "en_us" for Locale.US.
	 */
	private static final Map localeStringLookup =
		createLocaleLanguageAndCountryLookup(
			new LocaleKeyFunction()
			{
				public String toKey(Locale t)
				{
					return t.toString();
				}
			});
	
	private static final Map countryLookup =
		createLocaleCountryLookup(
			new LocaleKeyFunction()
			{
				public String toKey(Locale t)
				{
					return t.getCountry();
				}
			});
	/**
	 * Locales without a three-letter code make getISO3Country throw MissingResourceException;
	 * returning null keeps them out of the map.
	 */
	private static final Map iso3CountryLookup =
		createLocaleCountryLookup(
			new LocaleKeyFunction()
			{
				public String toKey(Locale t)
				{
					try
					{
						return t.getISO3Country();
					}
					catch (MissingResourceException e)
					{
						return null;
					}
				}
			});
	/**
	 * Display names come from the default locale in force when the class loads, so keys such as
	 * "france" depend on that default.
	 */
	private static final Map displayCountryLookup =
		createLocaleCountryLookup(
			new LocaleKeyFunction()
			{
				public String toKey(Locale t)
				{
					return t.getDisplayCountry();
				}
			});
	private static final Map languageLookup =
		createLocaleLanguageLookup(
			new LocaleKeyFunction()
			{
				public String toKey(Locale t)
				{
					return t.getLanguage();
				}
			});
	private static final Map iso3LanguageLookup =
		createLocaleLanguageLookup(
			new LocaleKeyFunction()
			{
				public String toKey(Locale t)
				{
					try
					{
						return t.getISO3Language();
					}
					catch (MissingResourceException e)
					{
						return null;
					}
				}
			});
	private static final Map displayLanguageLookup =
		createLocaleLanguageLookup(
			new LocaleKeyFunction()
			{
				public String toKey(Locale t)
				{
					return t.getDisplayLanguage();
				}
			});
		/**
		 * Sets the search order for lookupByCountryOrLanguage, with country forms before language
		 * forms: "fr" matches Locale.FRANCE in countryLookup before Locale.FRENCH is ever tried.
		 */
		private static Map[] lookups =
			new Map[]
			{
				countryLookup,
				iso3CountryLookup,
				displayCountryLookup,
				languageLookup,
				iso3LanguageLookup,
				displayLanguageLookup
			};
	
	public LocaleUtils(){}


	private static Map createLocaleCountryLookup(LocaleKeyFunction op)
	{
		HashMap map = new HashMap();
		// Standard constants go in before the available locales, so they keep any key that a later
		// locale would also produce.
		installStandardCountries(op, map);
		createLocaleLookup(op, map);
		return map;
	}

	private static Map createLocaleLanguageLookup(LocaleKeyFunction op)
	{
		HashMap map = new HashMap();
		installStandardLanguages(op, map);
		createLocaleLookup(op, map);
		return map;
	}
	
	private static Map createLocaleLanguageAndCountryLookup(LocaleKeyFunction op)
	{
		HashMap map = new HashMap();
		installStandardCountries(op, map);
		installStandardLanguages(op, map);	
		createLocaleLookup(op, map);
		return map;
	}

	private static void installStandardCountries(LocaleKeyFunction op, Map map)
	{
			addElement(Locale.FRANCE, op, map);
			addElement(Locale.GERMANY, op, map);
			addElement(Locale.ITALY, op, map);
			addElement(Locale.JAPAN, op, map);
			addElement(Locale.KOREA, op, map);
			addElement(Locale.CHINA, op, map);
			addElement(Locale.PRC, op, map);
			addElement(Locale.TAIWAN, op, map);
			addElement(Locale.UK, op, map);
			addElement(Locale.US, op, map);
			addElement(Locale.CANADA, op, map);
			addElement(Locale.CANADA_FRENCH, op, map);	}

	private static void installStandardLanguages(LocaleKeyFunction op, Map map)
	{
			addElement(Locale.ENGLISH, op, map);
			addElement(Locale.FRENCH, op, map);
			addElement(Locale.GERMAN, op, map);
			addElement(Locale.ITALIAN, op, map);
			addElement(Locale.JAPANESE, op, map);
			addElement(Locale.KOREAN, op, map);
			addElement(Locale.CHINESE, op, map);
			addElement(Locale.SIMPLIFIED_CHINESE, op, map);
			addElement(Locale.TRADITIONAL_CHINESE, op, map);
	}

	private static Locale[] getSortedLocales()
	{
		// Arrays.asList is backed by theLocales, so sorting the list reorders the array itself.
		Locale[] theLocales = java.text.NumberFormat.getAvailableLocales();	
		List lst = Arrays.asList(theLocales);
		Collections.sort(lst,
			new Comparator()
			{

				public int compare(Object o1, Object o2)
				{
					String sVal1 = "";  //empty strings sort first
					String sVal2 = "";
					if(o1 != null)
					{
						sVal1 = o1.toString();
					}
					if(o2 != null)
					{
						sVal2 = o2.toString();
					}
					// Plain String order on toString puts "en" before "en_US" before "es".
					return (sVal1.compareTo(sVal2));
				}
			});
			
		lst.toArray(theLocales);
		return theLocales;
	}

	private static void createLocaleLookup(LocaleKeyFunction op, Map map)
	{
		if (sortedLocales != null)
		{
			for (int i = 0; i < sortedLocales.length; i++)
			{
				addElement(sortedLocales[i], op, map);
			}
		}
	}

	private static void addElement(Locale l, LocaleKeyFunction op, Map locMap)
	{
		try
		{
			// A key that StringUtilities.isEmpty rejects is dropped; others are lowercased so that
			// lookups ignore case.
			String lstr = op.toKey(l);
			if (!StringUtilities.isEmpty(lstr))
			{
				lstr = lstr.toLowerCase();
				// The first writer wins: a later locale with the same key never replaces the
				// stored one.
				if (!locMap.containsKey(lstr))
				{
					locMap.put(lstr, l);
				}
			}
		}
		catch (RuntimeException e)
		{
			// A failing key function costs only this one entry; building goes on with the next
			// locale.
			LOG.warn(
				"Error creating lookup", e);
		}
	}

	public static Locale localeStringToLocale(String localeStr)
		throws UnknownLocaleException
	{
		Locale result = null;

		// Input that StringUtilities.isEmpty rejects returns null without throwing; only a
		// non-empty string with no match raises UnknownLocaleException.
		if (!StringUtilities.isEmpty(localeStr))
		{
			boolean isSpecific =
				localeStr.indexOf(',') != -1
				|| localeStr.indexOf('_') != -1;
			if(isSpecific)
			{
				result = lookupSpecific(localeStr);
			}
			else
			{
				result = lookupByCountryOrLanguage(localeStr);
			}
			if (result == null)
			{
				throw new UnknownLocaleException(localeStr);
			}
		}
		return result;
	}

	public static Locale lookupByCountryOrLanguage(String searchStr)
	{
		Locale result = null;
		// Lowercasing matches how addElement stored the keys; a null searchStr throws
		// NullPointerException here.
		String lookup = searchStr.toLowerCase();
		for (int i = 0; i < lookups.length; i++)
		{
			result = (Locale) lookups[i].get(lookup);
			if (result != null)
			{
				break;
			}
		}

		return result;
	}

	/**
	 * Lookup a Locale that exactly matches the specified
	 * string.
	 *
	 * @param localeStr
	 * @return the first matching Locale, or null.
	 */
	public static Locale lookupSpecific(String localeStr)
	{
		Locale result = null;
		if (!StringUtilities.isEmpty(localeStr))
		{
			String lookup = localeStr.toLowerCase();

			// An underscore takes precedence over commas and selects the toString form, so "en_US"
			// becomes "en_us" and matches Locale.US.
			if (lookup.indexOf('_') != -1)
			{
				result = (Locale) localeStringLookup.get(lookup);
			}
			else
			{
				int commaIndex = lookup.indexOf(',');
				if (commaIndex != -1)
				{
					// True when the string holds exactly one comma; padding then gives three
					// parts, so "en,us" becomes "en,us," (Locale.US) and "en," becomes "en,,"
					// (Locale.ENGLISH).
					boolean needMoreParts =
						commaIndex == lookup.length() - 1
						|| lookup.indexOf(',', commaIndex + 1)
							== -1;

					if(needMoreParts)
					{
						lookup = lookup + ",";
					}
					// A country alone between commas, such as ",US" padded to ",us,", is looked up
					// as "us" in countryLookup; a lone "," yields an empty key, which is never
					// stored, so the result is null.
					if(lookup.startsWith(",") && lookup.endsWith(","))
					{
						String countryKey = lookup.substring(1,lookup.length()-1);
						result = (Locale) countryLookup.get(countryKey);
					}
					else
					{
						result = (Locale) languageCountryVariantLookup.get(lookup);
					}
				}
				else
				{
					// Reached only by direct calls, since localeStringToLocale routes such strings
					// elsewhere; the string is matched as a language code alone.
					result = (Locale) languageLookup.get(lookup);
				}
			}
		}
		return result;
	}

	/**
	 * Turns a locale into a lookup key; returning null keeps that locale out of the map.
	 */
	private interface LocaleKeyFunction
	{
		String toKey(Locale t);
	}
	public static class UnknownLocaleException extends Exception
	{
		public UnknownLocaleException(String localeString)
		{
			super("Unknown locale:\"" + localeString + "\"");
		}
	}
}
