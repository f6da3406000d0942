/*
 * Lets a preference fragment step into nested preference screens in place and step back out with
 * the up button, keeping a stack of the screens it came from. Each step sets the activity title to
 * the shown screen's title, or to the title the activity had before the first step when that
 * screen has none.
 */
package miveren.hlibs.android.activity;

import android.content.Intent;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;

import miveren.hlibs.java.A;

import java.util.Stack;

public abstract class HPreferenceFragment extends PreferenceFragmentCompat {
    /**
     * The top of the stack is the screen to return to next; an empty stack means the root screen
     * is showing.
     */
    private Stack<PreferenceScreen> screenStack = new Stack<>();

    @Override
    public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
        super.onNavigateToScreen(preferenceScreen);

        //Thêm vào stack
        if (screenStack.isEmpty()) rootTitle = String.valueOf(getActivity().getTitle());
        // The current screen is saved before it is replaced, so a back step can restore it.
        screenStack.push(getPreferenceScreen());

        CharSequence screenTitle = preferenceScreen.getTitle();
        String title = (screenTitle == null) ? "" : screenTitle.toString();
        if ("".equals(title)) getActivity().setTitle(rootTitle);
        else getActivity().setTitle(title);

        setPreferenceScreen(preferenceScreen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item is handled as the up button, so calling this with null steps back one
        // screen.
        int id = (item == null) ? android.R.id.home : item.getItemId();
        if (id == android.R.id.home) {
            // At the root nothing is popped and true is returned; after a pop the method returns
            // false.
            if (screenStack.isEmpty()) return true;
            PreferenceScreen preferenceScreen = screenStack.pop();
            CharSequence screenTitle = preferenceScreen.getTitle();
            String title = (screenTitle == null) ? "" : screenTitle.toString();
            if ("".equals(title)) getActivity().setTitle(rootTitle);
            else getActivity().setTitle(title);

            try {
                setPreferenceScreen(preferenceScreen);
            } catch (Exception ignore) {
            }
            return false;
        } else return false;
    }

    /**
     * The activity's title when the first screen was pushed; shown for any screen whose own title
     * is null or empty.
     */
    private String rootTitle = "";

    public void registerButton(String key, final A<Preference> callback) {
        Preference preference = findPreference(key);
        preference.setOnPreferenceClickListener(p -> {
            if (callback != null) callback.a(p);
            return true;
        });
    }

    public void registerButton(String key, Class<?> activity) {
        Preference preference = findPreference(key);
        preference.setOnPreferenceClickListener((Preference p) -> {
            startActivity(new Intent(getActivity(), activity));
            return true;
        });
    }

    public void resgisterButton(String key, A<Preference> callback) {
        registerButton(key, callback);
    }

    public void resgisterButton(String key, Class<?> activity) {
        registerButton(key, activity);
    }
}
