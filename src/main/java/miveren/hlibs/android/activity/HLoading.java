/*
 * Holds the process-wide locale override in the static mLocale and applies it to this activity's
 * context on attach. setLang changes the override, and HActivity reads the same field.
 */
package miveren.hlibs.android.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import miveren.hlibs.android.helper.ContextWrapper;

import java.util.Locale;

/**
 * Base activity for h libs.
 */
public class HLoading extends AppCompatActivity {
    public static Locale mLocale;

    @Override
    protected void attachBaseContext(Context newBase) {
        if (mLocale != null) {
            super.attachBaseContext(ContextWrapper.wrap(newBase, mLocale));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setLang(String lang) {
        // An empty string or _system clears the override and restores the system locale as the
        // default. Any other value, e.g. "de", becomes both mLocale and the JVM default locale.
        if (!"".equals(lang) && !"_system".equals(lang)) {
            mLocale = new Locale(lang);
            Locale.setDefault(mLocale);
        } else {
            mLocale = null;
            Locale.setDefault(Resources.getSystem().getConfiguration().locale);
        }
    }
}
