package com.elvivik.Meckano.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language chosen in the settings to the JVM default locale and to resources.
 */
public class LocaleUtils {

    /**
     * Makes the language the default locale, updates the context's resources with it, and returns
     * a context whose configuration carries it (for attachBaseContext).
     */
    public static Context setDefaultLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }

    public static Locale getDefaultLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
