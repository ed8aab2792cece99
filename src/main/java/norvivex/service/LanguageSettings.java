/*
 * Settings store with one setting, "language" (id 0, default "English", no validator), which holds
 * a language's display name. createLocale turns that name into a Locale through a fixed table of
 * ten entries and returns null for any name not in the table.
 */
package norvivex.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import norvivex.settings.Settings;

/**
 * throw together class to store the different localized languages
 */
public class LanguageSettings extends Settings {

    /**
     * Built once when the class loads and shared by all instances.
     */
    private static final Map<String, Locale> LOCALE_MAP = createLanguageMap();

    public static int LANGUAGE_ID = 0;


    public LanguageSettings() {

        registerSetting(LANGUAGE_ID, "language", "English", null);

    }

    public Locale createLocale(String loadLocale) {
        // The lookup needs an exact match, for example "Portugues (Brasil)". Any other spelling or
        // case returns null.
        return LOCALE_MAP.get(loadLocale);
    }

    private static Map<String, Locale> createLanguageMap() {
        Map<String, Locale> result = new HashMap<String, Locale>();

        result.put("German", new Locale("de"));
        result.put("English", new Locale("en"));
        result.put("Greek", new Locale("el"));
        result.put("Farsi", new Locale("fa"));
        result.put("French", new Locale("fr"));
        result.put("Italian", new Locale("it"));
        result.put("Russian", new Locale("ru"));
        result.put("Hebrew", new Locale("he"));
        result.put("Spanish", new Locale("es"));
        // This is the only entry that also carries a country, so it maps to pt_BR.
        result.put("Portugues (Brasil)", new Locale("pt", "BR"));

        return result;
    }

}
