/*
 * Base activity for the app's screens. onCreate turns on the action bar's Up arrow when the screen
 * reports a reachable parent, then calls the screen's setContentView hook. onPostCreate passes the
 * toolbar colours from the theme to onToolbarSwatchReady. Up navigation goes through
 * ActivityHelper.parentIntent, which walks getParentClassNamesArray and returns the first parent
 * declared in the package. The other protected methods are hooks with fixed defaults that screens
 * override, and the base itself reads only a few of them.
 */
package fr.norvivan.reciteurs1;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** Base of the screens: sets up the action bar and Up, then lets the screen set its layout; holds the hooks the screens override. */
public class AndromoActivity extends AppCompatActivity {

    /** Helper for Up navigation: tells whether a parent screen of an activity can be reached. */
    public static class ActivityHelper {

        /** True when one of the activity's parent screens is declared in the app; the theme name changes nothing here. */
        public boolean isParentReachable(Activity activity, String theme) {
            return parentIntent(activity) != null;
        }

        /**
         * Returns an Intent for the first name in getParentClassNamesArray that the package
         * manager knows, trying the names in array order. It returns null for an activity that is
         * not an AndromoActivity, or when no name resolves, for example when the array is empty.
         */
        static Intent parentIntent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, name);
                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not
                    // declared in the manifest, so reaching the next line means the parent exists.
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return new Intent().setComponent(parent);
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next one
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar is null when the theme has no action bar, and when isToolbarEnabled
        // is false the Up setting is skipped.
        ActionBar bar = isToolbarEnabled() ? getSupportActionBar() : null;
        if (bar != null) {
            // The base isParentReachable returns false, so the Up arrow shows only in screens that
            // override it.
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        setContentView();
    }

    /** Once the screen's onCreate is done, hands it the toolbar colours of the toolbar theme (-1, -1 without one). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme == 0) {
            onToolbarSwatchReady(-1, -1);
        } else {
            int color = ThemeUtils.getToolbarColor(this, toolbarTheme);
            onToolbarSwatchReady(color, ThemeUtils.getToolbarTextColor(color));
        }
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // AppCompat's Up handling asks here for the parent; the result is null when no declared
        // parent is found.
        return ActivityHelper.parentIntent(this);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends the screens' menu set-up; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and addBaseItems are not used; the result is the framework's
        // onCreateOptionsMenu for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when a deferred ad may be loaded; the ad stand-in defers none, so nothing calls it. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called at the end of onCreate. */
    protected void setContentView() {
    }

    /** The toolbar colours are known: the toolbar colour and its text colour, -1 when none. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
