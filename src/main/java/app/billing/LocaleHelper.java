/*
 * Resolves and applies the app's display language. getSystemLocales reads the device's languages,
 * and setLocale rewrites a context's resources in place. wrap builds a separate configuration
 * context for the language saved in preferences and falls back to the device's first locale when
 * System is chosen.
 */
package app.billing;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.social.Language;
import config.AppConfig;

public class LocaleHelper {

    /** The device's own languages, first the preferred one. */
    public static List<Locale> getSystemLocales() {
        List<Locale> locales = new ArrayList<>();
        // Resources.getSystem() holds the device configuration rather than the app's, so a locale
        // that setLocale or wrap applied earlier does not appear here.
        Configuration config = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = config.getLocales();
            for (int i = 0; i < list.size(); i++) {
                locales.add(list.get(i));
            }
        } else {
            locales.add(config.locale);
        }
        // Guarantees at least one entry, so get(0) in wrap always has an element.
        if (locales.isEmpty()) {
            locales.add(Locale.getDefault());
        }
        return locales;
    }

    /** Applies the locale to the context's resources and makes it the default. */
    public static void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** A context showing the language saved in Settings ("change_language"; System = the device's). */
    public static Context wrap(Context context) {
        String name = AppConfig.getInstance().getPrefStore().get("change_language", "");
        Language language = Language.fromDisplayName(name);
        // Language.SY selects the device's first locale; any other language builds a Locale from
        // its code and country.
        Locale locale = language == Language.SY ? getSystemLocales().get(0) : new Locale(language.getCode(), language.getCountry());
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // The passed context is left unchanged and only the returned one carries the locale, while
        // Locale.setDefault above changes the default for the whole process.
        return context.createConfigurationContext(config);
    }
}
