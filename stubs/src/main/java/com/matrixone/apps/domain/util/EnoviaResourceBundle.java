// Stand-in for the platform's resource bundle access (com.matrixone.apps.domain.util.EnoviaResourceBundle): properties files on the class path.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;
import matrix.util.StringList;

public class EnoviaResourceBundle {

    static final String FRAMEWORK = "emxFrameworkStringResource";

    /** A setting: the bundle is named by the key's first segment; a missing key throws. */
    public static String getProperty(Context context, String key) throws FrameworkException {
        String value = lookup(key.substring(0, Math.max(0, key.indexOf('.'))), Locale.ROOT, key);
        if (value == null) {
            throw new FrameworkException("No property " + key);
        }
        return value;
    }

    /** A display text of the named bundle; the key itself when the bundle has none. */
    public static String getProperty(Context context, String bundle, Locale locale, String key) throws FrameworkException {
        String value = lookup(bundle, locale, key);
        if (value == null) {
            return key;
        }
        return value;
    }

    /** The display name of a type; the name itself when the bundle has none. */
    public static String getTypeI18NString(Context context, String type, String language) throws FrameworkException {
        return nls("emxFramework.Type." + type, language, type);
    }

    /** The display name of an attribute; the name itself when the bundle has none. */
    public static String getAttributeI18NString(Context context, String attribute, String language) throws FrameworkException {
        return nls("emxFramework.Attribute." + attribute, language, attribute);
    }

    /** The display texts of range values of an attribute; a value itself when the bundle has none. */
    public static StringList getAttrRangeI18NStringList(Context context, String attribute, StringList choices, String language) throws FrameworkException {
        StringList displayTexts = new StringList();
        for (String choice : choices) {
            displayTexts.add(nls("emxFramework.Range." + attribute + "." + choice, language, choice));
        }
        return displayTexts;
    }

    /** Display text of the framework bundle under key (blanks as "_"), else the fallback. */
    static String nls(String key, String language, String fallback) {
        String value = lookup(FRAMEWORK, locale(language), key.replace(' ', '_'));
        if (value == null) {
            return fallback;
        }
        return value;
    }

    /** A language code, a locale string ("en_US") or an Accept-Language header. */
    static Locale locale(String language) {
        if (language == null || language.isBlank()) {
            return Locale.ROOT;
        }
        String tag = language.split("[,;]")[0].trim().replace('_', '-');
        return Locale.forLanguageTag(tag);
    }

    private static String lookup(String bundle, Locale locale, String key) {
        Locale bundleLocale = locale;
        if (bundleLocale == null) {
            bundleLocale = Locale.ROOT;
        }
        ResourceBundle.Control control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);
        try {
            ResourceBundle resources = ResourceBundle.getBundle(bundle, bundleLocale, EnoviaResourceBundle.class.getClassLoader(), control);
            return resources.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
