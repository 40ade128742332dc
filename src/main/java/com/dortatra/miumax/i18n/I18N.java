/*
 * Supplies localized text from the i18n/Language resource bundle, which is loaded on first use for
 * the default locale; setLocal changes the JVM-wide default locale and reloads the bundle.
 */
package com.dortatra.miumax.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class I18N {
	private static ResourceBundle bundle = null;
	
	/**
	 * Looks up the pattern by key, then fills MessageFormat placeholders such as {0} from the
	 * arguments.
	 */
	public static String getString(String key, Object... arguments) {
		return MessageFormat.format(I18N.getString(key), arguments);
	}
	public static String getString(String key) {
		return I18N.getBundle().getString(key);
	}

	public static synchronized void setLocal(String lang, String country) {
		Locale newLoc = new Locale(lang, country);
		Locale.setDefault(newLoc);
		I18N.bundle = ResourceBundle.getBundle("i18n/Language");
	}
	
	public static String getLanguage() {
		return I18N.getBundle().getLocale().getLanguage();
	}
	
	public static synchronized ResourceBundle getBundle() {
		if (I18N.bundle == null) {
			I18N.bundle = ResourceBundle.getBundle("i18n/Language");
		}
		return I18N.bundle;
	}
}
