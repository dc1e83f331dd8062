/*
 * Lazily created singleton that loads language/<language>.properties for a locale and looks texts
 * up in it, starting with German, so language/de.properties.
 */
package de.cynomex.wfe.desktop.language;

import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public final class Translator
{

	public static synchronized Translator getInstance()
	{
		if (translator == null)
		{
			translator = new Translator();
			// The default bundle is loaded right after construction, so getTranslation never finds
			// the bundle unset.
			translator.loadResource(DEFAULT_LOCALE);
		}
		return translator;
	}

	public static String getTranslation(String property)
	{
		return getInstance().getString(property);
	}

	public static final Locale DEFAULT_LOCALE = Locale.GERMAN;

	private Translator()
	{
	}

	public ResourceBundle getResourceBundle()
	{
		return resourceBundle;
	}

	private final String getString(String property)
	{
		// ResourceBundle.getString throws MissingResourceException for an unknown key instead of
		// returning null.
		return resourceBundle.getString(property);
	}

	/**
	 * Replaces the bundle of the shared instance, so all later translations use the new language;
	 * only the language part of the locale counts.
	 */
	public void loadResource(Locale locale)
	{
		String localeString = locale.getLanguage();
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		InputStream inputStream = classLoader.getResourceAsStream("language/" + localeString + ".properties");
		// A missing file gives a null stream; creating the bundle then fails and, like a read
		// error, is reported as a MissingResourceException.
		try (inputStream)
		{
			resourceBundle = new PropertyResourceBundle(inputStream);
		}
		catch (Exception e)
		{
			throw new MissingResourceException("Problem with Ressource for given locale '" + locale + "'", Translator.class.getName(), "*");
		}
	}

	private ResourceBundle resourceBundle;
	private static Translator translator;

}
