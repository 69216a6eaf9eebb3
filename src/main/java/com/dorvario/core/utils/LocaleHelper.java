package com.dorvario.core.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

// class to apply the app's chosen language to a context.
public class LocaleHelper {
    public static final LocaleHelper INSTANCE = new LocaleHelper();

    private LocaleHelper() {
    }

    /**
     * Returns a context whose configuration uses the given language, such as "de". The empty
     * string keeps the system locale and gives back the base context as it is.
     */
    public Context setLocale(Context base, String language) {
        if( language.isEmpty() ) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return base.createConfigurationContext(config);
    }
}
