/*
 * Gives a PreferenceActivity AppCompat action bar and toolbar support by routing content views,
 * the menu inflater, the action bar, the title and the lifecycle callbacks through one
 * AppCompatDelegate, created on first use. The delegate must see onCreate before the framework
 * does and the later lifecycle calls after it, so the order inside each override matters. The menu
 * shows an up arrow, and pressing it finishes the activity. The button helpers look up a
 * preference by key and attach a click listener that either runs a callback or starts another
 * activity.
 */
package miveren.hlibs.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import miveren.hlibs.java.A;

/**
 * An {@link android.app.Activity} which implements and proxies the necessary calls to be used with
 * {@link AppCompatDelegate}.
 */
public class HPreferenceActivity extends PreferenceActivity {
    /**
     * Kept for the activity's lifetime; every proxied call reaches it through getDelegate, so it
     * is never read before it is created.
     */
    private AppCompatDelegate delegate;

    /**
     * Creates the delegate lazily with a null callback, so whichever proxied call comes first sets
     * the field and every later call reuses the same instance.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
    }

    @Override
    public Preference findPreference(CharSequence key) {
        return super.findPreference(key);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public PreferenceManager getPreferenceManager() {
        return super.getPreferenceManager();
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory and the delegate's onCreate run before super.onCreate, so the
        // AppCompat view factory is in place before any view is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each time the menu is created the action bar gets an up arrow; no items are inflated,
        // and returning true keeps the menu shown.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow ends this activity and returns to whatever started it.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    /**
     * Passing the title to the delegate keeps the AppCompat action bar in step with setTitle
     * calls.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    /**
     * findPreference returns the preference for key; the listener passes the clicked preference to
     * callback.a only when callback is not null, and returns true so the click counts as handled.
     */
    public void registerButton(String key, final A<Preference> callback) {
        Preference preference = findPreference(key);
        preference.setOnPreferenceClickListener(p -> {
            if (callback != null) callback.a(p);
            return true;
        });
    }

    public void resgisterButton(String key, A<Preference> callback) {
        registerButton(key, callback);
    }

    /**
     * Unlike the callback overload, each click starts the given activity class with this activity
     * as the context.
     */
    public void resgisterButton(String key, Class<?> activity) {
        Preference preference = findPreference(key);
        preference.setOnPreferenceClickListener((Preference p) -> {
            startActivity(new Intent(this, activity));
            return true;
        });
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }
}
