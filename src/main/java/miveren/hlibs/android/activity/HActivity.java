/*
 * Base AppCompat activity that applies the locale held in HLoading.mLocale, installs the layout's
 * R.id.toolbar as the action bar on every setContentView, and can attach a navigation drawer to
 * that toolbar. Back presses and toolbar items go first to the visible fragments; after that, home
 * either opens the drawer or acts as back. Call order matters: setContentView sets toolbar, so
 * setDrawerLayout(int) must come after it, because bindToolbar needs both toolbar and
 * drawerLayout.
 */
package miveren.hlibs.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.ContextWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * Base activity for h libs.
 */
public class HActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    /**
     * When true, home opens the drawer instead of going back. initToolbar reads it only when it
     * runs, so the up-arrow setting reflects its value at setContentView time.
     */
    private Boolean drawerEnabled = false;
    protected Toolbar toolbar;

    /**
     * Returns the display area available to the app; before API 13 it falls back to the deprecated
     * getWidth and getHeight.
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }
        return size;
    }

    /**
     * Returns the full physical display size. On API 14 to 16 it reads getRawWidth and
     * getRawHeight by reflection. Below API 14 it returns (0, 0), and when reflection fails it
     * returns whatever was read before the failure.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                size.x = (Integer) mGetRawW.invoke(display);
                size.y = (Integer) mGetRawH.invoke(display);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            }
        }

        return size;
    }

    public void Hide(int viewid) {
        findViewById(viewid).setVisibility(View.GONE);
    }

    public void Show(int viewid) {
        findViewById(viewid).setVisibility(View.VISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale set by HLoading.setLang is read only at attach time, so a change affects only
        // activities attached afterwards.
        if (HLoading.mLocale != null) {
            super.attachBaseContext(ContextWrapper.wrap(newBase, HLoading.mLocale));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    public void bindToolbar() {
        // The toggle keeps the toolbar's drawer icon in step with the drawer's open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open,
                R.string.close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    public void fixLayout(int layoutid) {
        findViewById(layoutid);
    }

    public DrawerLayout getDrawer() {
        return drawerLayout;
    }

    public void initToolbar(int toolbarId) {
        toolbar = findViewById(toolbarId);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!drawerEnabled);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        boolean callSuperBack = true;
        List<Fragment> visibleFragments = getSupportFragmentManager().getFragments();
        if (visibleFragments != null) {
            for (Fragment fr : visibleFragments) {
                if (fr != null && fr.isVisible()) {
                    // Each visible fragment receives onOptionsItemSelected(null) as a back signal.
                    // If it returns true, the activity finishes and the default back still runs.
                    // If it returns false, back counts as handled, and one such fragment is enough
                    // to skip the default.
                    if (fr.onOptionsItemSelected(null)) {
                        finish();
                    } else {
                        callSuperBack = false;
                    }
                }
            }
        }

        if (callSuperBack) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        List<Fragment> visibleFragments = getSupportFragmentManager().getFragments();
        if (visibleFragments != null) {
            for (Fragment fr : visibleFragments) {
                if (fr != null && fr.isVisible()) {
                    // The same protocol applies to menu items, except that the first visible
                    // fragment returning false ends handling at once with false.
                    if (fr.onOptionsItemSelected(item)) {
                        finish();
                    } else {
                        return false;
                    }
                }
            }
        }

        if (item.getItemId() == android.R.id.home) {
            // With a drawer enabled, home opens it from the start edge. Otherwise home is treated
            // as back, which goes through the fragments again with a null item.
            if (drawerEnabled && drawerLayout != null) {
                drawerLayout.openDrawer(Gravity.START);
                return false;
            }
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    public void setBackground(final View ic, final Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ic.setBackgroundDrawable(drawable);
        } else {
            ic.setBackground(drawable);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The window feature must be requested before content is added, so it comes ahead of
        // super.setContentView. initToolbar then looks up R.id.toolbar in every layout set through
        // this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layoutResID);
        initToolbar(R.id.toolbar);
    }

    public void setDrawerLayout() {
        // Only sets the flag; without a drawerLayout, home still falls back to back, because
        // onOptionsItemSelected needs drawerLayout to be non-null.
        drawerEnabled = true;
    }

    public void setDrawerLayout(int drawerLayoutId) {
        drawerEnabled = true;
        drawerLayout = findViewById(drawerLayoutId);

        bindToolbar();
    }

    @SuppressWarnings("deprecation")
    public void setHomeIcon(int resId) {
        final Drawable back = AppCompatResources.getDrawable(this, resId);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(back);
        }
    }

    @Override
    public ComponentName startService(Intent service) {
        // On O and later every startService call through this activity starts a foreground
        // service, which must then call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return startForegroundService(service);
        } else {
            return super.startService(service);
        }
    }
}
